/*
 * Builds grid (entry) layout metadata at runtime and reads or adjusts such grids on a live form.
 * getEntryAp turns a pojo's header map into one text column per entry, and getEntryApMapList reads
 * the grid's rows back as string maps. setMultiBoolean pushes the ismul flag onto a named control
 * through the view.
 */
package kd.epm.eb.common.utils.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

import org.apache.commons.collections4.CollectionUtils;

public class DynamicUtils {
	
	public static final String ismul = "ismul";
	
	/**
	 * Each header entry becomes a column: its key is used as both id and key of the column and its
	 * field, and its value becomes the caption.
	 */
	public static EntryAp getEntryAp(DynamicEntryEntityPojo dynamicEntryEntityPojo
			, String entryentityKeyString) {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey(entryentityKeyString);
		List<ControlAp<?>> controlApList = entryAp.getItems();
		// Columns are added in the header map's own iteration order, so that order decides the
		// column order.
		dynamicEntryEntityPojo.getHeaderMap().forEach((keyString, valueString) -> {
			controlApList.add(LambdaUtils.get(() -> {
				EntryFieldAp entryFieldAp = new EntryFieldAp();
				entryFieldAp.setId(keyString);
				entryFieldAp.setKey(keyString);
				entryFieldAp.setName(new LocaleString(valueString));
				// Cells do not raise update events when their values change.
				entryFieldAp.setFireUpdEvt(false);
				
				// A null or empty hyperlink set leaves every column plain; otherwise only keys
				// found in the set become links.
				if (CollectionUtils.isNotEmpty(dynamicEntryEntityPojo.getHyperLinkHeaderStringSet()) &&
						dynamicEntryEntityPojo.getHyperLinkHeaderStringSet().contains(keyString)) {
					entryFieldAp.setHyperlink(true);
				}
				TextField textField = new TextField();
				textField.setId(keyString);
				textField.setKey(keyString);
				entryFieldAp.setField(textField);
				return entryFieldAp;
			}));
		});
		return entryAp;
	}
	
	public static List<Map<String, String>> getEntryApMapList(IDataModel dataModel, String entryApKeyString) {
		return DbUtils.getMapList(dataModel.getEntryEntity(entryApKeyString));
	}
	
	public static void setMultiBoolean(IFormView formView, String entryentityKeyString, boolean multiBoolean) {
		// Capacity 1 because only the single ismul key is sent.
		Map<String, Object> controlMetadataMap = new HashMap<>(1);
		controlMetadataMap.put(ismul, multiBoolean);
		formView.updateControlMetadata(entryentityKeyString, controlMetadataMap);
	}
}
