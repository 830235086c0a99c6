/*
 * Builds BaseShowParameter and FormShowParameter objects that open apply bill forms; nothing is
 * shown here, and callers pass the returned parameters on. openAuditForm loads the first template
 * of a central approval request, reads its model and dataset, and delegates to
 * getBgApplyTypeBillFormShow. The shorter overloads of that method fill the context ids they lack
 * with null. getClearDataTipFormShowParam builds a separate modal listing conflicting rows.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

public class BgApplyBillHelper {

    /**
     * Eagerly created shared instance; the class keeps no other state.
     */
    private static final BgApplyBillHelper instance = new BgApplyBillHelper();

    public static BgApplyBillHelper getInstance(){
        return instance;
    }


    /**
     * Needs at least one template, and only the first id the template collection yields is loaded.
     * Its model id and the dataset's business model id feed the form. showData and the whole
     * request, serialized to JSON, travel as custom parameters, and the form opens inside the
     * container with key flexpanelap1.
     */
    public BaseShowParameter openAuditForm(CentralAppShowInfo centralAppShowInfo, String billType,boolean showData){
        if (centralAppShowInfo.getTemplates().isEmpty()){
            throw new KDBizException("template is empty");
        }
        ApplyBillType billTypeEnum = ApplyBillType.getBillTypeByNumber(billType);
        Long templateId = centralAppShowInfo.getTemplates().iterator().next();
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate");
        DynamicObject dataset = tempObj.getDynamicObject("dataset");
        BaseShowParameter baseShowParameter = getBgApplyTypeBillFormShow(tempObj.getLong("model.id"), centralAppShowInfo.getCentralBillNo(), billTypeEnum);
        baseShowParameter.setCustomParam("bizCtrlRangeId", dataset.getLong("businessmodel.id"));
        baseShowParameter.setCustomParam("applyAuditParam", SerializationUtils.toJsonString(centralAppShowInfo));
        baseShowParameter.setCustomParam("showData", showData);
        baseShowParameter.setCustomParam("billno", centralAppShowInfo.getBillNo());
        baseShowParameter.getOpenStyle().setTargetKey("flexpanelap1");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.setCaption(ResManager.loadKDString("申报审批单","BgApplyBillPlugin_6",
                "epm-eb-formplugin", new Object[0]));
        return baseShowParameter;
    }

    /**
     * Passes null for every context id this overload does not take.
     */
    public BaseShowParameter getBgApplyTypeBillFormShow(Long modelId , String billNumber,ApplyBillType billType){
        return getBgApplyTypeBillFormShow(null,null,null,null,null,modelId,billNumber,billType);
    }
    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId,Long modelId,String billNumber,ApplyBillType billType){
        return getBgApplyTypeBillFormShow(schemeId,null,null,null,null,modelId,billNumber,billType);
    }


    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId,Long yearId, Long versionId, Long dataTypeId, Long orgId, Long modelId,String billNumber,ApplyBillType billType){

        // Only SPLIT bills open the split form; every other type opens the common bill form.
        String formKey = billType == ApplyBillType.SPLIT ? "eb_bgapplybill_split" : "eb_bgapplybill";

        BaseShowParameter baseShowParameter = new BaseShowParameter();

        baseShowParameter.setFormId(formKey);
        baseShowParameter.setCustomParam("schemeId",schemeId);
        baseShowParameter.setCustomParam("versionId",versionId);
        baseShowParameter.setCustomParam("dataTypeId",dataTypeId);
        baseShowParameter.setCustomParam("yearId",yearId);
        baseShowParameter.setCustomParam("orgId",orgId);
        baseShowParameter.setCustomParam("modelId",modelId);
        baseShowParameter.setCustomParam("billnumber",billNumber);

        // The plugin list of the config from the metadata cache is cleared before the config is
        // attached. The bill type's own plugin is then added as a custom plugin, bill_type carries
        // the type number, and the caption is the type name.
        FormConfig formConfig =  FormMetadataCache.getFormConfig(formKey);
        formConfig.getPlugins().clear();
        baseShowParameter.setFormConfig(formConfig);
        baseShowParameter.setCustomParam("bill_type",billType.getNumber());
        baseShowParameter.setCaption(billType.getName());

        baseShowParameter.addCustPlugin(billType.getBillPlugin());
        return baseShowParameter;
    }

    /**
     * 冲突提示框
     * @param showInfos 需要展示的冲突行
     * @param closeCallBack 关闭回调
     */
    public FormShowParameter getClearDataTipFormShowParam(List<Map<String, String>> showInfos,CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_conflictrowtip");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The rows go over as a Base64 string from SerializationUtils, so the tip form must decode
        // them with the matching call.
        formShowParameter.setCustomParam("infos", SerializationUtils.serializeToBase64(showInfos));
        return formShowParameter;
    }



}
