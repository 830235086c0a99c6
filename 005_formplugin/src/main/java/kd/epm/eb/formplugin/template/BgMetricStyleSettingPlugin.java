/*
 * Edits per-metric cell display settings for a budget template. When new data is created, it
 * queries the current model's metric members and builds one entry row per metric, with defaults
 * chosen by data type. It then overlays any styles already saved in the template model, which it
 * reads from the parent view's page cache or from a custom parameter. After binding, it disables
 * the cells a row's data type does not support, and a change to the report-unit combo locks or
 * unlocks the unit cell and resets its value. On confirm, the rows become MetricCellStyleInfo
 * objects, which are serialized to Base64 together with the default show setting and returned to
 * the parent view before the form closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

public class BgMetricStyleSettingPlugin extends AbstractFormPlugin {

    private static final String TEMPLATE_MODEL = "TemplateModel";

    /**
     * Parsed template model, filled on first use by getTemplateModel and then reused for later
     * calls.
     */
    private ITemplateModel templateModel;

    private static final String ENTRYENTITY = "entryentity";

    private static final String CTRLKEY_DECIMALNUM = "decimalnum";
    private static final String CTRLKEY_COMBO_USERPTUNIT = "combo_userptunit";
    private static final String CTRLKEY_COMBO_UNIT = "combo_unit";
    private static final String CTRLKEY_COMBO_MUSTINPUT = "combo_mustinput";

    /**
     * Combo item keys for yes/no fields. Rows store these strings, so every check is written as
     * YES.equals(value), which also yields false for null.
     */
    private static final String YES = "1";
    private static final String NO = "2";
    /**
     * Unit combo keys; in the shown code only UNIT0 is assigned, as the default unit for
     * non-currency metrics that support units.
     */
    private static final String UNIT0 = "unit0";
    private static final String UNIT2 = "unit2";
    private static final String UNIT3 = "unit3";
    private static final String UNIT4 = "unit4";
    private static final String UNIT6 = "unit6";
    private static final String UNIT8 = "unit8";

    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (clickKey.equals("btn_confirm")) {
            Map<String, Object> map = new HashMap<>(16);
            Object defaultShowSetting = this.getModel().getValue("defaultshowsetting");
            if (defaultShowSetting != null) {
                // The show setting is stored as an integer, so parseInt throws if the model value
                // is not numeric text.
                map.put("defaultShowSetting", Integer.parseInt(defaultShowSetting.toString()));
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (entryentity != null) {
                List<MetricCellStyleInfo> metricCellStyleInfos = new ArrayList<MetricCellStyleInfo>(16);
                for (DynamicObject o : entryentity) {
                    MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
                    metricCellStyleInfo.setMetricNumber(o.getString("number"));
                    metricCellStyleInfo.setDatatype(o.getInt("datatype"));
                    // The row's decimal places are cast to Integer and turned into a format
                    // string. Rate metrics get a trailing percent sign, so a rate row's format is
                    // that string plus "%".
                    String  fm = MetricUtils.decimal2FormatStr((Integer) o.get(CTRLKEY_DECIMALNUM));
                    if (MetricDataTypeEnum.RATE.getIndex().equals(o.getString("datatype"))) {
                        fm+="%";
                    }
                    metricCellStyleInfo.setFm(fm);
                    // The flag is true only for "1"; "2" and null both give false.
                    metricCellStyleInfo.setUseRptunit(YES.equals(o.getString(CTRLKEY_COMBO_USERPTUNIT)));
                    metricCellStyleInfo.setUnit(o.getString(CTRLKEY_COMBO_UNIT));
                    metricCellStyleInfo.setMustInput(YES.equals(o.getString(CTRLKEY_COMBO_MUSTINPUT)));
                    metricCellStyleInfos.add(metricCellStyleInfo);
                }
                map.put("metricCellStyleInfos", metricCellStyleInfos);
            }
            // The parent receives the map as a Base64 string and must deserialize it. If the entry
            // collection is null, the key "metricCellStyleInfos" is left out of the map.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(map));
            this.getView().close();


        }
    }

    private void loadData() {
        this.getModel().setValue("defaultshowsetting", this.getView().getFormShowParameter().getCustomParam("defaultshowsetting"));
        // The rows are limited to metrics of the model passed by the caller. The second filter
        // drops the member whose number equals the Metric dimension's own number. Results are
        // sorted by datatype.
        Long modelId = Convert.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        QFilter qf1 = new QFilter("model", "=", modelId);

        QFilter qf2 = new QFilter("number","!=",SysDimensionEnum.Metric.getNumber());

        DynamicObjectCollection eb_metric = QueryServiceHelper.query("epm_metricmembertree",
                "id,name,number,datatype,decimalnum", new QFilter[]{qf1,qf2}, "datatype");

        // The collection reference is taken before the rows are cleared; new rows are added to it
        // and built from its element type.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        this.getModel().deleteEntryData(ENTRYENTITY);

        if (eb_metric == null) {
            return;
        }
        Map<String, MetricCellStyleInfo> map = getMetricStyleMap();
        for (DynamicObject o : eb_metric) {
            String dataType = o.getString("datatype");
            // Each new row reuses the queried metric's id as its primary key.
            DynamicObject dynamicObject = new DynamicObject(entryentity.getDynamicObjectType(),o.get("id"));
            dynamicObject.set("number", o.getString("number"));
            dynamicObject.set("name", o.getString("name"));
            dynamicObject.set("datatype", dataType);
            // Must-input defaults to NO and can only be overridden by a saved style.
            dynamicObject.set(CTRLKEY_COMBO_MUSTINPUT, NO);

            // Decimal places are kept only for currency, non-monetary and rate metrics; every
            // other type gets null.
            if (!isSupportDecimal(dataType)) {
                dynamicObject.set(CTRLKEY_DECIMALNUM, null);
            }else{
                dynamicObject.set(CTRLKEY_DECIMALNUM, o.get("decimalnum"));
            }

            // Unit defaults by data type. Rate rows get report unit NO and no unit. Other types
            // without unit support get null for both fields. Currency rows get report unit YES.
            // Non-monetary rows get NO with UNIT0.
            if (!isSupportUnit(dataType)) {
                if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, NO);
                } else {
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, null);
                }
                dynamicObject.set(CTRLKEY_COMBO_UNIT, null);
            } else {
                if(MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)){
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, YES);
                }else{
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, NO);
                    dynamicObject.set(CTRLKEY_COMBO_UNIT, UNIT0);
                }

            }

            // A saved style is matched by metric number. Each non-null field it carries overrides
            // the default above. A saved format is turned back into decimal places only for types
            // that support decimals.
            MetricCellStyleInfo metricCellStyleInfo = map.get(o.getString("number"));
            if (metricCellStyleInfo != null) {
                if (metricCellStyleInfo.getFm()!=null && isSupportDecimal(dataType) ) {
                    dynamicObject.set(CTRLKEY_DECIMALNUM,MetricUtils.formatStr2Decimal(metricCellStyleInfo.getFm()));
                }
                if (metricCellStyleInfo.getUseRptunit() != null) {
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, booleanToCombValue(metricCellStyleInfo.getUseRptunit()));
                }
                if (metricCellStyleInfo.getUnit() != null) {
                    dynamicObject.set(CTRLKEY_COMBO_UNIT, metricCellStyleInfo.getUnit());
                }
                if (metricCellStyleInfo.getMustInput() != null) {
                    dynamicObject.set(CTRLKEY_COMBO_MUSTINPUT, booleanToCombValue(metricCellStyleInfo.getMustInput()));
                }
            }
            // A unit must not coexist with the report unit, so a saved or default unit is cleared
            // whenever the report unit is on.
            if(YES.equals(dynamicObject.getString(CTRLKEY_COMBO_USERPTUNIT))){
                dynamicObject.set(CTRLKEY_COMBO_UNIT,null);
            }
            entryentity.add(dynamicObject);
        }

    }

    // 获取模板指标的样式
    private Map<String, MetricCellStyleInfo> getMetricStyleMap() {
        // If two saved styles share a metric number, the later one wins.
        Map<String, MetricCellStyleInfo> map = new HashMap<>(16);
        templateModel = getTemplateModel();
        if (templateModel != null) {
            List<MetricCellStyleInfo> metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
            if (metricCellStyleInfos != null) {
                for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
                    map.put(metricCellStyleInfo.getMetricNumber(), metricCellStyleInfo);
                }
            }
        }
        return map;
    }

    /**
     * The model is looked up first in the parent view's page cache and then in the custom
     * parameter. When both are empty, an empty FixTemplateModel is used. The parent view must
     * exist, or getParentView fails here.
     */
    private ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }
        return templateModel;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryentity != null) {
            // The loop index i is the row index that setEnable expects.
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                if (dynamicObject != null) {
                    String dataType = dynamicObject.getString("datatype");

                    if (!isSupportDecimal(dataType)) {
                        this.getView().setEnable(false, i, CTRLKEY_DECIMALNUM);
                    }else{
                        // Each row ends up with exactly one of these two cells locked: decimal
                        // places when the type has no decimal support, must-input when it does.
                        this.getView().setEnable(false, i, CTRLKEY_COMBO_MUSTINPUT);
                    }

                    if (!isSupportUnit(dataType)) {
                        this.getView().setEnable(false, i, CTRLKEY_COMBO_USERPTUNIT,CTRLKEY_COMBO_UNIT);
                    }

                    // The unit cell stays locked while the report unit is on, matching the
                    // clearing done in loadData.
                    if(YES.equals(dynamicObject.getString(CTRLKEY_COMBO_USERPTUNIT))){
                        this.getView().setEnable(false, i, CTRLKEY_COMBO_UNIT);
                    }

                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change-set entry is read, so this assumes a single-cell edit.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case CTRLKEY_COMBO_USERPTUNIT:
                boolean isYes = YES.equals(newValue);
                this.getView().setEnable(!isYes, rowIndex, CTRLKEY_COMBO_UNIT);
                // Choosing YES clears and locks the unit. Choosing NO unlocks it and resets it to
                // UNIT0, so any earlier unit choice is discarded.
                this.getModel().setValue(CTRLKEY_COMBO_UNIT,isYes?null:UNIT0,rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Units apply only to currency and non-monetary metrics, while decimals also apply to rate
     * metrics.
     */
    private boolean isSupportUnit(String dataType) {
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType) ||
                MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
    }

    private boolean isSupportDecimal(String dataType) {
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType) ||
                MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType) ||
                MetricDataTypeEnum.RATE.getIndex().equals(dataType);
    }

    /**
     * Maps true to "1" and false to "2"; null stays null, although both callers already check for
     * null first.
     */
    private String booleanToCombValue(Boolean value) {
        if (value != null) {
            return value ? YES : NO;
        }
        return null;
    }
}
