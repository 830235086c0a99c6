/*
 * Submits budget application bills: a validator set up with the bill type of the first bill is
 * registered, then inside the transaction each bill is checked and passed to the central approval
 * service. Only bills that come back without an error stay in the operation. Reject-type bills
 * skip submission entirely. Application bills read the entry rows of every template linked to
 * their org and scheme, check the required cells and gather the row orgs per template. Other bill
 * types rebuild their rows from the central approval display info and write the approval chain
 * onto the bill. Template configs are converted once per operation and shared across bills through
 * a map keyed by template id.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 预算申报单提交保存操作
 * 1. 分单据校验提交数据
 * 2. 调用预算申报提交接口
 */
public class BgApplyBillSubmitOp extends BgApplyBillBaseOp {
    
	/**
	 * The bill type is read from the first bill only, so the validator treats the whole batch as
	 * that type; an empty batch gives it a null type.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
        ApplyBillType billType = getBillType(dataEntities);
        BgApplyBillSubmitValidator bgApplyBillSubmitValidator = new BgApplyBillSubmitValidator();
        bgApplyBillSubmitValidator.setApplyBillType(billType);
        e.addValidator(bgApplyBillSubmitValidator);
    }

    /**
     * Returns the enum for the billtype of the first entity, or null when the array is null or
     * empty; the other entities are not inspected.
     */
    private ApplyBillType getBillType(DynamicObject[] dataEntities){
        if(dataEntities!=null&&dataEntities.length!=0){
           String billtype = dataEntities[0].getString("billtype");
           return ApplyBillType.getBillTypeByNumber(billtype);
        }else {
            return null;
        }
    }
    @Override
    protected void handleOperation(BeginOperationTransactionArgs e) {
    	
        DynamicObject[] billObjs = e.getDataEntities();
        ApplyBillType billTypeEnum= getBillType(billObjs);
        // Reject, application-reject and collect-reject batches return here before any bill is
        // submitted, and the data entities are left as they were.
        if(ApplyBillType.REJECT==billTypeEnum||ApplyBillType.APPLYREJECT==billTypeEnum||ApplyBillType.COLLECTREJECT==billTypeEnum){
        	return;
        }
        // A single model id and model cache are used for every bill in the batch.
        Long modelId = getModelId(billObjs);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ApplyTemplateColCfgService templateColCfgService = ApplyTemplateColCfgService.getInstance();
        // Template id to converted config, filled lazily as bills reference new templates and
        // reused by later bills in the loop.
        Map<Long, EntryTemplateConfig> allTemplateConfig = new HashMap<>();
        // Bills that reach the server without error; this becomes the operation's data entity
        // array at the end.
        List<DynamicObject> sussBillObjs = new ArrayList<>(16);
        
        billLoop:
        for (DynamicObject billDynamicObj : billObjs) {
            //常规属性
            DynamicObject org = billDynamicObj.getDynamicObject("org");
            DynamicObject schemeobj=billDynamicObj.getDynamicObject("applyscheme");
            Long orgId = org.getLong("id");
            Long schemeId = schemeobj.getLong("id");
            Long bizCtrlRangeId = schemeobj.getLong("bizrange.id");
            Long billId = billDynamicObj.getLong("id");
            Long collectOrgId = billDynamicObj.getLong("collectorg.id");
            String billNumber = billDynamicObj.getString("billnumber");
            String billType = billDynamicObj.getString("billtype");
            // Year, version and data type member ids chosen on the bill, keyed by dimension
            // number; they feed both the variable lookup below and the final submission call.
            Map<String, Long> CVDMembIds = BgApplyBillUtils.getInstance().selectDVYOnBillObj(billDynamicObj);
            Map<Long, Map<String, Set<Long>>> allOrgIds=null;// 单据主录录入的组织，不同的模板对应的不同的组织的集合
            boolean isApplyBill = ApplyBillType.APPLY.getNumber().equals(billType);

            // 构造维度成员组 日期变量设置值
            FormTypeEnum formTypeEnumByBillType = templateColCfgService.getFormTypeEnumByBillType(billType);
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, schemeId,
                    CVDMembIds.get(SysDimensionEnum.Year.getNumber()), CVDMembIds.get(SysDimensionEnum.Version.getNumber()),
                    CVDMembIds.get(SysDimensionEnum.DataType.getNumber()));
            // Date variable settings for this scheme and member group, used when templates are
            // converted below.
            Map<String, Map<String ,String>> allDimValSetting = ReportVarUtil.getVarInfo(schemeAssignDimGroup);


            //缓存对应方案的模板数据
            Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);
            //tempIds中 尚未初始化的模板ID
            Set<Long> notInitTemp = tempIds.stream().filter(id -> !allTemplateConfig.containsKey(id)).collect(Collectors.toSet());
            // Only templates not yet converted are loaded, so a config keeps the form type and
            // variable settings of the first bill that needed it, and later bills in the batch
            // reuse it unchanged.
            if (!notInitTemp.isEmpty()) {
                Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("eb_applytemplate", new QFilter[]{new QFilter("id", "in", notInitTemp)});
                for (DynamicObject tempObj : templateObjs.values()) {
                    EntryTemplateConfig templateConfig = ApplyTemplateUtils.convertToBaseConfig(tempObj, formTypeEnumByBillType,modelCacheHelper, allDimValSetting);
                    allTemplateConfig.put(tempObj.getLong("id"), templateConfig);
                }
            }
            //校验数据录入的条件，并将各个分录关联组织根据模板汇总在一起
            if (isApplyBill) {// 申报单数据通过采集分录获取,采集单的数据通过 预算申报的单据进行反查、
                // Per template id, a map from this bill number to the orgs entered in that
                // template's rows.
                allOrgIds = new HashMap<>(16);
                //模板一行对应一个组织
                for (Long templateId : tempIds) {
                    EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
                    // -1 marks a template without an org column; its rows are still checked, but
                    // its org set stays empty.
                    int orgColumnIndex = templateConfig.getOrgColumnKey() == null ? -1 :
                            templateConfig.getColumnIndex().get(templateConfig.getOrgColumnKey());
                    //根据模板信息获取目标分录的所有数据
                    List<Object[]> entityData = ApplyTemplateUtils.getEntityData(templateConfig.getEntryTable(), billId, templateConfig.getEntryColumns());
                    Set<Long> orgIds = new HashSet<>(16);

                    for (Object[] rowData : entityData) {
                        String result = checkMustInput(templateConfig.getColumnIndex(), templateConfig.getEntryColumns(), rowData);
                        if (result != null) {
                            // The error is recorded against this bill, which then never reaches
                            // the success list and drops out of the operation.
                            addErrorInfo(ResManager.loadResFormat("在'%1'中有必录项'%2'未填","BgApplybillListPlugin_21","epm-eb-formplugin",templateConfig.getName(), result), billNumber,billDynamicObj);
                            // 存在未填必录项时跳过整张单据
                            continue billLoop;
                        }
                        if (orgColumnIndex != -1) {
                            // The org cell is cast straight to Long, so the org column must hold
                            // Long ids.
                            orgIds.add((Long) rowData[orgColumnIndex]);
                        }
                    }
                    // 构建参数信息
                    Map<String, Set<Long>> billOrgs = new HashMap<>(16);
                    // Each template gets its own one-entry map, so a template with no rows still
                    // appears, with an empty org set.
                    billOrgs.put(billNumber, orgIds);
                    allOrgIds.put(templateId, billOrgs);
                }
            } else {
                String selappbills = billDynamicObj.getString("selappbills");// 需要处理的
                // An empty selappbills string gives an empty set; otherwise the JSON is turned
                // into a HashSet of the selected application bills.
                Set<Long> selAppBills =StringUtil.isEmptyString(selappbills)? new HashSet<>(16): SerializationUtils.fromJsonString(selappbills,HashSet.class);
                CentralAppShowInfo showInfo = CentralAppBillService.getInstance().getCenAppInfosByEntity(billDynamicObj,
                        collectOrgId, new ArrayList(tempIds), modelId, bizCtrlRangeId,
                        true, selAppBills,schemeobj.getLong("id"),true);
                // Only configs for this bill's templates are kept, keyed by template number;
                // Collectors.toMap throws IllegalStateException if two of them share a number.
                Map<String, EntryTemplateConfig> templateConfigMap = allTemplateConfig.values().stream().filter(config -> tempIds.contains(config.getTemplateID())).collect(Collectors.toMap(t -> t.getNumber(), t -> t));
                Map<String, List<Object[]>> allRowData = BgApplyBillUtils.getInstance().getAuditBillData(showInfo, billNumber, templateConfigMap, false);
                //更新当前单据的审批链
                billDynamicObj.set("auditpath", SerializationUtils.toJsonString(showInfo.getCentralAppChain()));
                // The per-template org map comes from the rows rebuilt above rather than from
                // reading entry tables.
                allOrgIds  = BgApplyBillUtils.getInstance().selectEntityDataForCollectBillSubmit(allRowData, templateConfigMap);
            }
            
             //从参数构造，提交到服务端
            String subResult=CentralAppBillService.getInstance().centralAppBillCreateOrAdd(billNumber, billType,
            		new Pair(schemeobj.getLong("id"),new Pair(schemeobj.getString("number"),schemeobj.getString("name"))),
            		allOrgIds, CVDMembIds, collectOrgId, orgId, modelId);
            //根据结果回写信息
            if(StringUtils.isNotEmpty(subResult)) {
            	// A non-empty result is the server's error message; the bill is reported and left
            	// out of the success list.
            	addErrorInfo(subResult, billNumber,billDynamicObj);
            }else {
            	 sussBillObjs.add(billDynamicObj);
            }
        }
        //只保留提交成功的单据
        e.setDataEntities(sussBillObjs.toArray(new DynamicObject[] {}));
    }

    @Override
    protected String getOpName() {
        // Operation name loaded from the resource key.
        return ResManager.loadKDString("提交", "BgApplyBillBaseOp_2", "epm-eb-opplugin");
    }
    
    /**
     * 对提交准备的数据进行校验是否有未输入的数据
     * @return 第一个未填必录项的列标题，全部已填时返回null
     */
    private String checkMustInput(Map<String, Integer> columnIndex, List<BaseColumn> columnList, Object[] rowData) {
        // Columns are scanned in list order, and only those that are required, enabled and
        // base-visible are checked. A value counts as missing when it is null, a Long 0 or an
        // empty string. For example, a required Long org column holding 0L returns that column's
        // title.
        for (BaseColumn column : columnList) {
            if (column.getIsmustinput() && column.isEnable()&&column.isBaseVisible()) {
                int index = columnIndex.get(column.getKey());
                Object val = rowData[index];
                if (val == null || (val instanceof Long && val.equals(0L)) ||
                        (val instanceof String && StringUtils.isEmpty((String) val))) {
                    return column.getTitle();
                }
            }
        }
        return null;
    }
    
    
	@Override
	protected void backStatus4Failed(DynamicObject billObj) {
		// On failure the bill status is set back to A.
		billObj.set("billstatus", "A");
	}
}
