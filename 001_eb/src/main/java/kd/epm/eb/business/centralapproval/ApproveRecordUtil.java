/*
 * Stores and reads back the adjustment records and approval records of central budget approval.
 * saveAdjustRecord takes the edited rows and, for each one, adds an entry to the approval bill and
 * builds an adjustment record. Row dimension members are encoded as "dimensionNumber!memberId" in
 * positional dim1, dim2 ... fields, and each changed column stores its before and after values
 * plus a hash of its member numbers. The records and the bill are saved in one transaction. The
 * query methods rebuild the same positional dimN filters to find records and map the stored rows
 * back to domain objects. The approval-record methods load records by bill number or approval
 * chain, and on save they append only entries whose id is 0.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Keeps no instance state, only the static singleton and logger, so every caller can share one
 * instance.
 */
public class ApproveRecordUtil {

    /**
     * The shared instance returned by getInstance.
     */
    private static final ApproveRecordUtil instance = new ApproveRecordUtil();

    public static ApproveRecordUtil getInstance(){
        return instance;
    }
    private static final Log log = LogFactory.getLog(ApproveRecordUtil.class);

    /**
     * Returns at once for a null or empty list. hideDimMap is keyed by template id and colDimMap
     * by column key. Plans and schemes are joined with commas in set order, so schemes {101, 102}
     * give "101,102". Every record built in this call gets the same plans, schemes, adjust type
     * and reject bill number.
     */
    public void saveAdjustRecord(List<AuditRecordObj> recordList,
            Map<Long, Map<String, Long>> hideDimMap, Map<String, Map<String, Long>> colDimMap,
            Set<String> approvePlans, Set<Long> centralSchemes, Long modelId, String billNumber, String adjustType, String rejectBillNo) {
        if (recordList == null || recordList.size() == 0){
            return;
        }
        // 保存一份调整数据至调整记录表
        ApproveBill approve = getApproveBill(billNumber, modelId);
        List<AppAdjustRecord> records = new ArrayList<>(16);
        String curPlan = String.join(",", approvePlans);
        String curScheme = centralSchemes.stream().map(String::valueOf).collect(Collectors.joining(","));
        // 保存当前修改人及时间
        long usrId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();


        // The model cache is fetched once and reused for the dimension lists and member lookups of
        // every row.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (AuditRecordObj row : recordList) {
            // 填充审批单上的信息
            addNewRowToApproveBill(approve, row, usrId, time);
            // 填充调整记录表的信息
            AppAdjustRecord record = new AppAdjustRecord(billNumber, modelId, curPlan, curScheme, adjustType, rejectBillNo);
            fillRecordInfo(record, row, hideDimMap,colDimMap, modelCacheHelper, usrId, time);
            records.add(record);
        }
        // The adjustment records and the approval bill share one transaction. If either save
        // throws, markRollback undoes both, and the error is rethrown as a KDBizException that
        // carries the original message.
        try (TXHandle tx = TX.required("insertAdjustRecord")) {
            try {
                if (records.size() == 0){
                    return;
                }
                saveAdjRecords(records);
                if (approve != null) {
                    // 保存审批单
                    ApproveBillUtil.getInstance().save(Collections.singletonList(approve));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("保存审批调整记录失败：%1", "CentralAppBillService_9", "epm-eb-business", e.getMessage()));
            }
        }
    }

    /**
     * Turns each AppAdjustRecord into a new eb_centralappadjrecord object and saves them all in a
     * single SaveServiceHelper.save call.
     */
    private void saveAdjRecords(List<AppAdjustRecord> recordInfos){
        List<DynamicObject> records = new ArrayList<>(16);
        for (AppAdjustRecord recordInfo : recordInfos) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_centralappadjrecord");
            record.set("approvebillno", recordInfo.getApproveBill());
            record.set("model", recordInfo.getModel());
            record.set("template", recordInfo.getTemplate());
            List<String> dimMembers = recordInfo.getDimMembers();
            // Field numbers follow the position in the encoded list, not a fixed dimension slot.
            // For ["Entity!10","Account!20"], dim1 gets the Entity value and dim2 the Account
            // value. Dimensions with no member take no slot.
            for (int i = 0; i < dimMembers.size(); i++) {
                record.set("dim" + (i+1), dimMembers.get(i));
            }
            record.set("approveplans", recordInfo.getCurPlans());
            record.set("centralschemes", recordInfo.getCurCentralScheme());
            record.set("approver", recordInfo.getApprover());
            record.set("org", recordInfo.getOrg());
            record.set("approvedate", recordInfo.getApproveTime());
            record.set("adjusttype", recordInfo.getAdjustType());
            String rejectBillNo = recordInfo.getRejectBillNo();
            // A null or empty reject bill number is stored as an empty string.
            record.set("rejectbillno", StringUtils.isEmpty(rejectBillNo) ? "" : rejectBillNo);
            DynamicObjectCollection entryEntity = record.getDynamicObjectCollection("entryentity");
            fillRecordEntityData(entryEntity, recordInfo.getColDataInfos());
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * Adds one entry row per column info and leaves the entry collection empty when the list is
     * null. Null before or after values are stored as "", members are joined with ";", and the
     * hash is stored as decimal text that createColDataInfos parses back.
     */
    private void fillRecordEntityData(DynamicObjectCollection entryEntity,
            List<AdjustRecordColInfo> colDataInfos) {
        if (colDataInfos == null){
            return;
        }
        for (AdjustRecordColInfo colDataInfo : colDataInfos) {
            DynamicObject entry = entryEntity.addNew();
            entry.set("colkey", colDataInfo.getKey());
            entry.set("coltype", colDataInfo.getType().getValue());
            entry.set("dimrange", String.join(";", colDataInfo.getDimMembers()));
            entry.set("preadjust", colDataInfo.getPreAdjust() == null ? "" : colDataInfo.getPreAdjust().toString());
            entry.set("afteradjust", colDataInfo.getAfterAdjust() == null ? "" : colDataInfo.getAfterAdjust().toString());
            entry.set("dimrangehash", String.valueOf(colDataInfo.getMemberHashCode()));
        }
    }

    /**
     * Fills the template, the encoded row members, the per-column members and hashes, the
     * approver, the org and the time. The row's own dimension map is modified along the way.
     */
    private void fillRecordInfo(AppAdjustRecord record, AuditRecordObj row,
            Map<Long, Map<String, Long>> hideDimMap,
            Map<String, Map<String, Long>> colDimMap, IModelCacheHelper modelCacheHelper, Long usrId, Date time) {
        Long templateId = row.getTemplateId();
        // 保存报表
        record.setTemplate(templateId);
        Long dataSetId = row.getDataSetId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // 保存行维度组合
        Map<String, Long> rowDimGroup = row.getRowDimGroup();
        // Changes the row's map in place. A hidden dimension with the same number as a row
        // dimension overwrites the row's member id.
        rowDimGroup.putAll(hideDimMap.get(templateId));
        // Shared by the row and every column and never cleared. Each column's hash therefore
        // covers the row members plus all column members added so far, with later columns
        // overwriting the same dimension number.
        Map<String, String> dimRange = new HashMap<>(16);
        List<String> dimMembers = dealDimGroup(dimensionList, dimRange, rowDimGroup, modelCacheHelper);
        record.setDimMembers(dimMembers);

        // 保存调整前后的数据
        List<AdjustRecordColInfo> changeDataInfos = row.getChangeDataInfos();
        // Only MEASURE columns get their dimension members from colDimMap; every column type gets
        // a hash.
        for (AdjustRecordColInfo changeDataInfo : changeDataInfos) {
            AppRecordColType type = changeDataInfo.getType();
            // 度量列需补充列维度成员
            if (AppRecordColType.MEASURE == type){
                String key = changeDataInfo.getKey();
                Map<String, Long> colDimGroup = colDimMap.get(key);
                List<String> members = dealDimGroup(dimensionList, dimRange, colDimGroup, modelCacheHelper);
                changeDataInfo.setDimMembers(members);
            }
            // dimRange holds member numbers, not ids, so the hash depends on member numbers in
            // dataset dimension order.
            MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimRange, dimensionList);
            int hashCode = membersKey.hashCode();
            changeDataInfo.setMemberHashCode(hashCode);
        }
        record.setColDataInfos(changeDataInfos);
        // 保存当前修改人及时间
        record.setApprover(usrId);
        // The org stored is the main organisation of the current user, not one taken from the row.
        long org = UserServiceHelper.getUserMainOrgId(usrId);
        record.setOrg(org);
        record.setApproveTime(time);
    }

    /**
     * Walks the dataset dimensions in order, so the output order is fixed by the dataset and not
     * by the map. Dimensions missing from dimGroup are skipped, and an id not found in the cache
     * throws. Entity id 10 with member number E01 adds "Entity!10" to the list and Entity→E01 to
     * dimRange.
     */
    private List<String> dealDimGroup(List<Dimension> dimensionList, Map<String, String> dimRange,
            Map<String, Long> dimGroup, IModelCacheHelper modelCacheHelper) {
        List<String> dimMembers = new ArrayList<>(16);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            Long memberId = dimGroup.get(number);
            if (memberId == null){
                continue;
            }
            Member member = modelCacheHelper.getMember(number, memberId);
            if (member == null){
                throw new KDBizException(ResManager.loadResFormat("保存审批调整记录失败，维度%1的成员%2不存在。",
                        "ApproveRecordUtil_0", "epm-eb-business", number, memberId));
            }
            dimRange.put(number, member.getNumber());
            dimMembers.add(number + "!" + memberId);
        }
        return dimMembers;
    }

    /**
     * Does nothing when there is no bill or the row is not new. A new entry has report bill number
     * and report type "0" and takes the row's template.
     */
    public void addNewRowToApproveBill(ApproveBill approveBill,
            AuditRecordObj row, long usrId, Date time) {
        if (approveBill == null || !row.isNew()){
            return;
        }
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        ApproveBillEntry billEntry = new ApproveBillEntry();
        billEntry.setReportBillNo("0");
        billEntry.setReportType("0");
        billEntry.setTemplate(row.getTemplateId());
        Map<String, Long> dimGroup = row.getRowDimGroup();
        // Returning here drops the entry built above, so no line is added to the bill.
        if (dimGroup == null){
            return;
        }
        // Entity member id of the row; 0 is taken as "no entity", and then no central entity is
        // looked up.
        long entity = dimGroup.get(SysDimensionEnum.Entity.getNumber());
        billEntry.setEntity(entity);

        if (entity != 0) {
            // Central entities already on the bill are the candidates. The new entry takes the
            // first candidate whose full detail range contains the row's entity.
            Set<Long> centralEntities = approveBillEntries.stream()
                    .map(ApproveBillEntry::getCentralEntity)
                    .collect(Collectors.toSet());

            // 如果中心单位只有无成员一种情况,中心单位不设置值
            if (!(centralEntities.size() == 1 && centralEntities.contains(0L))) {
                for (Long centralEntity : centralEntities) {
                    Set<Long> entities = CentralAppBillService.getInstance()
                            .getEntities(centralEntity, 0L,
                                    approveBill.getModel(),
                                    RangeEnum.ALL_DETAIL.getIndex());
                    // Stops at the first match in set order. If nothing matches, the central
                    // entity stays unset.
                    if (entities.contains(entity)) {
                        billEntry.setCentralEntity(centralEntity);
                        break;
                    }
                }
            }
        }
        billEntry.setReporter(usrId);
        billEntry.setReportDate(time);
        approveBillEntries.add(billEntry);
    }

    /**
     * Matches on both bill number and model. An empty bill number throws instead of querying.
     */
    private ApproveBill getApproveBill(String billNo, Long modelId){
        if (StringUtils.isEmpty(billNo)){
            throw new KDBizException(ResManager.loadKDString("审批单据编码为空。","ApproveRecordUtil_1", "epm-eb-business"));
        }
        QFilter qFilter = new QFilter("billno", QCP.equals, billNo);
        qFilter.and(new QFilter("model", QCP.equals, modelId));
        return ApproveBillUtil.getInstance().getApproveBill(qFilter);
    }

    /**
     * Fetches the matching ids first and then batch-loads the full objects. Returns an empty list
     * when no id matches or nothing loads.
     */
    public List<AppAdjustRecord> getAppAdjustRecords(QFilter qFilter){
        List<AppAdjustRecord> recordToSave = new ArrayList<>(16);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralappadjrecord", null);
        if (idList == null || idList.size() == 0){
            return recordToSave;
        }
        DynamicObject[] records = BusinessDataServiceHelper
                .load(idList.toArray(), ORM.create().getDataEntityType("eb_centralappadjrecord"));
        if (records == null || records.length ==0){
            return recordToSave;
        }
        for (DynamicObject record : records) {
            recordToSave.add(createAppAdjustRecord(record));
        }
        return recordToSave;
    }

    /**
     * Reverses saveAdjRecords. Each non-empty dimN value is split at "!", so "Account!20" becomes
     * Account→20. The result is keyed by dimension number, so the slot position is dropped.
     */
    private AppAdjustRecord createAppAdjustRecord(DynamicObject record) {
        String billNo = record.getString("approvebillno");
        Long model = record.getLong("model.id");
        AppAdjustRecord appAdjustRecord = new AppAdjustRecord(billNo, model);
        appAdjustRecord.setTemplate(record.getLong("template.id"));
        Map<String, Long> dimMemberMap = new HashMap<>(16);
        // Reads the fields dim1 through dim18.
        for (int i = 1; i < 19; i++) {
            String dimMem = record.getString("dim" + i);
            if (StringUtils.isEmpty(dimMem)){
                continue;
            }
            String[] split = dimMem.split("!");
            dimMemberMap.put(split[0], IDUtils.toLong(split[1]));
        }
        appAdjustRecord.setDimMemberMap(dimMemberMap);
        appAdjustRecord.setCurPlans(record.getString("approveplans"));
        appAdjustRecord.setCurCentralScheme(record.getString("centralschemes"));
        appAdjustRecord.setApprover(record.getLong("approver.id"));
        appAdjustRecord.setOrg(record.getLong("org.id"));
        appAdjustRecord.setApproveTime(record.getDate("approvedate"));
        appAdjustRecord.setAdjustType(record.getString("adjusttype"));
        appAdjustRecord.setRejectBillNo(record.getString("rejectbillno"));
        DynamicObjectCollection entryEntity = record.getDynamicObjectCollection("entryentity");
        appAdjustRecord.setColDataInfos(createColDataInfos(entryEntity));
        return appAdjustRecord;
    }

    /**
     * Restores key, type, before and after values (as strings) and the hash. The stored dimrange
     * text is not read back into the column info.
     */
    private List<AdjustRecordColInfo> createColDataInfos(DynamicObjectCollection entryEntity) {
        List<AdjustRecordColInfo> colInfos = new ArrayList<>(16);
        for (DynamicObject entry : entryEntity) {
            AdjustRecordColInfo colInfo = new AdjustRecordColInfo();
            colInfo.setKey(entry.getString("colkey"));
            colInfo.setType(AppRecordColType.getTypeByValue(entry.getString("coltype")));
            colInfo.setPreAdjust(entry.getString("preadjust"));
            colInfo.setAfterAdjust(entry.getString("afteradjust"));
            // The stored hash is the String.valueOf output written by fillRecordEntityData, so it
            // parses back to the same int.
            colInfo.setMemberHashCode(Integer.parseInt(entry.getString("dimrangehash")));
            colInfos.add(colInfo);
        }
        return colInfos;
    }

    /**
     * Filters on model and template, then for each dataset dimension in order adds "dimN in
     * {number!id, ...}". The index advances for hidden dimensions and for dimensions with members,
     * but not for dimensions with no members in memberMap. With dims [Entity hidden, Account] and
     * Account members {20, 21}, the filter is dim2 in {"Account!20","Account!21"}.
     */
    public List<AppAdjustRecord> getAppAdjustRecords(Map<String, Set<Long>> memberMap,
            Long templateId, Long dataSetId, Long modelId, Map<String, Map<String, String>> varInfo) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and(new QFilter("template", QCP.equals, templateId));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // The hidden dimensions come from the template's cachedata_tag resolved against varInfo.
        // Each one takes a dim slot without adding a condition.
        DynamicObject template = QueryServiceHelper
                .queryOne("eb_applytemplate", "cachedata_tag", new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        Map<String, Long> hiddenDimMemMap = BgApplyBillUtils.getInstance()
                .getHiddenDimMemMap(template.getString("cachedata_tag"), modelCacheHelper, varInfo);
        int index = 1;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (hiddenDimMemMap.containsKey(number)){
                index++;
                continue;
            }
            Set<Long> members = memberMap.get(number);
            if (members == null || members.size() == 0){
                continue;
            }
            Set<String> dimMembers = new HashSet<>(16);
            members.forEach( e -> dimMembers.add(number + "!" + e));
            String field = "dim" + index;
            qFilter.and(new QFilter(field, QCP.in, dimMembers));
            index++;
        }
        return getAppAdjustRecords(qFilter);
    }

    /**
     * The Adjust type filters on model, template and the row's dimension members. Any other type
     * filters on model and approval bill number only and logs the filter.
     */
    public List<AppAdjustRecord> getAppAdjustRecords(RecordSearchEntry recordSearchEntry){
        Long model = recordSearchEntry.getModel();
        Long template = recordSearchEntry.getTemplate();
        QFilter qFilter = new QFilter("model", QCP.equals, model);
        AdjustShowTypeEnum type = recordSearchEntry.getType();
        if (AdjustShowTypeEnum.Adjust == type){
            Long dataSetId = recordSearchEntry.getDataSetId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(model,
                    recordSearchEntry.getReportSchemeId(), recordSearchEntry.getYearId(),
                    recordSearchEntry.getVersionId(), recordSearchEntry.getDataTypeId());
            // The variable info is built from the scheme, year, version and data type, so hidden
            // members resolve the same way as in the report being searched.
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            Map<String, String> rowDimMembers = recordSearchEntry.getRowDimMembers();
            QFilter qFilter1 = getQFilterByRowDims(dimensionList, rowDimMembers, modelCacheHelper, template, varInfo);
            qFilter.and(qFilter1);
        } else {
            qFilter.and(new QFilter("approvebillno", QCP.equals, recordSearchEntry.getBillNo()));
            log.info("getRecords: " + qFilter.toString());
        }

        return getAppAdjustRecords(qFilter);
    }

    /**
     * rowDimMembers maps dimension number to member number, and each member number is turned into
     * its id for the encoded value. Empty entries are skipped without moving the index, and an
     * unknown member throws.
     */
    private QFilter getQFilterByRowDims(List<Dimension> dimensionList,
            Map<String, String> rowDimMembers,
            IModelCacheHelper modelCacheHelper, Long templateId, Map<String, Map<String, String>> varInfo) {
        QFilter qFilter = new QFilter("template", QCP.equals, templateId);
        DynamicObject template = QueryServiceHelper
                .queryOne("eb_applytemplate", "cachedata_tag", new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        Map<String, Long> hiddenDimMemMap = BgApplyBillUtils.getInstance()
                .getHiddenDimMemMap(template.getString("cachedata_tag"), modelCacheHelper, varInfo);
        int index = 1;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (hiddenDimMemMap.containsKey(number)){
                index++;
                continue;
            }
            String memberNumber = rowDimMembers.get(number);
            if (StringUtils.isNotEmpty(memberNumber)){
                Member member = modelCacheHelper.getMember(number, memberNumber);
                if (member == null){
                    throw new KDBizException(ResManager.loadResFormat("未获取到%1维度的%2成员。",
                            "ApproveRecordUtil_2", "epm-eb-business", number, memberNumber));
                }
                // With one earlier slot used, an Account member whose id is 20 gives the condition
                // dim2 = "Account!20".
                String dimMember = number + "!" + member.getId();
                String field = "dim" + index;
                qFilter.and(new QFilter(field, QCP.equals, dimMember));
                index++;
            }
        }
        return qFilter;
    }

    /**
     * Returns null when no record has this bill number. If several match, getIdSingle decides
     * which id is used.
     */
    public ApproveRecord getApproveRecord(String billNo){
        QFilter qFilter = new QFilter("approvebillno", QCP.equals, billNo);
        Object pkId = CentralAppBillService.getInstance().getIdSingle(qFilter, "eb_centralapprecord");
        if (pkId == null){
            return null;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pkId, "eb_centralapprecord");
        return createApproveRecord(record);
    }

    /**
     * Gathers every bill number in the approval chain plus billNo itself. The set removes
     * duplicates, and an empty set is returned when no record is found.
     */
    public Set<ApproveRecord> getApproveRecord(String billNo, Long modelId){
        Set<ApproveRecord> records = new HashSet<>(16);
        Set<String> billNos = new HashSet<>(16);
        CentralAppBillService instance = CentralAppBillService.getInstance();
        CentralAppChain centralAppChain = instance.getCentralAppChainByBills(billNo, modelId);
        billNos.addAll(instance.getCentralAppChainsBillSet(centralAppChain));
        billNos.add(billNo);
        Map<String, ApproveRecord> approveRecords = getApproveRecords(billNos);
        if (approveRecords == null || approveRecords.size() == 0){
            return records;
        }
        records.addAll(approveRecords.values());
        return records;
    }

    /**
     * Keyed by bill number. When two loaded records share a bill number, the one loaded later
     * replaces the earlier.
     */
    public Map<String, ApproveRecord> getApproveRecords(Set<String> billNos){
        Map<String, ApproveRecord> approveRecords = new HashMap<>(16);
        QFilter qFilter = new QFilter("approvebillno", QCP.in, billNos);
        List<Object> idList = CentralAppBillService.getInstance()
                .getIdList(qFilter, "eb_centralapprecord", null);
        if (idList == null || idList.size() == 0){
            return approveRecords;
        }
        DynamicObject[] records = BusinessDataServiceHelper
                .load(idList.toArray(), ORM.create().getDataEntityType("eb_centralapprecord"));
        if (records == null || records.length ==0){
            return approveRecords;
        }
        for (DynamicObject record : records) {
            ApproveRecord approveRecord = createApproveRecord(record);
            if (approveRecord == null){
                continue;
            }
            String billNo = approveRecord.getBillNo();
            approveRecords.put(billNo, approveRecord);
        }
        return approveRecords;
    }

    /**
     * Returns null for a null object; getApproveRecords skips such results.
     */
    private ApproveRecord createApproveRecord(DynamicObject record){
        if (record == null){
            return null;
        }
        String approveBillNo = record.getString("approvebillno");
        Long model = record.getLong("model.id");
        ApproveRecord approveRecord = new ApproveRecord(approveBillNo, model);
        approveRecord.setId(record.getLong("id"));
        DynamicObjectCollection centralAppRecEntity = record.getDynamicObjectCollection("centralapprecentity");
        approveRecord.setApproveRecordEntries(createApproveRecordEntry(centralAppRecEntity));
        return approveRecord;
    }

    /**
     * The stored "order" field becomes the approve node, and the approver and org ids come from
     * the referenced objects.
     */
    private List<ApproveRecordEntry> createApproveRecordEntry(DynamicObjectCollection centralAppRecEntity){
        List<ApproveRecordEntry> approveRecordEntries = new ArrayList<>(16);
        if (centralAppRecEntity == null || centralAppRecEntity.size() == 0){
            return approveRecordEntries;
        }
        for (DynamicObject centralAppRecEntry : centralAppRecEntity) {
            ApproveRecordEntry approveRecordEntry = new ApproveRecordEntry();
            approveRecordEntry.setId(centralAppRecEntry.getLong("id"));
            approveRecordEntry.setPlans(centralAppRecEntry.getString("approveplans"));
            approveRecordEntry.setApprover(centralAppRecEntry.getLong("approver.id"));
            approveRecordEntry.setAdminOrg(centralAppRecEntry.getLong("org.id"));
            approveRecordEntry.setApproveNode(centralAppRecEntry.getString("order"));
            approveRecordEntry.setApproveStatus(centralAppRecEntry.getString("status"));
            approveRecordEntry.setApproveDate(centralAppRecEntry.getDate("approvedate"));
            approveRecordEntries.add(approveRecordEntry);
        }
        return approveRecordEntries;
    }

    /**
     * Saves the records directly. If that returns null or an empty array, the same objects are
     * saved again through the eb_centralapprecord save operation.
     */
    public void saveApproveRecord(Collection<ApproveRecord> approveRecords){
        DynamicObject[] records = toDynamicObjects(approveRecords);
        Object[] result = SaveServiceHelper.save(records);
        if (result == null || result.length == 0){
            SaveServiceHelper.saveOperate("eb_centralapprecord", records);
        }
    }

    private DynamicObject[] toDynamicObjects(Collection<ApproveRecord> approveRecords) {
        List<DynamicObject> records = new ArrayList<>(16);
        approveRecords.forEach( e -> records.add(toDynamicObject(e)));
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * An id of 0 creates a new object with bill number and model. Any other id reloads the stored
     * object, so the bill number and model on approveRecord are not written again.
     */
    private DynamicObject toDynamicObject(ApproveRecord approveRecord) {
        Long id = approveRecord.getId();
        DynamicObject record = null;
        if (id == 0L){
            record = BusinessDataServiceHelper.newDynamicObject("eb_centralapprecord");
            record.set("approvebillno", approveRecord.getBillNo());
            record.set("model", approveRecord.getModel());
        } else {
            record = BusinessDataServiceHelper.loadSingle(id, "eb_centralapprecord");
        }
        DynamicObjectCollection centralAppRecEntity = record
                .getDynamicObjectCollection("centralapprecentity");
        List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();
        // Only entries with id 0 are appended. Entries that are already stored keep their stored
        // values, and in-memory changes to them are not written.
        approveRecordEntries.stream().filter( e -> e.getId() == 0).forEach( e -> {
            DynamicObject entry = centralAppRecEntity.addNew();
            entry.set("approveplans", e.getPlans());
            entry.set("approver", e.getApprover());
            entry.set("org", e.getAdminOrg());
            entry.set("order", e.getApproveNode());
            entry.set("status", e.getApproveStatus());
            entry.set("approvedate", e.getApproveDate());
        });
        // Sets the entry collection back on the record after the new rows are added.
        record.set("centralapprecentity", centralAppRecEntity);
        return record;
    }
}
