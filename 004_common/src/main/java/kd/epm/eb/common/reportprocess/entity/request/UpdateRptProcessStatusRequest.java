/*
 * Holds the model, view, templates, member, period, data type, version and target state for a
 * change to rows of t_eb_reportprocess, and turns them into a parameterized update through
 * getUpdateStatusSql. That method takes the SET fragment for the target state from a static map
 * and gets its values from getUpdateStatusParams in placeholder order. It then narrows the rows by
 * templates, by members in range of the entity in the view (plus the base view when the view
 * differs) and by row ids from ApproveBillHelper. For TEMPSAVE and INCOMPLETE with isForwardUpdate
 * false it can emit up to three statements joined by semicolons. It returns null when no candidate
 * row is found and throws when the state has no parameter array.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * @Description 统一修改填报进度状态的参数
 */

public class UpdateRptProcessStatusRequest {

    /**
     * Only written when the UNDERWAY path finds no eligible rows.
     */
    private static final Log log = LogFactory.getLog(UpdateRptProcessStatusRequest.class);

    /*模型ID*/
    private Long modelId;

    /*视图ID*/
    private Long entityViewId;

    /*表单id集合*/
    private Set<Long> templateIdSet;

    /*成员ID*/
    private Long entityId;

    /*期间ID*/
    private Long periodId;

    /*数据类型ID*/
    private Long dataTypeId;

    /*版本ID*/
    private Long versionId;

    /*要更新的状态*/
    private BgTaskStateEnum stateEnum;

    /*审批流ID*/
    private Long approveBillId;

    //是否是向上填报修改状态标识
    private boolean isForwardUpdate = true;

    /**
     * Optional timestamp. It is written to fmodifydate for TEMPSAVE and INCOMPLETE and to
     * fsubmitdate for UNDERWAY; when null, TimeServiceHelper.now() is taken each time parameters
     * are built.
     */
    private  Date modifyDate = null;

    public Date getModifyDate() {
        return modifyDate;
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public UpdateRptProcessStatusRequest setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
        return this;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    /**
     * The second constructor leaves this null. UNDERWAY writes it into fapprovebill and COMPLETED
     * matches rows on it, so set it before building SQL for those states.
     */
    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public BgTaskStateEnum getStateEnum() {
        return stateEnum;
    }

    public void setStateEnum(BgTaskStateEnum stateEnum) {
        this.stateEnum = stateEnum;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public boolean isForwardUpdate() {
        return isForwardUpdate;
    }

    /**
     * Only read for TEMPSAVE and INCOMPLETE: true updates just the rows of entityId, false walks
     * the member range and reverse-fills.
     */
    public void setForwardUpdate(boolean forwardUpdate) {
        isForwardUpdate = forwardUpdate;
    }

    /*修改字段map*/
    private static final Map<String, String> updateFieldMap = new HashMap<>(16);
    static {
        // Keys are state numbers, plus the same number with "_reverse" for the backward path of
        // TEMPSAVE and INCOMPLETE. Each value is only the SET part, and its ? marks must line up
        // with the leading entries of the matching parameter array.
        updateFieldMap.put(BgTaskStateEnum.TEMPSAVE.getNumber(),
                "fmodifydate = ?, fmodifier = ?, fstatus = ?, fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0");
        updateFieldMap.put(BgTaskStateEnum.INCOMPLETE.getNumber(),
                "fmodifydate = ?, fmodifier = ?, fstatus = ?, fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0");
        //通过反填时间判断直接下级的表单的状态
        updateFieldMap.put(BgTaskStateEnum.TEMPSAVE.getNumber() + "_reverse",
                "fstatus = ?, fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill =0 ");
        // Unlike the TEMPSAVE reverse fragment above, this one keeps submit date, submitter and
        // submitting entity and resets only status and approval bill.
        updateFieldMap.put(BgTaskStateEnum.INCOMPLETE.getNumber() + "_reverse",
                "fstatus = ?, fapprovebill =0 ");
        // Five placeholders filled by getUpdateStatusParams: modifyDate or now, current user,
        // entityId, status, approveBillId.
        updateFieldMap.put(BgTaskStateEnum.UNDERWAY.getNumber(),
                "fsubmitdate = ? , fsubmituser = ?, fsubmitentity = ?, fstatus = ?, fapprovebill = ?");
        updateFieldMap.put(BgTaskStateEnum.COMPLETED.getNumber(),"fstatus = ?");
    }

    /**
      *@description 获取SQL参数
     * @return java.lang.Object[]
    */
    public Object[] getUpdateStatusParams(){
        // SET values come first, then model, period, data type and version for the four
        // where-placeholders. For example, TEMPSAVE gives 3 + 4 = 7 values. Any other state leaves
        // null, which getUpdateStatusSql turns into an exception.
        Object[] params = null;
        if(stateEnum == BgTaskStateEnum.TEMPSAVE || stateEnum == BgTaskStateEnum.INCOMPLETE){
            params = new Object[]{
                    modifyDate == null ? TimeServiceHelper.now():modifyDate,
                    RequestContext.get().getCurrUserId(),
                    stateEnum.getNumber(),
                    modelId,
                    periodId,
                    dataTypeId,
                    versionId
            };
        }else if(stateEnum == BgTaskStateEnum.UNDERWAY){
            // UNDERWAY gives 5 + 4 = 9 values; modifyDate (or now) lands in fsubmitdate and
            // entityId in fsubmitentity.
            params = new Object[]{
                    modifyDate == null ? TimeServiceHelper.now():modifyDate,
                    RequestContext.get().getCurrUserId(),
                    entityId,
                    stateEnum.getNumber(),
                    approveBillId,
                    modelId,
                    periodId,
                    dataTypeId,
                    versionId
            };
        }else if(stateEnum == BgTaskStateEnum.COMPLETED){
            // COMPLETED only sets fstatus, so 1 + 4 = 5 values.
            params = new Object[]{
                    stateEnum.getNumber(),
                    modelId,
                    periodId,
                    dataTypeId,
                    versionId
            };
        }
        return params;
    }

    /**
      *@description sql
     * @return kd.bos.db.SqlBuilder
    */
    public SqlBuilder getUpdateStatusSql(){
        // Calls getNumber on stateEnum, so stateEnum must be non-null here; the backward branch
        // later switches to the _reverse key.
        String updateKeyStr = updateFieldMap.get(stateEnum.getNumber());
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only the COMPLETED and UNDERWAY branches bind this array, but the null check also stops
        // an unsupported state before any member or approval lookup.
        Object[] updateStatusParams = this.getUpdateStatusParams();
        if(updateStatusParams == null){
            throw new KDBizException(ResManager.loadKDString("更新的状态不能为空。", "UpdateRptProcessStatusRequest_01", "epm-eb-formplugin", new Object[0]));
        }
        Set<Long> entityIdSetByRange = new HashSet<>(16);
        //待审批单据ID集合
        Set<Long> notApproveBillProcessIdSet = new HashSet<>(16);
        // The SET fragment is appended without parameters and the whole array goes with the where
        // clause, so one array covers every ? in the statement, in text order.
        if(this.stateEnum == BgTaskStateEnum.COMPLETED){
            entityIdSetByRange = getEntityIdSetByRange();
            sqlBuilder.append("update t_eb_reportprocess set ");
            sqlBuilder.append(updateKeyStr);
            sqlBuilder.append( " where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ", updateStatusParams);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fentity ", entityIdSetByRange.toArray());
            sqlBuilder.append(" and ");
            // The approval bill id is inlined as text rather than bound, so only rows already tied
            // to that bill are completed.
            sqlBuilder.append(" fapprovebill =");
            sqlBuilder.append(String.valueOf(this.approveBillId));
        }else if(this.stateEnum == BgTaskStateEnum.UNDERWAY){
            // Candidates are entityId and the members in its range under the view. The helper then
            // returns rows of those members and templates as ReportProcess objects.
            entityIdSetByRange = getEntityIdSetByRange();

            //下钻的时候直接提交，直接修改所有下钻
            List<ReportProcess> notApproveBillProcessList = ApproveBillHelper
                    .getNotApproveBillProcessList(modelId, entityViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSetByRange, true);
            notApproveBillProcessIdSet = notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
            
            //非基础视图时，需要同时校验基础视图下的任务
            Long baseViewId = CommonUtils.changeViewId(this.entityViewId);
            // For a view that is not the base view, each member found so far is expanded with its
            // base-view range, and a second lookup in the base view adds its row ids.
            // entityIdSetByRange grows in place, so the fentity filter below widens too. The loop
            // iterates the copy tmp, so the set is never changed while being iterated.
            if (!this.entityViewId.equals(baseViewId)) {
                Set<Long> tmp = new HashSet<>(entityIdSetByRange);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                for (Long memberId : tmp) {
                    entityIdSetByRange.addAll(
                            MemberHelper.getEntityIdSetByView(modelCacheHelper, baseViewId, memberId, RangeEnum.VALUE_50.getValue())
                    );
                }
                notApproveBillProcessList = ApproveBillHelper
                        .getNotApproveBillProcessList(modelId, baseViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSetByRange, true);
                notApproveBillProcessIdSet.addAll(notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet()));
            }

            // No eligible row means nothing to update; the caller gets null rather than an empty
            // builder.
            if(CollectionUtils.isEmpty(notApproveBillProcessIdSet)){
                log.info("getUpdateStatusSql notApproveBillProcessIdSet empty.");
                return null;
            }

            sqlBuilder.append("update t_eb_reportprocess set ");
            sqlBuilder.append(updateKeyStr);
            // Rows with fstatus '5' are left out, besides the '9' filter added at the end.
            sqlBuilder.append( " where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? and fstatus != '5' ", updateStatusParams);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fid ", notApproveBillProcessIdSet.toArray());
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fentity ", entityIdSetByRange.toArray());
        }else{
            //如果是向上填报，不获取下级成员，只修改传入的entityId的填报进度
            if(isForwardUpdate){
                entityIdSetByRange = new HashSet<>(16);
                entityIdSetByRange.add(this.entityId);
                //由于反填不能影响其他已完成节点数据，因此需要走这个方法进行数据校验。直接获取为待审批的行的ID
                notApproveBillProcessIdSet = ApproveBillHelper.getNotApproveBillProcessIdSet(modelId, entityViewId, periodId, dataTypeId, versionId, templateIdSet,
                        entityIdSetByRange, true);
                // Null when entityId has no eligible row for these templates.
                if(CollectionUtils.isEmpty(notApproveBillProcessIdSet)){
                    return null;
                }
                // Only three SET values are bound because this where clause has no model, period,
                // data type or version placeholders. Rows are picked by id alone, and the id
                // lookup was given those keys.
                Object[] params1 = new Object[]{
                        modifyDate == null ? TimeServiceHelper.now():modifyDate,
                        RequestContext.get().getCurrUserId(),
                        stateEnum.getNumber()
                };
                updateKeyStr = updateFieldMap.get(stateEnum.getNumber());
                sqlBuilder.append("update t_eb_reportprocess set ");
                sqlBuilder.append(updateKeyStr, params1);
                sqlBuilder.append(" where ");
                sqlBuilder.appendIn(" fid ", notApproveBillProcessIdSet.toArray());
                //只更新状态为 0 1 7 的行
                sqlBuilder.appendIn(" and fstatus ", new String[]{"0","1","7"});
            }else{
                // Takes the same view and base-view lookup as UNDERWAY. The full rows are kept
                // because each row's modify data and approval bill decide which statement it
                // joins.
                entityIdSetByRange = getEntityIdSetByRange();

                //过滤待审批的填报任务
                List<ReportProcess> notApproveBillProcessList = new ArrayList<>(ApproveBillHelper.getNotApproveBillProcessList(modelId, entityViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSetByRange, true));
                notApproveBillProcessIdSet = notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
                //非基础视图时，需要同时校验基础视图下的任务
                Long baseViewId = CommonUtils.changeViewId(this.entityViewId);
                if (!this.entityViewId.equals(baseViewId)) {
                    Set<Long> tmp = new HashSet<>(entityIdSetByRange);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                    for (Long memberId : tmp) {
                        entityIdSetByRange.addAll(
                                MemberHelper.getEntityIdSetByView(modelCacheHelper, baseViewId, memberId, RangeEnum.VALUE_50.getValue())
                        );
                    }
                    List<ReportProcess> baseViewProcessList = ApproveBillHelper.getNotApproveBillProcessList(modelId, baseViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSetByRange, true);
                    notApproveBillProcessIdSet.addAll(baseViewProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet()));
                    notApproveBillProcessList.addAll(baseViewProcessList);
                }

                if(CollectionUtils.isEmpty(notApproveBillProcessIdSet)){
                    return null;
                }

                entityIdSetByRange.clear();
                entityIdSetByRange.add(entityId);

                //保存有修改时间、修改人的填报任务
                Set<Long> hasModifyDateAndUserProcessIdSet = new HashSet<>(16);
                //保存 没有修改时间、修改人的填报任务
                Set<Long> notModifyDateAndUserProcessIdSet = new HashSet<>(16);
                //保存 审批流ID 在现在审批流中不存在的任务
                Set<Long> approveBillHasNotExitProcessIdSet = new HashSet<>(16);

                // Ids of approval bills for the same model, period, data type and version, fetched
                // with false as the last argument; the loop below checks each row's bill against
                // this set.
                Set<Long> approveBillIdSet=
                        ApproveBillHelper.getApproveBillIdSet(modelId, periodId, dataTypeId, versionId, false);

                // Iterates the rows of the requested view and, for a non-base view, of the base view,
                // the same rows whose ids passed the emptiness check above.
                for (ReportProcess reportProcess : notApproveBillProcessList) {
                    // A row counts as never modified only when its modify date is null and its
                    // modifier is empty; either one present puts it in the first group.
                    // Independently of this split, a row can also enter the clear-bill set.
                    if(reportProcess.getModifyDate() == null
                            && IDUtils.isEmptyLong(reportProcess.getModifier())){
                        notModifyDateAndUserProcessIdSet.add(reportProcess.getId());
                    }else{
                        hasModifyDateAndUserProcessIdSet.add(reportProcess.getId());
                    }
                    //审批流ID已不存在的任务，需要清空其审批流ID
                    Long approveBillId = reportProcess.getApproveBillId();
                    if(IDUtils.isNotEmptyLong(approveBillId) && !approveBillIdSet.contains(approveBillId)){
                        approveBillHasNotExitProcessIdSet.add(reportProcess.getId());
                    }
                }

                // The first statement gives rows with modification history the requested state
                // through the _reverse fragment, which has a single ? for fstatus.
                if(CollectionUtils.isNotEmpty(hasModifyDateAndUserProcessIdSet)){
                    Object[] params1 = new Object[]{
                            stateEnum.getNumber()
                    };
                    updateKeyStr = updateFieldMap.get(stateEnum.getNumber() + "_reverse");
                    SqlBuilder sqlBuilder1 = new SqlBuilder();
                    sqlBuilder1.append("update t_eb_reportprocess set ");
                    sqlBuilder1.append(updateKeyStr, params1);
                    sqlBuilder1.append(" where ");
                    sqlBuilder1.appendIn(" fid ", hasModifyDateAndUserProcessIdSet.toArray());
                    sqlBuilder.appendSqlBuilder(sqlBuilder1);
                }
                if(CollectionUtils.isNotEmpty(notModifyDateAndUserProcessIdSet)){
                    // Rows never modified fall back to UNPREPARED unless the target is INCOMPLETE.
                    // For example, a TEMPSAVE reverse on a row with null modify date and empty
                    // modifier writes UNPREPARED's number, while an INCOMPLETE request writes
                    // INCOMPLETE's.
                    Object[] params1 = new Object[]{
                            this.stateEnum == BgTaskStateEnum.INCOMPLETE ? stateEnum.getNumber() : BgTaskStateEnum.UNPREPARED.getNumber()
                    };

                    updateKeyStr = updateFieldMap.get(stateEnum.getNumber() + "_reverse");
                    SqlBuilder sqlBuilder2 = new SqlBuilder();
                    sqlBuilder2.append("update t_eb_reportprocess set ");
                    sqlBuilder2.append(updateKeyStr, params1);
                    sqlBuilder2.append(" where ");
                    sqlBuilder2.appendIn(" fid ", notModifyDateAndUserProcessIdSet.toArray());
                    // If a statement is already present, it is closed with the '9' filter and a
                    // semicolon before the next one is joined; when this is the first statement
                    // nothing is added.
                    if(!sqlBuilder.isEmpty()){
                        sqlBuilder.append(" and fstatus != '9' ;");
                    }
                    sqlBuilder.appendSqlBuilder(sqlBuilder2);
                }
                // The third statement only resets fapprovebill, and it may touch rows that the
                // statements above already updated.
                if(CollectionUtils.isNotEmpty(approveBillHasNotExitProcessIdSet)){
                    SqlBuilder sqlBuilder2 = new SqlBuilder();
                    sqlBuilder2.append("update t_eb_reportprocess set fapprovebill = 0 where ");
                    sqlBuilder2.appendIn(" fid ", approveBillHasNotExitProcessIdSet.toArray());
                    if(!sqlBuilder.isEmpty()){
                        sqlBuilder.append(" and fstatus != '9' ;");
                    }
                    sqlBuilder.appendSqlBuilder(sqlBuilder2);
                }
            }
        }
        if(!sqlBuilder.isEmpty()){
            // Runs only when something was appended, so the null returns above never reach it.
            // Every statement gets this filter. In the reverse branch earlier statements receive it
            // before their separator, and this line adds it to the last appended statement.
            sqlBuilder.append(" and fstatus != '9' ");
        }
        return sqlBuilder;
    }


    /**
     * Members in the view's range around entityId for RangeEnum.VALUE_50, read through the model
     * cache; the COMPLETED, UNDERWAY and backward paths use it.
     */
    private Set<Long> getEntityIdSetByRange(){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        return MemberHelper.getEntityIdSetByView(modelCacheHelper, this.entityViewId, this.entityId, RangeEnum.VALUE_50.getValue());
    }

    /**
     * Sets approveBillId and leaves isForwardUpdate at its default true.
     */
    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIdSet, Long entityId, Long periodId, Long dataTypeId, Long versionId,  Long approveBillId,BgTaskStateEnum stateEnum) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateIdSet = templateIdSet;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.stateEnum = stateEnum;
        this.approveBillId = approveBillId;
    }

    /**
     * Sets isForwardUpdate and leaves approveBillId null.
     */
    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIdSet, Long entityId, Long periodId, Long dataTypeId, Long versionId,  BgTaskStateEnum stateEnum,boolean isForwardUpdate) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateIdSet = templateIdSet;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.stateEnum = stateEnum;
        this.isForwardUpdate = isForwardUpdate;
    }



}
