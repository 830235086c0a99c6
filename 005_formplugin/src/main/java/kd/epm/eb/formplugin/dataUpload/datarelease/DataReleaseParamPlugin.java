/*
 * Collects the target settings for a data release in a popup and hands them back to the calling
 * form. On creation it fills in the source model and, when opened for editing, the earlier choices
 * from the custom parameters. Lookups are then narrowed step by step: the target model must be
 * picked before the business model, version and data type, and the business model before the org
 * view. Changing a parent field clears its dependent fields, and the OK button packs every value
 * into a map for the parent. The source model id, open mode, already-used sub-model ids and row
 * index all arrive through the form's custom parameters.
 */
package kd.epm.eb.formplugin.dataUpload.datarelease;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据分解 数据发布弹框表单界面
 */
public class DataReleaseParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * One listener serves all five lookup fields, and beforeF7Select switches on the property
     * name; a field left out of this list would get no filtering.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册关联字段监听器
        addF7SelectListener(this, new String[]{"tarmodel", "tarbizmodel", "receiveversion","receivedatatype","tarorgview"});
        addClickListeners("btnok");
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Long srcModel = getSrcModelId();
        // The source model is required, since the target model lookup is limited to sub-models of
        // it.
        if(IDUtils.isNull(srcModel)){
            throw new KDBizException(ResManager.loadKDString("源体系为空，请联系管理员。", "DataReleaseParamPlugin_1", "epm-eb-formplugin"));
        }
        getModel().setValue("srcmodel",srcModel);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String openType = (String)formShowParameter.getCustomParam("openType");
        // In edit mode the parent passes the earlier values back under the same keys that the OK
        // button returns, so the form reopens with its last state.
        if(StringUtils.equals("edit", openType)){
            getModel().setValue("tarmodel",customParams.get("tarmodel"));
            getModel().setValue("tarbizmodel",customParams.get("tarbizmodel"));
            getModel().setValue("tarorgview",customParams.get("tarorgview"));
            getModel().setValue("receiveversion",customParams.get("receiveversion"));
            getModel().setValue("receivedatatype",customParams.get("receivedatatype"));
            String fmsgreceivers = (String)customParams.get("msgreceivers");
            // Receivers arrive as a comma-separated id string, the same form click produces. For
            // example, "101,102" becomes the ids 101 and 102, which are set on the multi-select
            // field as an array.
            String[] split = fmsgreceivers.split(",");
            List<Long> ids = new ArrayList<>(10);
            for(String  string : split){
                Long aLong = IDUtils.toLong(string);
                ids.add(aLong);
            }
            getModel().setValue("msgreceivers",ids.toArray());
        }

    }


    /**
     * The id comes from the parent's "srcModel" custom parameter and is cast straight to Long, so
     * the parent must pass a Long.
     */
    public Long getSrcModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam("srcModel");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = showP.getListFilterParameter().getQFilters();

        BgmdMainSubControlHelper mainSubControlHelper = BgmdMainSubControlHelper.getInstance();
        // Computed once for every lookup, but only the target model branch uses it.
        Set<Long> allSubIds = mainSubControlHelper.getAllSubIds(getSrcModelId());
        switch (propName) {
            case "tarmodel": {
                // 仅展示下层体系
                // 排除已选择的
                Object selectSubModelIdStr = getView().getFormShowParameter().getCustomParam("selectSubModelIds");
                if(selectSubModelIdStr != null){
                    // The parent passes the sub-model ids used on other rows as a
                    // Base64-serialized set, and they are excluded so the same target is not
                    // picked twice.
                    Set<Long> selectSubModelIds = SerializationUtils.deSerializeFromBase64(String.valueOf(selectSubModelIdStr));
                    qFilters.add(new QFilter("id", "not in", selectSubModelIds));
                }
                // Only sub-models of the source model are offered, together with the exclusion
                // above.
                qFilters.add(new QFilter("id","in",allSubIds));
                break;
            }
            case "tarbizmodel":
            case "receiveversion":
            case "receivedatatype":
                //必须要选了目标体系才能选目标业务模型
                Object tarmodel = this.getModel().getValue("tarmodel");
                // The value may be a bare Long id or a loaded DynamicObject, so an empty id of 0
                // is treated the same as null. Cancelling the event stops the lookup from opening.
                if (tarmodel == null || (tarmodel instanceof Long && IDUtils.toLong(tarmodel) == 0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择目标体系再操作。",
                            "DataReleaseParamPlugin_2", "epm-eb-formplugin"));
                    event.setCancel(true);
                    return;
                }
                // Both forms of the value reduce to the model id used in the filter; any other
                // type adds no model filter.
                if(tarmodel instanceof Long){
                    qFilters.add(new QFilter("model", "=", tarmodel));
                }else{
                    if(tarmodel instanceof DynamicObject){
                        qFilters.add(new QFilter("model", "=", ((DynamicObject)tarmodel).getLong("id")));
                    }
                }
                // Versions and data types are limited to leaf members, while business models are
                // not.
                if(!"tarbizmodel".equals(propName)) {
                    qFilters.add(new QFilter("isleaf", "=", true));
                }
                break;
            case "tarorgview":
                // 必须要选了目标业务模型才能选目标组织视图
                Object tarbizmodel = this.getModel().getValue("tarbizmodel");
                if (tarbizmodel == null || (tarbizmodel instanceof Long && IDUtils.toLong(tarbizmodel) == 0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择目标业务模型再操作。",
                            "DataReleaseParamPlugin_3", "epm-eb-formplugin"));
                    event.setCancel(true);
                    return;
                }
                // Stays 0 if the value is neither a Long nor a DynamicObject.
                long bizModel = 0L;
                if(tarbizmodel instanceof Long){
                    bizModel = IDUtils.toLong(tarbizmodel);
                }else{
                    if(tarbizmodel instanceof DynamicObject){
                        bizModel = ((DynamicObject) tarbizmodel).getLong("id");
                    }
                }
                // 此业务模型的实体维度的基础视图和反关联视图
                Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModel, SysDimensionEnum.Entity.getNumber());
                // The choices are the analysis views built on the base view of the business
                // model's Entity dimension. The base view itself is added so it can be picked as
                // well.
                List<Long> analyzeViewIdByBaseViewId = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(viewId);
                analyzeViewIdByBaseViewId.add(viewId);
                qFilters.add(new QFilter("id","in",analyzeViewIdByBaseViewId));
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)){
            Map<String, Object> returnDataMap = new HashMap<>(16);
            // Each field is cast to DynamicObject, so each holds a loaded record here, or null
            // when left empty.
            DynamicObject tarmodel = (DynamicObject) getModel().getValue("tarmodel");
            DynamicObject tarbizmodel = (DynamicObject) getModel().getValue("tarbizmodel");
            DynamicObject tarorgview = (DynamicObject) getModel().getValue("tarorgview");
            DynamicObject receiveversion = (DynamicObject) getModel().getValue("receiveversion");
            DynamicObject receivedatatype = (DynamicObject) getModel().getValue("receivedatatype");
            DynamicObjectCollection msgreceivers = (DynamicObjectCollection) getModel().getValue("msgreceivers");

                returnDataMap.put("tarmodel", tarmodel);            //保存目标体系
                returnDataMap.put("tarbizmodel", tarbizmodel);            //保存目标业务模型
                returnDataMap.put("receiveversion", receiveversion);            //保存接收数据版本
                returnDataMap.put("receivedatatype", receivedatatype);            //保存接收数据类型
                returnDataMap.put("tarorgview", tarorgview);            //保存目标组织视图
            // Receivers are sent back as their ids joined by commas, the format afterCreateNewData
            // splits in edit mode. Collecting them into a set drops duplicate ids and does not
            // keep their order.
            returnDataMap.put("msgreceivers",
                    String.join(",",msgreceivers.stream().map(user -> user.getString("fbasedataid_id")).collect(Collectors.toSet())));            //消息用户

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The row index lets the parent know which of its rows to update; it is passed back as
            // an int only when the parent supplied one.
            Object selectRow = formShowParameter.getCustomParam("selectRow");
            if(selectRow !=null){
                returnDataMap.put("selectRow",Integer.parseInt(String.valueOf(selectRow)));
            }
            // The map must be returned before closing so that the parent's close callback receives
            // it.
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // A new target model makes the business model, org view, version and data type
            // invalid, since their lookups are all filtered by it.
            case "tarmodel":
                //切换体系清空目标业务模型及组织
                clearData("tarbizmodel", "tarorgview", "receiveversion", "receivedatatype");
                break;
            // The org view depends only on the business model, so only that field is cleared.
            case "tarbizmodel":
                //切换目标业务模型清空目标组织
                clearData("tarorgview");
                break;
            default:
                break;
        }
    }

    /**
     * Setting a field to null fires propertyChanged again. Clearing tarbizmodel this way also
     * clears tarorgview through the tarbizmodel case.
     */
    private void clearData(String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }
}
