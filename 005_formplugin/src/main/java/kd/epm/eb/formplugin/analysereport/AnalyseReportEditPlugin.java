/*
 * Drives a dialog for creating or editing an analysis report from a report template. On new or
 * loaded data, it reads the "tempid" show parameter, caches the template's model and business
 * model ids in the page cache, and fills the number, name and variable entry rows. A click on
 * varvaltext is handed to openVarValSelForm, and a non-null "VarValSel" return goes to
 * fillBackVarVal. On OK it validates the number and every variable row, saves changes only in edit
 * mode, returns number, name, template id and, for new reports, the chosen variable values to the
 * parent, then closes. getModelId and getBizModelId parse the cached ids, so they work only after
 * setValueWhenEdit has run.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

public class AnalyseReportEditPlugin extends AbstractBasePlugin implements VarValSettingHandler {

    private static final String BTN_OK = "btn_ok";// 确定

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        addClickListeners("varvaltext");
    }

    /**
     * 在创建新数据后，UI显示前执行
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both this hook and afterLoadData run setValueWhenEdit, so new and loaded reports get the
        // same initialisation.
        setValueWhenEdit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BTN_OK:
                confirm();
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ctlKey = ((Control) evt.getSource()).getKey();

        if ("varvaltext".equals(ctlKey)) {
            openVarValSelForm(this);
        }
    }

    @Override
    public Long getModelId() {
        // Long.parseLong throws NumberFormatException if the "rpt_modelId" entry is absent, so
        // this must not be called before setValueWhenEdit has cached it.
        return Long.parseLong(getPageCache().get("rpt_modelId"));
    }

    @Override
    public Long getBizModelId() {
        return Long.parseLong(getPageCache().get("rpt_bizModelId"));
    }

    private Long getRptTemplateId() {
        // The "tempid" custom parameter must be a numeric String; a missing parameter makes
        // Long.valueOf throw NumberFormatException.
        return Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("tempid"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // A null return data means the selection form closed without a choice, so nothing is
        // filled back.
        if(returnData != null && "VarValSel".equals(actionId)){
            fillBackVarVal((ListSelectedRowCollection)returnData);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        dealPropChange(e);
    }

    /**
     * 确定
     */
    private void confirm() {
        // 数据校验
        if (!this.validator()) {
            return;
        }
        // 保存数据
        if (this.isEdit() && this.getModel().getDataChanged()) { // 若数据有修改，则自动保存
            SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
        }

        // 将数据传回上层页面处理
        this.getView().returnDataToParent(getReportData());
        // The dirty flag is cleared after saving and returning the data, so the form is closed as
        // unchanged.
        getModel().setDataChanged(false);
        this.getView().close();
    }

    /**
     * 数据校验
     */
    private boolean validator() {
        String number = (String)this.getModel().getValue("number");
        if(!AnalyseRptCommonService.numberFormatCheck(number,this.getView())){
            return false;
        }
        String tempid = (String)this.getView().getFormShowParameter().getCustomParam("tempid");
        QFBuilder qf = new QFBuilder("rpttemp", "=", Long.parseLong(tempid));
        qf.add("number","=",number);
        // The duplicate-number check applies only to new reports; in edit mode the number field is
        // disabled, so it cannot change.
        if(!this.isEdit() && QueryServiceHelper.exists("eb_analysereport", qf.toArrays())){
            getView().showTipNotification(ResManager.loadKDString("报告编码在该模板下已经存在","AnalyseReportEditPlugin_0","epm-eb-formplugin",new Object[0]));
            return false;
        }
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");
        Map<Long, Long> varValMap = new HashMap<>(entryRows.size());
        List<String> emptyRowIndex = new ArrayList<>(entryRows.size());
        // Row numbers in the message are 1-based: if the second and fourth rows lack a value, the
        // tip shows "2,4".
        int index = 1;

        for(DynamicObject row : entryRows){
            Long varValId = row.getLong("varvalid");
            if(isEmpty(varValId)){
                emptyRowIndex.add(String.valueOf(index));
            }
            Long varId = row.getLong("varitem.id");
            // Keyed by variable id, so if two rows share a variable the later row's value wins.
            varValMap.put(varId,varValId);
            index++;
        }
        if(emptyRowIndex.size() > 0){
            getView().showTipNotification(
                    ResManager.loadResFormat("行[%1]的变量值未设置",
                            "AnalyseReportEditPlugin_1","epm-eb-formplugin",new Object[]{String.join(",",emptyRowIndex)}));
            return false;
        }
        // This stores the chosen values against the template as a side effect of validation, and
        // it happens only after every check has passed.
        AnalyseRptTmpUtil.getInstance().addVarValUserRecord(getRptTemplateId(),varValMap);
        return true;
    }

    /**
     * 获取报告数据
     */
    private Map<String,Object> getReportData(){
        Map<String,Object> map = new HashMap<>(4);
        map.put("rptnumber",this.getValue("number", null));
        map.put("rptname",this.getValue("name", null));
        map.put("tempid",this.getView().getFormShowParameter().getCustomParam("tempid"));
        if(!this.isEdit()) {
            // Variable values go into the returned map only for new reports; in edit mode the
            // parent gets only number, name and template id.
            AnalyseReportUtil.getInstance().addVarValInfo4Params(this.selValInfo(),map);
        }
        return map;
    }

    private boolean isEdit(){
        return OperationStatus.EDIT==this.getView().getFormShowParameter().getStatus();
    }

    /**
     * 初始化页面数据及变量分录
     */
    private void setValueWhenEdit() {
        Long tempId = getRptTemplateId();
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(tempId, "eb_analysereporttemplate");
        // A missing template aborts form initialisation with a business exception that names the
        // template id.
        if (tempObj == null) {
            throw new KDBizException(ResManager.loadResFormat("获取模板对象失败:%1",
                    "AnalyseReportEditPlugin_2","epm-eb-formplugin",new Object[]{tempId}));
        }
        // These cached ids are what getModelId and getBizModelId parse later, including in the
        // permission filtering of getVarValUserRecord.
        getPageCache().put("rpt_modelId", tempObj.getString("model.id"));
        getPageCache().put("rpt_bizModelId", tempObj.getString("bizmodel.id"));
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(this.isEdit()){
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }else{
            IDataModel iDataModel = this.getModel();
            Object number = customParams.get("rptnumber");
            // A number supplied by the parent is fixed: the field is filled and disabled, so the
            // user cannot change it.
            if(notEmpty(number)) {
                iDataModel.setValue("number", number);
                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            }
            Object name = customParams.get("rptname");
            if(notEmpty(name)){
                iDataModel.setValue("name", name);
            }
            Map<String,List<MemberVarValObj>> varValObjs = AnalyseReportUtil.getInstance().getVarValInfoFromParam(customParams);
            if(notEmpty(varValObjs)){
                this.initVarEntry(varValObjs);
            }else{
                this.getView().setVisible(false,"tips");
            }
        }
        // In read-only mode the name and the variable entry are disabled, the OK button is hidden
        // and so are the tips, whatever the edit status.
        if("1".equals(customParams.get("isReadOnly"))){
                this.getView().setEnable(Boolean.FALSE, new String[]{"name"});
                this.getView().setVisible(false,"btn_ok");
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"varentryentity"});
                this.getView().setVisible(false,"tips");
        }
        // This runs in both modes, after the page cache already holds the model id that it reads.
        this.initVarEntry(getModelId());
        getModel().setValue("tips",ResManager.loadKDString("修改变量赋值后，需要重新点击【生成报告】才能更新报告内容。","AnalyseReportEditPlugin_3","epm-eb-formplugin",new Object[0]));
        // Resetting the dirty flag means the values set during initialisation are not counted as
        // user changes, so confirm's getDataChanged check saves only on real edits.
        getModel().setDataChanged(false);
    }

    /**
     * 初始化变量字段，即分录的变量
     */
    private void initVarEntry(Map<String,List<MemberVarValObj>> varValObjs){
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");
        AnalyseReportUtil.getInstance().buildVarEntryRows(varValObjs,entryRows,modelCacheHelper);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.setValueWhenEdit();
    }

    @Override
    public Map<Long, Long> getVarValUserRecord() {
        // Stored choices apply only when the number field is empty, as tested by loadUserRecord.
        if(loadUserRecord()){
            Map<Long,Long> varValUserRecord = AnalyseRptTmpUtil.getInstance().getVarValUserRecord(this.getRptTemplateId());
            if(notEmpty(varValUserRecord)){
                Long bizModelId = getBizModelId();
                Long modelId = getModelId();
                // Only the variables named in the stored record are loaded, with the dimension
                // number each one is bound to.
                DynamicObject[] varObjs = BusinessDataServiceHelper.load("eb_periodvariable", "id,dimension.number", new QFilter("id", "in", varValUserRecord.keySet()).toArray());
                for(DynamicObject obj : varObjs){
                    Long varId = obj.getLong("id");
                    String dimNumber = obj.getString("dimension.number");
                    // Variables with no dimension number are kept without any permission check.
                    if(notEmpty(dimNumber)){
                        Long memberId = varValUserRecord.get(varId);
                        Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.READ, true);
                        // A null permission set leaves the value in place; otherwise a stored
                        // member the user cannot read is dropped. For example, if member 12 is not
                        // in the readable set, that variable's entry is removed.
                        if(permMembIds != null && !permMembIds.contains(memberId)){
                            varValUserRecord.remove(varId);
                        }
                    }
                }
            }
            return varValUserRecord;
        }
        // With no stored record to apply, an empty map is returned instead of null.
        return new HashMap<>(1);
    }

    @Override
    public Map<Long, Set<Long>> getDimVarInfo() {
        Long rptTemplateId = getRptTemplateId();
        Set<Long> refDimGroupIds = AnalyseRptTmpUtil.getInstance().getRefDimGroupIds(rptTemplateId, 1);
        return AnalyseReportUtil.getInstance().getDimGroupVarInfos(refDimGroupIds);
    }

    @Override
    public boolean loadUserRecord() {
        // True only while the number is empty, which holds for a new report with no number passed
        // in by the parent.
        return isEmpty(this.getModel().getValue("number"));
    }
}
