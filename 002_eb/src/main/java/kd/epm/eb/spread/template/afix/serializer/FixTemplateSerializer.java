/*
 * Turns a fixed-template model into one JSON object through Jackson. serialize opens the object
 * and calls the helpers in a fixed order: hidden, viewpoint and page dimension entries, then base
 * template info, metric cell styles, row/column dimensions, area ranges, dimension views, the
 * formula map and filter dimensions, then closes the object. All helpers write to the one
 * generator kept in a field for the length of the call. The sheet serializer is given that same
 * generator, so each area's sheet lands inline in the same stream. Most sections leave their key
 * out when the source is null or empty. Headers, hyperlinks, dimension properties and lock columns
 * are stored as JSON text inside string fields rather than as nested JSON.
 */
package kd.epm.eb.spread.template.afix.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Jackson serializer for FixTemplateModel whose per-call state lives in instance fields, so one
 * instance can write only one model at a time.
 */
public class FixTemplateSerializer extends JsonSerializer<FixTemplateModel> {

	/**
	 * Generator of the call in progress. It is null until serialize first runs, so the private
	 * helpers only work when reached from serialize.
	 */
	private JsonGenerator jsonGenerator;
	/**
	 * Created once per serializer instance and pointed at the current generator and provider at
	 * the start of every serialize call.
	 */
	private ESheetSerializer eSheetSerializer = new ESheetSerializer();

	@Override
	public synchronized void serialize(FixTemplateModel fixTemplateModel, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException, JsonProcessingException {
		// The generator and sheet serializer are stored in fields so the private helpers can write
		// to the same stream; the method is synchronized so two threads never share them at once.
		this.jsonGenerator = jsonGenerator;
		// This must happen before writeSheet, because ESheetSerializer.serialize receives only the
		// sheet and writes through the generator it holds.
		eSheetSerializer.setJsonGenerator(jsonGenerator);
		eSheetSerializer.setSerializerProvider(serializerProvider);
		// Every helper writes named fields or arrays, so each one has to run between this start
		// and the matching end object.
		jsonGenerator.writeStartObject();
		
		// The call order fixes the key order of the output, and a helper whose input is empty adds
		// no key at all.
		writeHideEntry(fixTemplateModel.getHidedimentry());
		writeViewEntry(fixTemplateModel.getViewpointmembentry());
		writePageEntry(fixTemplateModel.getPagemembentry());
		
		writeBgtemplate(fixTemplateModel.getTemplateBaseInfo());
		writeMetricCellStyle(fixTemplateModel.getMetricCellStyleInfo());
		writeRowColDims(fixTemplateModel.getRowcolDims());
		writeAreaRanges(fixTemplateModel.getAreaRanges());
		writeDimensionViews(fixTemplateModel.getDimemsionViews());
		writeFormulaMap(fixTemplateModel.getFormulaMap());
		writeFilterDims(fixTemplateModel.getFilterDims());
		jsonGenerator.writeEndObject();
	}

	/**
	 * Filter dimensions become a plain string array; a null or empty list leaves the key out.
	 */
	private void writeFilterDims(List<String> filterDims) throws IOException {
		if (filterDims != null && filterDims.size() > 0) {
			jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.FILTERDIMS);
			for (String filterDim : filterDims) {
				jsonGenerator.writeString(filterDim);
			}
			jsonGenerator.writeEndArray();
		}
	}

	/**
	 * Each outer key becomes a nested object of string fields. For example, {"A":{"x":"1"}} is
	 * written under the FORMULAMAP key as "A":{"x":"1"}. Each inner map must be non-null, since it
	 * is iterated without a check.
	 */
	private void writeFormulaMap(Map<String, Map<String, String>> formulaMap) throws IOException {
		if (formulaMap == null || formulaMap.isEmpty()) {
			return;
		}
		jsonGenerator.writeObjectFieldStart(FixTemplateSerializerConstant.FORMULAMAP);
		for (Entry<String, Map<String, String>> formula : formulaMap.entrySet()) {
			jsonGenerator.writeObjectFieldStart(formula.getKey());
			for (Entry<String, String> entry : formula.getValue().entrySet()) {
				jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
			}
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndObject();
	}

	/**
	 * Long view ids are written as strings through String.valueOf: 42L becomes "42", and a null
	 * value becomes the text "null".
	 */
	private void writeDimensionViews(Map<String, Long> dimemsionViews) throws IOException {
		if (dimemsionViews == null || dimemsionViews.isEmpty()) {
			return;
		}
		jsonGenerator.writeObjectFieldStart(
				FixTemplateSerializerConstant.DIMENSIONVIEWS);
		for (Entry<String, Long> dimView : dimemsionViews.entrySet()) {
			jsonGenerator.writeStringField(dimView.getKey(), String.valueOf(dimView.getValue()));
		}
		jsonGenerator.writeEndObject();
	}

	/**
	 * Each area range becomes one object. Inside it come the range and start position, the area's
	 * own viewpoint entries, the row and column dimension arrays, the headers, the sheet, the
	 * float settings, hyperlinks, properties and the style flag.
	 */
	private void writeAreaRanges(List<IMultiAreaSetting> areaRanges) throws IOException {
		if (areaRanges == null || areaRanges.size() <= 0) {
			return;
		}
		jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.AREARANGES);
		for (IMultiAreaSetting areaRange : areaRanges) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.AREARANGE, areaRange.getAreaRange());
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.STARPOSITION, areaRange.getStartPosition());
			// Area viewpoint entries go inside the area object under their own key, and are left
			// out when the list is empty.
			this.writeAreaViewEntry(areaRange.getAreaViewpointmembentry());

			// getRowdims and getColdims are iterated without a null check, so the area setting
			// must supply non-null lists. An empty list still writes an empty array.
			jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.ROWDIMS);
			for (String rowdim : areaRange.getRowdims()) {
				jsonGenerator.writeString(rowdim);
			}
			jsonGenerator.writeEndArray();

			jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.COLDIMS);
			for (String coldim : areaRange.getColdims()) {
				jsonGenerator.writeString(coldim);
			}
			jsonGenerator.writeEndArray();

			// Headers are turned into JSON text by SerializationUtils and stored as string values,
			// so a reader has to parse these fields a second time.
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.ROWHEADERS, SerializationUtils.toJsonString(areaRange.getRowHeaders()));
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.COLHEADERS, SerializationUtils.toJsonString(areaRange.getColHeaders()));

			// Written before the float settings; the sheet's content is nested as an object under
			// the AREASHEET key.
			this.writeSheet(areaRange.getAreaSheet());
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.FLOATONWHERE, areaRange.getFloatOnWhere());
			// Float infos are left out when there are none, but floatOnWhere above is always
			// written.
			writeFloatInfos(areaRange.getFloatInfos());

            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaRange.getCellHyperLinkMap();
            // Unlike most sections, this key is always present; an empty string stands for no
            // hyperlinks instead of the key being missing.
            String cellHyperLinkInfoStr = "";
            if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                cellHyperLinkInfoStr = SerializationUtils.toJsonString(cellHyperLinkInfo);
			}

			jsonGenerator.writeStringField(FixTemplateSerializerConstant.CELL_HYPER_LINK, cellHyperLinkInfoStr);

			// Same pattern as the hyperlinks: the key is always written, with "" when there are no
			// properties. getDimPropertys must not return null, since size() is called on it
			// directly.
			String propertysJsonStr = "";
			if (areaRange.getDimPropertys().size() > 0)
				propertysJsonStr = SerializationUtils.toJsonString(areaRange.getDimPropertys());

			jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMPROPERTY, propertysJsonStr);
			jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.USERSTYLE, areaRange.isUserStyle());
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}

	/**
	 * One object per float region, holding row and column start and end offsets, optional lock
	 * columns, the range type, the top-items filter flag, the partition and optional total-row
	 * sort rules.
	 */
	private void writeFloatInfos(List<MultiAreaSetting.FloatInfo> floatInfos) throws IOException {
		if (floatInfos == null || floatInfos.size() == 0) { return; }
		jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.FLOATINFOS);
		for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.ROW_OFFSET, floatInfo.getRow_offset());
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.ROWEND_OFFSET, floatInfo.getRowEnd_offset());
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.COL_OFFSET, floatInfo.getCol_offset());
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.COLEND_OFFSET, floatInfo.getColEnd_offset());

            // Lock columns are stored as a JSON string and only when there is at least one, so
            // readers must treat a missing key as no locked columns.
            if (floatInfo.getLockCols() != null && floatInfo.getLockCols().size() > 0) {
                jsonGenerator.writeStringField(FixTemplateSerializerConstant.LOCKCOLS,
                        SerializationUtils.toJsonString(floatInfo.getLockCols()));
			}
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.RANGE_TYPE, floatInfo.getRangeType());
			jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.FILTER_TOPITEMS, floatInfo.isFilterTopItems());

			// The partition object is always written, even when it ends up empty because the
			// partition has no row/column entries. getPartition must be non-null.
			jsonGenerator.writeObjectFieldStart(FixTemplateSerializerConstant.RC_PARTITION);
			this.writeOneRCPartion(floatInfo.getPartition());
			jsonGenerator.writeEndObject();

			// 合计行排序信息
            if (floatInfo.getTotalRowSortInfos() != null && floatInfo.getTotalRowSortInfos().size() > 0) {
                // This runs only for a non-empty list, so the sort array, when present, never has
                // zero elements.
                this.wtireTotalRowSortInfo(floatInfo);
            }
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}

	/**
	 * Each sort rule is written flat, with dimension number, level combination, sort order,
	 * order-by, index and custom flag.
	 */
	private void wtireTotalRowSortInfo(MultiAreaSetting.FloatInfo floatInfo) throws IOException {
		jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.TOTALROWSORTINFOS);
		List<FixReportSortDiminfoDto> totalRowSortInfos = floatInfo.getTotalRowSortInfos();
		for (FixReportSortDiminfoDto totalRowSortInfo : totalRowSortInfos) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMNUMBER, totalRowSortInfo.getDimnumber());
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.LEVELCOMBO, totalRowSortInfo.getLevelCombo());
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.SORTORDER, totalRowSortInfo.getSortOrder());
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.ORDERBY, totalRowSortInfo.getOrderBy());
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.INDEX, totalRowSortInfo.getIndex());
			jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.CUSTOM, totalRowSortInfo.isCustom());
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}

	private void writeSheet(ISheet areaSheet) throws IOException {

		jsonGenerator.writeObjectFieldStart(FixTemplateSerializerConstant.AREASHEET);
		eSheetSerializer.serialize(areaSheet);
		jsonGenerator.writeEndObject();
	}

	private void writeRowColDims(List<String> rowcolDims) throws IOException {
		if (rowcolDims == null || rowcolDims.size() <= 0) {
			return;
		}
		jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.ROWCOLDIMS);
		for (String rowcolDim : rowcolDims) {
			jsonGenerator.writeString(rowcolDim);
		}
		jsonGenerator.writeEndArray();
	}

	/**
	 * A null base info leaves the whole TEMPLATEBASEINFO object out. Otherwise all fifteen
	 * properties are written, each one unconditionally.
	 */
	private void writeBgtemplate(BgTemplate templateBaseInfo) throws IOException {
		if (templateBaseInfo == null) {
			return;
		}
		jsonGenerator.writeObjectFieldStart(FixTemplateSerializerConstant.TEMPLATEBASEINFO);
		jsonGenerator.writeNumberField(FixTemplateSerializerConstant.TEMPLATEID, templateBaseInfo.getId());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.NAME, templateBaseInfo.getName());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.NUMBER, templateBaseInfo.getNumber());
		jsonGenerator.writeNumberField(FixTemplateSerializerConstant.TEMPLATE_CATALOG, templateBaseInfo.getCatalog());
		jsonGenerator.writeNumberField(FixTemplateSerializerConstant.MODEL_ID, templateBaseInfo.getModelID());
		jsonGenerator.writeNumberField(FixTemplateSerializerConstant.DATASET_ID, templateBaseInfo.getDatasetID());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.DATAUNIT, templateBaseInfo.getDataunit());
		jsonGenerator.writeNumberField(FixTemplateSerializerConstant.TEMPLATETYPE, templateBaseInfo.getTemplatetype());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.VARBASEFOREB, templateBaseInfo.getVarBase());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.SPREADTYPE, templateBaseInfo.getSpreadType());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.TASKDIMMAP, templateBaseInfo.getTaskDimMap());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.SYSDIMMAP, templateBaseInfo.getSysDimMap());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.STATUS, templateBaseInfo.getStatus());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.ISREADONLY, templateBaseInfo.getIsReadOnly());
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.ISDIMRELATION, templateBaseInfo.getIsDimRelation());
		jsonGenerator.writeEndObject();
	}

	/**
	 * getDatatype is unboxed with intValue, so every style entry needs a datatype. mustInput,
	 * useRptunit and unit are written only when they are non-null.
	 */
	private void writeMetricCellStyle(List<MetricCellStyleInfo> metricCellStyleInfo) throws IOException {
		if (metricCellStyleInfo == null || metricCellStyleInfo.isEmpty()) {
			return;
		}
		jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.METRICCELLSTYLE);
		for (MetricCellStyleInfo m : metricCellStyleInfo) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.METRICNUM, m.getMetricNumber());
			jsonGenerator.writeNumberField(FixTemplateSerializerConstant.DT, m.getDatatype().intValue());
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.FM, m.getFm());
			if (m.getMustInput() != null) {
				jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.MUSTINPUT, m.getMustInput());
			}
			if (m.getUseRptunit() != null) {
				jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.USERPTUNIT, m.getUseRptunit());
			}
			if (m.getUnit() != null) {
				jsonGenerator.writeStringField(FixTemplateSerializerConstant.UNIT, m.getUnit());
			}
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}

	/**
	 * Each page entry is wrapped in its own object here, while writeOnePageEntry fills in only
	 * that object's fields.
	 */
	private void writePageEntry(List<IPageDimensionEntry> pagemembentrys) throws IOException {
		if (pagemembentrys == null || pagemembentrys.size() == 0) {
			return;
		}
		jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.PAGEMEMBENTRY);
		for (IPageDimensionEntry pagemembentry : pagemembentrys) {
			jsonGenerator.writeStartObject();
			this.writeOnePageEntry(pagemembentry);
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}

	/**
	 * Writes fields into an object the caller has already opened. The same method serves page
	 * entries and row/column entries, which are passed in as IPageDimensionEntry.
	 */
	private void writeOnePageEntry(IPageDimensionEntry pagemembentry) throws IOException {
		jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMENSION_NUM,
				pagemembentry.getDimension().getNumber());
		if (pagemembentry.getMembers() != null && pagemembentry.getMembers().size() > 0) {
			jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.MEMBER);
			for (IDimensionMember member : pagemembentry.getMembers()) {
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMENSIONMEMBER_NUM, member.getNumber());
				// Type and long number are added only for a DefaultDimMember whose type is
				// non-null. For other member kinds, only the number and scope are written.
				if (member instanceof DefaultDimMember
						&& ((DefaultDimMember) member).getType() != null) {
					jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMENSIONMEMBER_TYPE,
							((DefaultDimMember) member).getType());
					jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMENSIONMEMBER_LONGNUM,
							((DefaultDimMember) member).getLongNumber());
				}
				// Scope is written for every member, whatever its kind.
				jsonGenerator.writeNumberField(FixTemplateSerializerConstant.SCOPE, member.getScope());
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
		}
	}

	private void writeOneRCPartion(RowColPartition rowColPartition) throws IOException {

		if (rowColPartition.getRowColDimensionEntries() != null 
				&& rowColPartition.getRowColDimensionEntries().size() > 0) {
			jsonGenerator.writeArrayFieldStart(FixTemplateSerializerConstant.ROWCOLDIMENTITYS);
			for (IRowColDimensionEntry rcEntity : rowColPartition.getRowColDimensionEntries()) {
				jsonGenerator.writeStartObject();
				jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.ISFLOAT, rcEntity.isFloat());
				// The quick-add flag is written only when it is true, and the parent number only
				// when there is one. A missing flag therefore means quick-add is off.
				if(rcEntity.isQuickAddNew()) {
					jsonGenerator.writeBooleanField(FixTemplateSerializerConstant.ISQuickAddNew, true);
					if(rcEntity.getDefaultParentNum()!=null) {
						jsonGenerator.writeStringField(FixTemplateSerializerConstant.ADDNEWPARENTNUMBER, rcEntity.getDefaultParentNum());
					}
				
				}
				// Reuses the page-entry writer so that each row/column entry also carries its
				// dimension number and member list, next to the flags above.
				this.writeOnePageEntry(rcEntity);
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
		}
	}

	/**
	 * These three wrappers differ only in the key the entries are written under.
	 */
	private void writeViewEntry(List<IViewPointDimensionEntry> viewpointmembentrys) throws IOException {
		this.writeOneDimEntry(viewpointmembentrys, FixTemplateSerializerConstant.VIEWPOINTMEMBENTRY);
	}

	private void writeAreaViewEntry(List<IViewPointDimensionEntry> areaviewpointmembentrys) throws IOException {
		this.writeOneDimEntry(areaviewpointmembentrys, FixTemplateSerializerConstant.AREAVIEWPOINTMEMBENTRY);
	}

	private void writeHideEntry(List<IViewPointDimensionEntry> hidedimentrys) throws IOException {
		this.writeOneDimEntry(hidedimentrys, FixTemplateSerializerConstant.HIDEDIMENTRY);
	}

	/**
	 * Each entry is reduced to a dimension number and a single member number. Both getDimension
	 * and getMember must be non-null for every entry.
	 */
	private void writeOneDimEntry(List<IViewPointDimensionEntry> entrys, String prefix) throws IOException {

		if (entrys == null || entrys.size() == 0) {
			return;
		}
		jsonGenerator.writeArrayFieldStart(prefix);
		for (IViewPointDimensionEntry entry : entrys) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMENSION_NUM,
					entry.getDimension().getNumber());
			jsonGenerator.writeStringField(FixTemplateSerializerConstant.DIMENSIONMEMBER_NUM,
					entry.getMember().getNumber());
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}
}
