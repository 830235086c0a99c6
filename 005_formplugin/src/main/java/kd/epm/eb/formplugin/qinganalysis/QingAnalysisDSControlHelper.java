package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

/**
 * Builds the dynamic field pools of the qing analysis data source page and opens the member
 * pickers of their fields.
 */
public class QingAnalysisDSControlHelper {

    /**
     * An empty flex panel with the key of an existing pool container. Its items are filled by the
     * caller and pushed to the view through {@link #updateControlMetadata}.
     */
    public static FlexPanelAp createFlexPanel(String panelKey) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(panelKey);
        flexPanelAp.setGrow(0);
        flexPanelAp.setWrap(true);
        flexPanelAp.setOverflow("visible");
        flexPanelAp.setHideTitle(true);
        return flexPanelAp;
    }

    public static void updateControlMetadata(IFormView view, String key, Object metadata) {
        view.updateControlMetadata(key, metadata);
    }

    /**
     * A text field for one pool item, added to the panel.
     *
     * @param readOnly  the field is locked, its value is only shown
     * @param clickable the field opens a member picker when clicked
     */
    public static FieldAp createTextFieldAp(FlexPanelAp flexPanelAp, String fieldKey, Object name, boolean readOnly, boolean clickable) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(name == null ? "" : String.valueOf(name)));
        fieldAp.setLabelDirection("h");
        fieldAp.setFireUpdEvt(clickable);
        if (readOnly) {
            fieldAp.setLock("new,edit,view,submit,audit");
        }

        TextField textField = new TextField();
        textField.setId(fieldKey);
        textField.setKey(fieldKey);
        textField.setName(new LocaleString(name == null ? "" : String.valueOf(name)));
        // A clickable field is shown as a button edit that opens the picker.
        textField.setEditStyle(clickable ? 1 : 0);
        fieldAp.setField(textField);

        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /**
     * Appends one selected member to the text shown in the field: its name, followed by the range
     * name when the range is not the member alone, then a comma.
     */
    public static void buildMultiSelectF7ReturnValue(StringBuilder sb, Object name, Object scope) {
        sb.append(name == null ? "" : name);
        int index = scope instanceof Number ? ((Number) scope).intValue() : RangeEnum.ONLY.getIndex();
        if (index != RangeEnum.ONLY.getIndex()) {
            RangeEnum range = RangeEnum.getRangeByVal(index);
            if (range != null) {
                sb.append('(').append(range.getName()).append(')');
            }
        }
        sb.append(',');
    }

    /**
     * Registers a text property for a pool field. A key registered before is left as it is, as
     * the pool fields are registered again on every refresh.
     */
    public static void registerSimplePropWithId(MainEntityType mainEntityType, String fieldKey) {
        if (mainEntityType == null || StringUtils.isEmpty(fieldKey)) {
            return;
        }
        if (mainEntityType.getProperty(fieldKey) != null) {
            return;
        }
        registerSimpleProp(mainEntityType, fieldKey);
    }

    public static void registerSimpleProp(MainEntityType mainEntityType, String fieldKey) {
        if (mainEntityType == null || StringUtils.isEmpty(fieldKey)) {
            return;
        }
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(false);
        mainEntityType.registerSimpleProperty(textProp);
    }

    public static TextEdit createTextCtl(String ctrlKey, Object model, IFormView view) {
        TextEdit edit = new TextEdit();
        edit.setKey(ctrlKey);
        edit.setModel(model);
        edit.setView(view);
        return edit;
    }

    /**
     * Member picker for the hidden pool fields: members of the dimension, several may be chosen.
     * The rows come back as a ListSelectedRowCollection under the field key.
     */
    public static void openNewF7(Long modelId, Long dataSetId, Long bizModelId, String dimNumber, long viewId, String key, List qFilters, String selectItemStr, IFormView view, QingAnalysisDSEditPlugin qingAnalysisDSEditPlugin) {
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, dimension, ListSelectedRow.class.getName());
        // the members chosen before, set before the business model as the variable picker does
        Set<Long> selectIds = new LinkedHashSet<>(16);
        for (TextEditSelectItem item : parseSelectItems(selectItemStr)) {
            if (StringUtils.isNotEmpty(item.getId())) {
                selectIds.add(IDUtils.toLong(item.getId()));
            }
        }
        if (!selectIds.isEmpty()) {
            f7Param.setSelectIds(selectIds);
        }
        if (IDUtils.isNotNull(dataSetId)) {
            f7Param.setDatasetId(dataSetId);
        }
        if (IDUtils.isNotNull(bizModelId)) {
            f7Param.setBusModelId(bizModelId);
        }
        if (viewId != 0L) {
            f7Param.setViewId(viewId);
        }
        f7Param.setEnableView(true);
        if (qFilters != null && !qFilters.isEmpty()) {
            List<QFilter> after = NewF7Utils.filterF7Param(toQFilters(qFilters));
            if (!after.isEmpty()) {
                f7Param.addCustomCommFilter(after);
            }
        }
        view.getPageCache().put(key + "viewId", String.valueOf(viewId));
        NewF7Utils.openF7(view, f7Param, new CloseCallBack(qingAnalysisDSEditPlugin, key));
    }

    /**
     * Range picker for the text pool fields: members with their range. The rows come back as a
     * DynamicObjectCollection under the field key.
     */
    public static void openCustomF7Range(Long modelId, Long bizModelId, String dimNumber, long viewId, String key, List qFilters, String selectItemStr, IFormView view, QingAnalysisDSEditPlugin qingAnalysisDSEditPlugin) {
        List<MemberCondition> conditions = new ArrayList<>(16);
        for (TextEditSelectItem item : parseSelectItems(selectItemStr)) {
            Long id = IDUtils.toLong(item.getId());
            if (IDUtils.isNull(id)) {
                continue;
            }
            String scope = StringUtils.isEmpty(item.getScope()) ? String.valueOf(RangeEnum.ONLY.getIndex()) : item.getScope();
            conditions.add(new MemberCondition(id, item.getNumber(), item.getName(), null, scope));
        }
        view.getPageCache().put(key + "viewId", String.valueOf(viewId));
        CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, false, toQFilters(qFilters),
                new CloseCallBack(qingAnalysisDSEditPlugin, key), view, conditions, null, null, null, true, false, bizModelId, null);
    }

    private static List<TextEditSelectItem> parseSelectItems(String selectItemStr) {
        if (StringUtils.isEmpty(selectItemStr)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(selectItemStr, TextEditSelectItem.class);
    }

    private static List<QFilter> toQFilters(List<?> qFilters) {
        List<QFilter> filters = new ArrayList<>(qFilters == null ? 0 : qFilters.size());
        if (qFilters != null) {
            for (Object filter : qFilters) {
                if (filter instanceof QFilter) {
                    filters.add((QFilter) filter);
                }
            }
        }
        return filters;
    }
}
