/*
 * Shows the approval history of one approval bill in a tree entry grid, built either from local
 * approval records or from the workflow engine's approval record groups. loadListRecords clears
 * the grid and calls getApproveOpinions, which picks the source through
 * ApproveUtils.notInWorkFlowWithoutType and sorts the result by record time. batchLoadRecords then
 * writes one row per opinion and stores the whole opinion as JSON in "detailinfo". Expanding a
 * group row calls queryTreeNodeChildren, which reads that JSON back and inserts the sub-bill rows
 * of a central node or the members of a countersign group below it. A hyperlink click reads the
 * same JSON to choose which bills to open in a central approval list on the parent view, and then
 * closes this form. processId and approveBillId are read lazily from the custom form parameters
 * and cached in fields, so every later lookup reuses the first values.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveOpinion;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveOpTypeEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * Implements TreeNodeQueryListener so that expanding a row marked "isgroupnode" loads its children
 * on demand instead of building the whole tree up front.
 */
public class ApproveOpinionListPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {

    /**
     * Prefix added to a group decision type in getOpType for collapsed group rows, e.g. "c_" +
     * "approve" gives "c_approve"; the bare type is used when the prefixed key does not map to
     * exactly one enum value.
     */
    private static final String GROUP_NODE_PRE = "c_";

    /**
     * Prefix used the same way by getOpType for the member rows of an expanded countersign group,
     * e.g. "h_wait".
     */
    private static final String JOIN_AUDIT_PRE = "h_";

    /**
     * Filled on the first getProcessId call from the "processId" custom parameter and reused
     * afterwards; a value of 0 makes getApproveOpinions return an empty list.
     */
    private Long processId;

    /**
     * Filled on the first getApproveBillId call, either from the "approveBillId" parameter or,
     * when that converts to 0, from the main bill mapped to the process; 0 if neither yields one.
     */
    private Long approveBillId;

    /**
     * Key of the tree entry grid that every load, insert and row read in this plugin targets.
     */
    private static final String ENTITY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("vector_list");
        this.addItemClickListeners("toolbarap");
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getControl(ENTITY);
        entryGrid.addCellClickListener(this);
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the grid once when the form's data is first created; later reloads come from the
        // refresh button or a "vector_list" click.
        loadListRecords();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // getCurrentView falls back to "vector_list" when nothing is cached under "curView", so
        // refresh works unless another view key has been cached.
        if (!"vector_list".equals(this.getCurrentView())) {
            return;
        }

        // Only "btn_refresh" is handled; every other toolbar key falls through without effect.
        switch (itemKey) {
            case "btn_refresh":
                loadListRecords();
                break;
        }
    }

    private void loadListRecords() {
        // Clearing the grid before checking for data means a refresh replaces the old rows rather
        // than appending to them, and an empty result leaves the grid empty.
        List<ApproveOpinion> opinions = getApproveOpinions();
        this.getModel().deleteEntryData(ENTITY);
        if (isEmpty(opinions)) {
            return;
        }
        // The returned row indexes line up with the list positions, so rows[i] receives
        // opinions.get(i) in batchLoadRecords.
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTITY, opinions.size());
        boolean existNode = batchLoadRecords(opinions, rows);
        // The node column is hidden when no opinion carries a node name; the local branch never
        // sets one, so local histories always hide it.
        if (!existNode) {
            this.getView().setVisible(false, "auditnode");
        }
    }

    private List<ApproveOpinion> getApproveOpinions() {
        Long processId = getProcessId();
        // A missing or non-numeric "processId" parameter ends up as 0 here, which yields an empty
        // history and therefore an empty grid.
        if (processId == 0) {
            return new ArrayList<>(16);
        }

        Long approveBill = getApproveBillId();

        boolean notInWorkFlow = ApproveUtils.getInstance().notInWorkFlowWithoutType(approveBill);
        List<ApproveOpinion> opinions;
        // Both branches feed the same stream below: opinions without a record time are dropped,
        // and the rest are sorted ascending by record time, so the grid reads oldest first.
        if (notInWorkFlow) {
            // 如果不在工作流，那么获取的就是本地审批流状态
            opinions = getLocalApproveOpinions(approveBill, processId);
        } else {
            // 如果是工作流，取工作流状态
            opinions = getWfApproveOpinions(approveBill, processId);
        }
        //按照时间排序
        return opinions.stream().filter(e -> e.getRecordTime() != null)
                .sorted(Comparator.comparing(ApproveOpinion::getRecordTime)).collect(Collectors.toList());
    }

    private boolean batchLoadRecords(List<ApproveOpinion> opinions, int[] rows) {
        // Writes opinion i into row rows[i]; rows must hold at least opinions.size() entries.
        // Returns whether any row received a node name. It is used both for the top-level load and
        // for child rows inserted on expansion.
        boolean existNode = false;
        if (opinions == null || rows == null || opinions.size() == 0 || rows.length == 0) {
            return false;
        }
        for (int i = 0; i < opinions.size(); i++) {
            ApproveOpinion opinion = opinions.get(i);
            DynamicObject row = this.getModel().getEntryRowEntity(ENTITY, rows[i]);
            String userName = opinion.getUserName();
            String _nodeName = opinion.getNodeName();
            if (StringUtils.isNotEmpty(_nodeName)) {
                row.set("auditnode", _nodeName);
                existNode = true;
            }
            row.set("auditor", userName);
            ApproveOpTypeEnum opType = opinion.getOpType();
            row.set("auditresult", opType != null ? opType.getName() : "");
            // SUBMIT rows show the submit description in the opinion column, and all other rows
            // show the approver's opinion; the "submitdesc" column is filled from approveDesc.
            row.set("auditopinion", ApproveOpTypeEnum.SUBMIT == opType ? opinion.getSubmitDesc() :
                    opinion.getApproveOpinion());
            // WAIT rows keep the time cell blank; for collapsed group rows the record time may be
            // the current time substituted for a missing formatTime, and there it only affects the
            // sort order.
            if (ApproveOpTypeEnum.WAIT != opType) {
                row.set("audittime", opinion.getRecordTime());
            }
            row.set("submitdesc", opinion.getApproveDesc());
            row.set("rejectopinion", opinion.getRejectOpinion());
            if (opinion.isShowAdjust()) {
                // Adjusted rows get a check mark character in the "isadjust" column rather than a
                // boolean.
                row.set("isadjust", "\u2714");
            }
            // queryTreeNodeChildren and hyperLinkClick rebuild the opinion from this JSON, so
            // expandType, nodeId, group, centralOrgId and mainNodeId must survive the round trip.
            row.set("detailinfo", SerializationUtils.toJsonString(opinion));
            row.set("reportname", opinion.getTempName());
            if (opinion.isCanExpand()) {
                // Marks the row as expandable in the tree; only the collapsed central and
                // countersign rows built in getWfApproveOpinions set canExpand.
                row.set("isgroupnode", true);
            }
        }
        this.getView().updateView(ENTITY);
        return existNode;
    }

    private List<ApproveOpinion> getLocalApproveOpinions(Long approveBill, Long processId) {
        // Builds the history from local approval records. Submit-description and
        // approve-description records with the same user and time merge into one SUBMIT opinion,
        // reject records get the matching reject opinion, and all other records become APPROVE. If
        // the bill status is "B", a trailing SUBMIT opinion is added for the bill creator.
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Set<Long> processIds = Sets.newHashSet(processId);

        // queryOne may return null; the defaults below are then kept and the trailing submit row
        // is not added, because that block also checks bill.
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
                "id, approveinfo, createrid.id as creater, createrid.name as creatername, createdate, " +
                        "billstatus", new QFilter[]{new QFilter("id", "=", approveBill)});
        String submitDesc = "";
        String submitUserName = "";
        String submitOrg = "";
        Date createTime = null;
        long submitUser = 0;
        if (bill != null) {
            submitDesc = bill.getString("approveinfo");
            submitUserName = bill.getString("creatername");
            submitUser = bill.getLong("creater");
            // The creator's main job is appended after "|" to form the displayed name, the same
            // "name|job" format used for each local record.
            submitOrg = UserServiceHelper.getUserMainJob(submitUser);
            createTime = bill.getDate("createdate");
        }

        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(processIds);
        // The process-level approve description only goes into the synthetic submit row added at
        // the end.
        String approveDesc = approveDescMap.getOrDefault(processId, "");

        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions =
                ApproveUtils.getInstance().getApproveRejectOpinions(processIds, Sets.newHashSet(approveBill), false);
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));
        //获取本地审批流程记录
        List<LocalApproveRecord> localApproveRecords = ApproveUtils.getInstance().getLocalApproveRecords(processIds);
        for (LocalApproveRecord localApproveRecord : localApproveRecords) {
            ApproveOpinion opinion = new ApproveOpinion();
            opinion.setRecordTime(localApproveRecord.getApproveTime());
            opinion.setUserId(localApproveRecord.getApproveUser());
            opinion.setUserName(localApproveRecord.getUserName() + "|" + localApproveRecord.getMainJob());
            opinion.setApproveOpinion(localApproveRecord.getOpinion());
            LocalRecordTypeEnum type = localApproveRecord.getType();
            // getFilterOpinion looks for an earlier opinion with the same user id and an exactly
            // equal record time. Example: user 5 writes a submit desc at 10:00:00.000 and an
            // approve desc at the same instant, which gives one row carrying both texts. If the
            // times are 1 ms apart, two rows appear.
            if (LocalRecordTypeEnum.SUBMIT_DESC == type ||
                    LocalRecordTypeEnum.APPROVE_DESC == type) {
                opinion.setOpType(ApproveOpTypeEnum.SUBMIT);
                ApproveOpinion _opinion = getFilterOpinion(opinion, opinions);
                if (_opinion != null) {
                    if (LocalRecordTypeEnum.SUBMIT_DESC == type) {
                        _opinion.setSubmitDesc(localApproveRecord.getOpinion());
                    } else {
                        _opinion.setApproveDesc(localApproveRecord.getOpinion());
                    }
                } else {
                    if (LocalRecordTypeEnum.SUBMIT_DESC == type) {
                        opinion.setSubmitDesc(localApproveRecord.getOpinion());
                    } else {
                        opinion.setApproveDesc(localApproveRecord.getOpinion());
                    }
                    opinions.add(opinion);
                }
                continue;
            }
            // Every record type other than the two description types starts as APPROVE, and REJECT
            // overrides it.
            opinion.setOpType(ApproveOpTypeEnum.APPROVE);
            if (LocalRecordTypeEnum.REJECT == type) {
                opinion.setOpType(ApproveOpTypeEnum.REJECT);
                // The reject text is the one from the same user and node presence whose time is
                // nearest the record time and at most 1000 ms away (see getSuitRejectOpinion).
                opinion.setRejectOpinion(getSuitRejectOpinion(opinion, rejectOpinions));
            }
            opinions.add(opinion);
        }
        // "B" is the status that getOpTypeByBillStatus maps to SUBMIT, so a bill in that status
        // gets a row for its own submission, dated at the bill's creation date.
        if (bill != null && "B".equals(bill.getString("billstatus"))) {
            ApproveOpinion approveOpinion = new ApproveOpinion();
            approveOpinion.setRecordTime(createTime);
            approveOpinion.setUserId(submitUser);
            approveOpinion.setUserName(submitUserName + "|" + submitOrg);
            approveOpinion.setOpType(ApproveOpTypeEnum.SUBMIT);
            approveOpinion.setSubmitDesc(submitDesc);
            approveOpinion.setApproveDesc(approveDesc);
            opinions.add(approveOpinion);
        }
        return opinions;
    }

    private List<ApproveOpinion> getWfApproveOpinions(Long approveBill, Long processId) {
        // Walks every approval record group of the bill. Central-node groups and countersign
        // ("huiqian") groups collapse into one expandable row built from their latest child. Other
        // "wait" groups are skipped, and each remaining group yields one row per child, typed by
        // the group's decision.
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Set<Long> processIds = Sets.newHashSet(processId);
        //获取驳回该单据节点的驳回意见
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions =
                ApproveUtils.getInstance().getApproveRejectOpinions(processIds, Sets.newHashSet(approveBill), true);
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));

        // Maps submit time to approve info for records of type "1" tied to this process and bill;
        // if two records share a submit time, the one loaded later overwrites the earlier.
        Map<Date, String> approveInfos = new HashMap<>(16);
        QFilter qFilter = new QFilter("relateid", "=", processId);
        qFilter.and("otherrelateid", "=", approveBill);
        qFilter.and("type", "=", "1");
        Map<Object, DynamicObject> approveInfoRecords = BusinessDataServiceHelper.loadFromCache("eb_approveinforecord",
                "submittime,approveinfo", new QFilter[]{qFilter});
        for (DynamicObject approveInfoRecord : approveInfoRecords.values()) {
            approveInfos.put(approveInfoRecord.getDate("submittime"), approveInfoRecord.getString("approveinfo"));
        }
        // Sub-bills are grouped by node id so that isCentralNode and getNodeRefBills can look them
        // up by the last "_" segment of an activity id.
        List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
        Map<String, List<ApproveBillInfo>> billInfos = new HashMap<>(16);
        for (ApproveBillInfo approveBillInfo : subApproveBillList) {
            List<ApproveBillInfo> approveBillInfos = billInfos.computeIfAbsent(approveBillInfo.getNodeId(),
                    k -> new ArrayList<>(16));
            approveBillInfos.add(approveBillInfo);
        }
        Set<String> tempNames = ApproveUtils.getInstance().getTempNameNumberByProcessIds(Sets.newHashSet(processId),
                true);
        String tempName = "";
        // Uses the first element of the set, so with several templates the name shown depends on
        // the set's iteration order; with none it stays "".
        if (tempNames.size() != 0) {
            tempName = tempNames.iterator().next();
        }

        // Taken once so that every group lacking a formatTime gets the same fallback timestamp in
        // this pass.
        long curTime = System.currentTimeMillis();
        //获取所有审批流节点
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(approveBill));
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            //集权、会签情况要单独处理
            if (isCentralNode(billInfos, approvalRecordGroup)) {
                //集权处理
                if (children == null || children.size() == 0) {
                    continue;
                }
                // The row shows only the child with the latest formatTime; the individual sub-bill
                // rows are loaded later by getChildApproveBillStatus when the row is expanded.
                IApprovalRecordItem child = getLatestChildNode(children);
                if (child == null) {
                    continue;
                }
                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                approveOpinion.setTempName(tempName);
                Long formatTime = child.getFormatTime();
                if (formatTime == null) {
                    formatTime = curTime;
                }
                approveOpinion.setRecordTime(new Date(formatTime));
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime()));
                approveOpinion.setCanExpand(true);
                approveOpinion.setExpandType("centralNode");
                // The decision type of the whole group is looked up with the "c_" prefix first; a
                // null result shows as an empty result cell.
                approveOpinion.setOpType(getOpType(groupDecisionType, GROUP_NODE_PRE));
                opinions.add(approveOpinion);
                continue;
            }
            // The cast to the engine's ApprovalRecordGroup is needed to read the group type;
            // another IApprovalRecordGroup implementation would throw ClassCastException here.
            if ("huiqian".equals(((ApprovalRecordGroup)approvalRecordGroup).getGroupType())) {
                if (children == null || children.size() == 0) {
                    continue;
                }
                IApprovalRecordItem child = getLatestChildNode(children);
                if (child == null) {
                    continue;
                }
                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                approveOpinion.setTempName(tempName);
                Long formatTime = child.getFormatTime();
                if (formatTime == null) {
                    formatTime = curTime;
                }
                approveOpinion.setRecordTime(new Date(formatTime));
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime()));
                approveOpinion.setCanExpand(true);
                approveOpinion.setExpandType("huiqian");
                approveOpinion.setOpType(getOpType(groupDecisionType, GROUP_NODE_PRE));
                // The group key is kept so that getJoinAuditDetailOpinions can find this same
                // group again when the row is expanded.
                approveOpinion.setGroup(approvalRecordGroup.getGroup());
                opinions.add(approveOpinion);
                continue;
            }
            // Ordinary groups that are still waiting produce no row; only collapsed group rows can
            // show a WAIT state.
            if ("wait".equals(groupDecisionType)) {
                continue;
            }
            for (IApprovalRecordItem child : children) {
                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                // Unlike the group branches above, this branch has no current-time fallback;
                // formatTime is unboxed directly.
                approveOpinion.setRecordTime(new Date(child.getFormatTime()));
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime()));
                approveOpinion.setUserId(child.getUserId());
                approveOpinion.setUserName(((ApprovalRecordItem)child).getUserNameFormat());
                approveOpinion.setOpType(ApproveOpTypeEnum.APPROVE);
                approveOpinion.setTempName(tempName);

                // For a submit group, the child message is the submit description, and the approve
                // description is the approve-info record whose submit time lies within 5 s of this
                // step.
                if ("submit".equals(groupDecisionType)) {
                    approveOpinion.setOpType(ApproveOpTypeEnum.SUBMIT);
                    String _approveDesc = getSuitApproveDesc(approveOpinion, approveInfos);
                    approveOpinion.setApproveDesc(_approveDesc);
                    approveOpinion.setSubmitDesc(child.getMessage());
                } else {
                    approveOpinion.setApproveOpinion(child.getMessage());
                    if ("reject".equals(groupDecisionType)) {
                        approveOpinion.setOpType(ApproveOpTypeEnum.REJECT);
                        // Only non-report reject records from the same user within 1 s of this
                        // step are used; "approve" steps instead look for the report-time
                        // rejection below.
                        approveOpinion.setRejectOpinion(getSuitRejectOpinion(approveOpinion, rejectOpinions));
                    } else if ("approve".equals(groupDecisionType)) {
                        //填报审批时的驳回意见
                        String rejectOpinion = getSuitRejectOpinionOnReport(approveOpinion, rejectOpinions);
                        if (StringUtils.isNotEmpty(rejectOpinion)) {
                            approveOpinion.setRejectOpinion(rejectOpinion);
                        }
                    }
                }
                opinions.add(approveOpinion);
            }
        }
        return opinions;
    }

    private IApprovalRecordItem getLatestChildNode(List<IApprovalRecordItem> children) {
        // Returns the child with the greatest formatTime, treating null as the current time; on
        // equal times the earlier child wins. Example: times 100, 300 and null return the null
        // one, because "now" exceeds 300. The result is null only for an empty list.
        IApprovalRecordItem item = null;
        long time = 0L;
        long curTime = System.currentTimeMillis();
        for (IApprovalRecordItem child : children) {
            Long formatTime = child.getFormatTime();
            if (formatTime == null) {
                formatTime = curTime;
            }
            // time starts at 0, so the first child is always taken whatever its time.
            if (time != 0 && time >= formatTime) {
                continue;
            }
            time = formatTime;
            item = child;
        }
        return item;
    }

    private ApproveOpTypeEnum getOpType(String groupDecisionType, String preKey) {
        // Example: group type "approve" with the "c_" prefix looks up "c_approve"; if that key
        // does not match exactly one enum value, "approve" is tried; if that also does not match
        // exactly one, the result is null.
        List<ApproveOpTypeEnum> approveTypesByOpType = ApproveOpTypeEnum.getApproveTypesByOpType(preKey + groupDecisionType);
        if (approveTypesByOpType.size() != 1) {
            approveTypesByOpType = ApproveOpTypeEnum.getApproveTypesByOpType(groupDecisionType);
        }
        if (approveTypesByOpType.size() == 1) {
            return approveTypesByOpType.get(0);
        }
        return null;
    }

    private ApproveOpTypeEnum getOpTypeByBillStatus(String billStatus) {
        // Maps sub-bill statuses: "C" to INCOMPLETE, "B" to SUBMIT, "E" to COMPLETE, and anything
        // else to null. A null status would throw NullPointerException, because Java's switch on a
        // String dereferences it.
        ApproveOpTypeEnum type = null;
        switch (billStatus) {
            case "C":
                type = ApproveOpTypeEnum.INCOMPLETE;
                break;
            case "B":
                type = ApproveOpTypeEnum.SUBMIT;
                break;
            case "E":
                type = ApproveOpTypeEnum.COMPLETE;
                break;
            default:
                break;
        }
        return type;
    }

    private boolean isCentralNode(Map<String, List<ApproveBillInfo>> billInfos,
                                  IApprovalRecordGroup approvalRecordGroup) {
        // A group with no children is never central. Otherwise each child's activity id is reduced
        // to its last "_" segment, e.g. "act_node3" becomes "node3", and the group is central when
        // any sub-bill is filed under such a node id.
        List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
        if (children == null || children.size() == 0) {
            return false;
        }
        Set<String> activities = new HashSet<>(16);
        children.forEach(e -> {
            String activityId = e.getActivityId();
            if (StringUtils.isNotEmpty(activityId)) {
                String[] split = activityId.split("_");
                activities.add(split[split.length - 1]);
            }
        });
        List<ApproveBillInfo> refBills = getNodeRefBills(billInfos, activities);
        return refBills.size() != 0;
    }

    private List<ApproveBillInfo> getNodeRefBills(Map<String, List<ApproveBillInfo>> billInfos, Set<String> activities) {
        // Concatenates the sub-bill lists for every activity key found in billInfos; unknown keys
        // are ignored, and null or empty inputs give an empty list.
        List<ApproveBillInfo> refBills = new ArrayList<>(16);
        if (billInfos == null || billInfos.size() == 0 || activities == null || activities.size() == 0) {
            return refBills;
        }
        for (String activity : activities) {
            List<ApproveBillInfo> approveBillInfos = billInfos.get(activity);
            if (approveBillInfos != null) {
                refBills.addAll(approveBillInfos);
            }
        }
        return refBills;
    }

    private void relateAdjustStatus(List<ApproveOpinion> opinions, Long approveBill) {}

    /**
     * 获取该单据的申报描述
     *
     * @param approveOpinion
     * @param approveInfos
     * @return
     */
    private String getSuitApproveDesc(ApproveOpinion approveOpinion, Map<Date, String> approveInfos) {
        // Returns the first approve-info entry whose submit time lies within 5000 ms of the step,
        // e.g. a step at 10:00:03 matches info submitted at 10:00:00 (3000 ms). HashMap order
        // decides between several matches, and "" is returned when nothing matches or the step has
        // no time.
        Date recordTime = approveOpinion.getRecordTime();
        if (recordTime == null) {
            return "";
        }
        //申报时间与审批时间相差5s，那么任务他们关联
        for (Map.Entry<Date, String> approveInfo : approveInfos.entrySet()) {
            Date subTime = approveInfo.getKey();
            long abs = Math.abs(recordTime.getTime() - subTime.getTime());
            if (abs <= 5000) {
                return approveInfo.getValue();
            }
        }
        return "";
    }

    private ApproveOpinion getFilterOpinion(ApproveOpinion opinion, List<ApproveOpinion> opinions) {
        // Matches on an equal user id and an exactly equal record time against any opinion already
        // collected, whatever its op type; the first match is returned and updated in place by the
        // caller.
        if (opinions.size() == 0) {
            return null;
        }
        for (ApproveOpinion approveOpinion : opinions) {
            if (approveOpinion.getUserId().equals(opinion.getUserId())
                    && approveOpinion.getRecordTime().equals(opinion.getRecordTime())) {
                return approveOpinion;
            }
        }
        return null;
    }

    private String getSuitRejectOpinionOnReport(ApproveOpinion approveOpinion,
                                                List<RejectOpinionRecord> rejectOpinions) {
        Date recordTime = approveOpinion.getRecordTime();
        // Example: enter time 09:00 and record time 10:00, with rejections at 08:30, 09:30, 09:45
        // and 10:05. The 08:30 one is before entry and the 10:05 one is after the step, so 09:45
        // is returned.
        if (recordTime == null) {
            return "";
        }
        //填报审批时该步骤进入的时间
        Date lastApproveTime = approveOpinion.getEnterTime();
        RejectOpinionRecord filterRejectOpinion = null;
        for (RejectOpinionRecord rejectOpinion : rejectOpinions) {
            if (!rejectOpinion.isRejectOnReport()) {
                continue;
            }
            Date time = rejectOpinion.getTime();
            if (time == null) {
                continue;
            }
            Long userId = rejectOpinion.getUserId();
            if (!approveOpinion.getUserId().equals(userId)) {
                continue;
            }
            //实体节点与审批时不一样，那么不关联
            String nodeId = rejectOpinion.getNodeId();
            String _nodeId = approveOpinion.getNodeId();
            if (StringUtils.isEmpty(nodeId) && StringUtils.isNotEmpty(_nodeId) ||
                    StringUtils.isNotEmpty(nodeId) && StringUtils.isEmpty(_nodeId)) {
                continue;
            }
            //如果该驳回时间比审批时间还晚，不关联
            if (recordTime.before(time)) {
                continue;
            }
            //获取当前的驳回意见，取驳回时间最晚的那个
            if (lastApproveTime == null) {
                // Without an enter time there is no lower bound, so the latest rejection before
                // the step is taken.
                if (filterRejectOpinion == null) {
                    filterRejectOpinion = rejectOpinion;
                } else {
                    Date _time = filterRejectOpinion.getTime();
                    if (_time.before(time)) {
                        filterRejectOpinion = rejectOpinion;
                    }
                }
                continue;
            }
            //如果驳回时间早于该步骤进入的时间，不关联
            if (lastApproveTime.after(time)) {
                continue;
            }
            if (filterRejectOpinion == null) {
                filterRejectOpinion = rejectOpinion;
                continue;
            }
            Date _time = filterRejectOpinion.getTime();
            if (_time.before(time)) {
                filterRejectOpinion = rejectOpinion;
            }
        }
        if (filterRejectOpinion != null) {
            return filterRejectOpinion.getOpinion();
        }
        return "";
    }

    /**
     * 根据审批记录的驳回时间，在驳回记录里面找与审批时间相差1s的驳回记录
     * -- 存在的问题，如果是多人审批，驳回的可能只是其中一个用户，没法保证绝对正确
     *
     * @param record
     * @param rejectOpinions
     * @return 驳回意见
     */
    private String getSuitRejectOpinion(ApproveOpinion record, List<RejectOpinionRecord> rejectOpinions) {
        // Picks the non-report reject record by the same user, with matching node-id presence,
        // whose time is nearest the step's record time, and accepts it only if the gap is at most
        // 1000 ms. Example: a step at 10:00:00.000 with rejects at 09:59:59.400 (600 ms) and
        // 10:00:02 (2000 ms) returns the first.
        if (rejectOpinions.size() == 0) {
            return "";
        }
        Long minAbs = null;
        RejectOpinionRecord minRejectOpinion = null;
        for (RejectOpinionRecord rejectOpinion : rejectOpinions) {
            // 过滤填报时的驳回记录
            if (rejectOpinion.isRejectOnReport()) {
                continue;
            }
            Date time = rejectOpinion.getTime();
            if (time == null) {
                continue;
            }
            //先比较userId是否相等
            Long userId = rejectOpinion.getUserId();
            if (!record.getUserId().equals(userId)) {
                continue;
            }
            //比较node
            String nodeId = rejectOpinion.getNodeId();
            String _nodeId = record.getNodeId();
            if (StringUtils.isEmpty(nodeId) && StringUtils.isNotEmpty(_nodeId) ||
                    StringUtils.isNotEmpty(nodeId) && StringUtils.isEmpty(_nodeId)) {
                continue;
            }
            Date recordTime = record.getRecordTime();
            long abs = Math.abs(time.getTime() - recordTime.getTime());
            if (minAbs == null) {
                minAbs = abs;
            } else {
                minAbs = Math.min(minAbs, abs);
            }
            // minAbs is a Long compared with a long, so it is unboxed and compared by value; on a
            // tie, the later record in the list replaces the earlier one.
            if (minAbs == abs) {
                minRejectOpinion = rejectOpinion;
            }
        }
        if (minAbs != null && minAbs <= 1000 && minRejectOpinion != null) {
            return minRejectOpinion.getOpinion();
        }
        return "";
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // The row key of the expanded row is also the insertion point, so child rows land directly
        // below their group row.
        int row = treeNodeEvent.getRowKey();
        DynamicObject selectRow = this.getModel().getEntryRowEntity(ENTITY, row);
        String detailInfo = selectRow.getString("detailinfo");
        ApproveOpinion opinion = null;
        if (StringUtils.isNotEmpty(detailInfo)) {
            opinion = SerializationUtils.fromJsonString(detailInfo, ApproveOpinion.class);
        }
        if (opinion == null) {
            return;
        }
        // Rows without an expand type are leaf rows; only "centralNode" and "huiqian" load
        // children, and any other value leaves children null so nothing is inserted.
        String expandType = opinion.getExpandType();
        if (expandType == null) {
            return;
        }
        List<ApproveOpinion> children = null;
        switch (expandType) {
            case "centralNode":
                //加载子集
                children = getChildApproveBillStatus(opinion);
                break;
            case "huiqian":
                //加载会签明细
                children = getJoinAuditDetailOpinions(opinion);
                break;
        }
        if (children == null) {
            return;
        }
        // The insertion and row filling are bracketed by beginInit and endInit on the model;
        // batchLoadRecords refreshes the grid itself with updateView.
        this.getModel().beginInit();
        int[] rows = this.getModel().batchInsertEntryRow(ENTITY, row, children.size());

        batchLoadRecords(children, rows);

        this.getModel().endInit();
    }

    /**
     * 根据审批步骤记录获取集权流程
     * @param opinion
     * @return
     */
    private List<ApproveOpinion> getChildApproveBillStatus(ApproveOpinion opinion) {
        // Builds one child row per sub-bill attached to the expanded central node and kept by the
        // template filter. The row comes from the sub-bill's last workflow approval if there is
        // one, otherwise from its creator and creation time. The name is prefixed with the central
        // org's member name, the template is shown as "template【member】", and the state comes from
        // the sub-bill status.
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Set<String> tempNames = ApproveUtils.getInstance().getTempNameNumberByProcessIds(Sets.newHashSet(getProcessId()),
                true);
        String tempName = "";
        if (tempNames.size() != 0) {
            tempName = tempNames.iterator().next();
        }
        Long approveBillId = getApproveBillId();
        //获取审批步骤过程中集权节点的子单据
        String nodeId = opinion.getNodeId();
        List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBillId,
                false);
        Map<String, List<ApproveBillInfo>> billInfos = new HashMap<>(16);
        for (ApproveBillInfo approveBillInfo : subApproveBillList) {
            List<ApproveBillInfo> approveBillInfos = billInfos.computeIfAbsent(approveBillInfo.getNodeId(),
                    k -> new ArrayList<>(16));
            approveBillInfos.add(approveBillInfo);
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
                "id, approveinfo, createrid.id as creater, createrid.name as creatername, modelid",
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        String submitUserName = "";
        String submitOrg = "";
        long submitUser = 0L;
        long modelId = 0;
        if (bill != null) {
            submitUserName = bill.getString("creatername");
            submitUser = bill.getLong("creater");
            submitOrg = UserServiceHelper.getUserMainJob(submitUser);
            modelId = bill.getLong("modelid");
        }
        // The model id comes from the main bill and stays 0 if the bill is not found; the entity
        // dimension is used to turn each sub-bill's central org id into a member name.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // An opinion without a node id yields no children; this check comes after the model cache
        // lookup.
        if (StringUtils.isEmpty(nodeId)) {
            return opinions;
        }
        // Uses the same last "_" segment reduction as isCentralNode, so expansion finds exactly
        // the sub-bills that made the group central.
        String[] split = nodeId.split("_");
        //找出集权节点关联单据
        List<ApproveBillInfo> nodeRefBills = getNodeRefBills(billInfos,
                Sets.newHashSet(split[split.length - 1]));
        //按流程关联的模板过滤单据
        Map<Long, Long> processRefTemplateInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(Sets.newHashSet(getProcessId()));
        // Falls back to template id 0 when the process has no template mapping.
        Long tempId = processRefTemplateInfo.getOrDefault(getProcessId(), 0L);
        List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(nodeRefBills, tempId);
        Map<Long, String> childNodes = getRefNodeInfo(filterBills);
        for (ApproveBillInfo nodeRefBill : filterBills) {
            boolean isAudit = true;
            // A null result means the sub-bill is not in workflow; a blank opinion is then
            // created, and the creator fallback below fills it.
            ApproveOpinion _opinion = getLastAuditNodeOpinion(nodeRefBill);
            if (_opinion == null) {
                _opinion = new ApproveOpinion();
                isAudit = false;
            }
            String memberName = "";
            Long centralOrgId = nodeRefBill.getCentralOrgId();
            Member member = dimension.getMember(centralOrgId);
            if (member != null) {
                memberName = member.getName();
            }
            // Only a workflow opinion that found an approver gets the "member-approver" name; the
            // fallback below uses the main bill creator's name and job, but the sub-bill's own
            // creator id and time.
            if (isAudit && _opinion.getUserId() != null) {
                _opinion.setUserName(memberName + "-" + _opinion.getUserName());
            }
            if (_opinion.getUserId() == null) {
                _opinion.setRecordTime(nodeRefBill.getCreateTime());
                _opinion.setUserId(nodeRefBill.getCreatorId());
                _opinion.setUserName(submitUserName + "|" + submitOrg);
            }
            _opinion.setNodeName(childNodes.getOrDefault(nodeRefBill.getBillId(), ""));
            // Example: template "T01" and member "East" give "T01【East】"; a missing member gives
            // "T01【】".
            _opinion.setTempName(String.format("%s【%s】", tempName, memberName));
            // Stored so that hyperLinkClick can later find this sub-bill by its main node id and
            // central org.
            _opinion.setOpType(this.getOpTypeByBillStatus(nodeRefBill.getBillStatus()));
            _opinion.setCentralOrgId(centralOrgId);
            _opinion.setMainNodeId(nodeRefBill.getNodeId());
            opinions.add(_opinion);
        }
        return opinions;
    }

    private Map<Long, String> getRefNodeInfo(List<ApproveBillInfo> nodeRefBills) {
        // Gives each bill the activity name of the last item in its last approval record group, in
        // the order WorkFlowUtil returns them; bills with no groups or an empty last group get no
        // entry. This makes one workflow query per bill.
        Map<Long, String> nodeInfos = new HashMap<>(16);
        if (nodeRefBills == null) {
            return nodeInfos;
        }
        for (ApproveBillInfo nodeRefBill : nodeRefBills) {
            Long billId = nodeRefBill.getBillId();
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));
            if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                continue;
            }
            IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null || children.size() == 0) {
                continue;
            }
            IApprovalRecordItem iApprovalRecordItem = children.get(children.size() - 1);
            String activityName = iApprovalRecordItem.getActivityName();
            nodeInfos.put(billId, activityName);
        }
        return nodeInfos;
    }

    /**
     * 集权节点获取最后审批意见
     *
     * @param nodeRefBill
     * @return
     */
    private ApproveOpinion getLastAuditNodeOpinion(ApproveBillInfo nodeRefBill) {
        // Returns null for a bill not in workflow; otherwise it always returns an opinion, which
        // may have no user when no usable step is found.
        Long billId = nodeRefBill.getBillId();
        boolean notInWorkFlow = ApproveUtils.getInstance().notInWorkFlowWithoutType(billId);
        if (notInWorkFlow) {
            return null;
        }
        Long processId = this.getProcessId();
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions =
                ApproveUtils.getInstance().getApproveRejectOpinions(Sets.newHashSet(processId),
                        Sets.newHashSet(billId), true);
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));
        ApproveOpinion opinion = new ApproveOpinion();
        //只考虑审批与驳回的情况
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));
        // Walks the groups from the newest, stopping at the first submit group, so only decisions
        // made since the last submission count. Once a group has set a user or time, older groups
        // are skipped.
        for (int i = allApprovalRecord.size() - 1; i >= 0; i--) {
            IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(i);
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            if ("submit".equals(groupDecisionType)) {
                break;
            }
            if (opinion.getUserId() != null || opinion.getRecordTime() != null) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null) {
                continue;
            }
            List<String> userNames = new ArrayList<>(16);
            for (IApprovalRecordItem child : children) {
                Date recordTime = opinion.getRecordTime();
                Long formatTime = child.getFormatTime();
                // Keeps the child with the latest non-null formatTime; children without a time
                // never set the time, user or opinion, but their names are still collected.
                if ((recordTime == null && formatTime != null) || (recordTime != null && formatTime != null
                        && formatTime > recordTime.getTime())) {
                    opinion.setRecordTime(new Date(formatTime));
                    opinion.setUserId(child.getUserId());
                    if ("approve".equals(groupDecisionType) || "reject".equals(groupDecisionType)) {
                        opinion.setApproveOpinion(child.getMessage());
                        if ("reject".equals(groupDecisionType)) {
                            opinion.setRejectOpinion(getSuitRejectOpinion(opinion, rejectOpinions));
                        } else {
                            String rejectOpinion = getSuitRejectOpinionOnReport(opinion, rejectOpinions);
                            if (StringUtils.isNotEmpty(rejectOpinion)) {
                                opinion.setRejectOpinion(rejectOpinion);
                            }
                        }
                    }
                }
                userNames.add(((ApprovalRecordItem)child).getUserNameFormat());
            }
            // All approvers of the group are joined with "、"; if every child lacked a time, the
            // next older group is also processed and its names replace these.
            opinion.setUserName(String.join("、", userNames));
        }
        return opinion;
    }

    /**
     * 获取会签明细
     * @param opinion
     * @return
     */
    private List<ApproveOpinion> getJoinAuditDetailOpinions(ApproveOpinion opinion) {
        // Lists the members of the countersign group stored in the opinion, one row per approve,
        // reject or wait decision, each typed through getOpType with the "h_" prefix.
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Set<String> tempNames = ApproveUtils.getInstance().getTempNameNumberByProcessIds(Sets.newHashSet(
                this.getProcessId()), true);
        String tempName = "";
        if (tempNames.size() != 0) {
            tempName = tempNames.iterator().next();
        }
        Long processId = this.getProcessId();
        Long approveBillId = this.getApproveBillId();
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions = ApproveUtils.getInstance()
                .getApproveRejectOpinions(Sets.newHashSet(processId), Sets.newHashSet(approveBillId), true);
        // putAll replaces entries by key, so if both calls return a list for processId, only the
        // second call's list is used.
        approveRejectOpinions.putAll(ApproveUtils.getInstance().getApproveRejectOpinions(Sets.newHashSet(processId),
                Sets.newHashSet(approveBillId), true, true));
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));
        //只考虑审批、驳回与待审批的情况
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(approveBillId));
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String group = approvalRecordGroup.getGroup();
            // Only groups whose group key equals the one saved on the collapsed row contribute
            // children.
            if (!group.equals(opinion.getGroup())) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null) {
                continue;
            }
            for (IApprovalRecordItem child : children) {
                String decisionType = child.getDecisionType();
                // Falls back to the group's decision type when the item has none, which requires
                // the engine's ApprovalRecordItem class.
                if (decisionType == null) {
                    decisionType = ((ApprovalRecordItem)child).getGroupDecisionType();
                }
                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                Long formatTime = child.getFormatTime();
                if (formatTime != null) {
                    approveOpinion.setRecordTime(new Date(formatTime));
                }
                approveOpinion.setUserId(child.getUserId());
                approveOpinion.setUserName(((ApprovalRecordItem)child).getUserNameFormat());
                approveOpinion.setTempName(tempName);
                approveOpinion.setOpType(getOpType(decisionType, JOIN_AUDIT_PRE));
                approveOpinion.setApproveOpinion(child.getMessage());
                // Approvals carry any rejection from report filling, rejections carry the nearest
                // reject within 1 s, waits are kept without one, and every other decision type is
                // dropped.
                if ("approve".equals(decisionType)) {
                    String rejectOpinion = getSuitRejectOpinionOnReport(approveOpinion, rejectOpinions);
                    if (StringUtils.isNotEmpty(rejectOpinion)) {
                        approveOpinion.setRejectOpinion(rejectOpinion);
                    }
                } else if ("reject".equals(decisionType)) {
                    approveOpinion.setRejectOpinion(getSuitRejectOpinion(approveOpinion, rejectOpinions));
                } else if (!"wait".equals(decisionType)) {
                    continue;
                }
                opinions.add(approveOpinion);
            }
        }
        return opinions;
    }

    private Long getProcessId() {
        // Converts the parameter only once; afterwards the cached value is returned even if the
        // parameters change.
        if (this.processId == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object processIdObj = customParams.get("processId");
            processId = ConvertUtils.toLong(processIdObj);
        }
        return processId;
    }

    private Long getApproveBillId() {
        if (this.approveBillId == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            this.approveBillId = ConvertUtils.toLong(customParams.get("approveBillId"));
            // A 0 bill id triggers a lookup of the main approval bill mapped to the process; when
            // there is no mapping, 0 is cached.
            if (this.approveBillId == 0) {
                Long processId = this.getProcessId();
                Set<Long> processIds = Sets.newHashSet(processId);
                Map<Long, Long> refApproveBill = ApproveUtils.getInstance().getProcessRefMainApproveBillIdsByDim(processIds);
                this.approveBillId = refApproveBill.getOrDefault(processId, 0L);
            }
        }
        return approveBillId;
    }

    private String getCurrentView() {
        // Defaults to "vector_list" when nothing is cached, which is what lets itemClick handle
        // refresh.
        return getCache("curView", String.class, () -> "vector_list");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicking the "vector_list" control reloads the whole list, the same as the refresh
        // button.
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if ("vector_list".equals(controlKey)) {
            loadListRecords();
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // When a "checkFormId" parameter is present, the "epm"/"eb" permission service is called
        // with the model, the current user, the app id from getAppId, that form id and
        // "btn_viewcentralreport_l" before the row is read.
        String checkFormId = this.getCheckFormId();
        if (StringUtils.isNotEmpty(checkFormId)) {
            String appid = this.getAppId();
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "EPMPermissionService", "checkPermission",
                    new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(),
                            checkFormId, "btn_viewcentralreport_l"});
        }
        //查看报表或者集权流程
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String detailInfo = (String)this.getEntryValue("detailinfo", null, rowIndex);
        if (StringUtils.isEmpty(detailInfo)) {
            return;
        }
        ApproveOpinion opinion = SerializationUtils.fromJsonString(detailInfo, ApproveOpinion.class);
        if (opinion == null) {
            return;
        }
        Map<Long, List<Long>> billMap = new HashMap<>(16);
        Long approveBill = getApproveBillId();
        //查看该用户提交的报表
        Long centralOrgId = opinion.getCentralOrgId();
        String mainNodeId = opinion.getMainNodeId();
        // Three targets: a central child row (has a centralOrgId) opens the sub-bill with the same
        // main node and org, falling back to the main bill; a collapsed central row opens every
        // sub-bill on its node; any other row opens the main bill.
        if (centralOrgId != null && centralOrgId != 0) {
            //根据主动态查找填报审批单据中组织为centralId的下级单据
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
            //找出主节点和组织相同的填报审批单据
            Optional<ApproveBillInfo> optional =
                    subApproveBillList.stream().filter(e -> e.getNodeId() != null
                            && e.getNodeId().equals(mainNodeId) && e.getCentralOrgId().equals(centralOrgId))
                            .findFirst();
            if (optional.isPresent()) {
                ApproveBillInfo approveBillInfo = optional.get();
                approveBill = approveBillInfo.getBillId();
            }
            billMap.put(this.getProcessId(), Lists.newArrayList(approveBill));
        } else if (opinion.isCanExpand() && "centralNode".equals(opinion.getExpandType())) {
            //查看集权节点跳转下级单据列表
            String[] split = opinion.getNodeId().split("_");
            String nodeId = split[split.length - 1];
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill,
                    false);
            List<Long> bills = subApproveBillList.stream()
                    .filter(e -> e.getNodeId() != null && e.getNodeId().equals(nodeId))
                    .map(ApproveBillInfo::getBillId).collect(Collectors.toList());
            billMap.put(this.getProcessId(), bills);
        } else {
            //默认为主单据跳转
            billMap.put(this.getProcessId(), Lists.newArrayList(approveBill));
        }
        // The central list is opened on the parent view, that view's actions are sent with
        // sendFormAction, and then this form closes.
        IFormView parentView = this.getView().getParentView();
        CentralOptimization.getInstance().openCentralApproveList(parentView, billMap, this.getModelId(),
                (String)this.getCustomFormParam("pluginName"), true);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }


    @Override
    public Long getModelId() {

        // Model id from the "modelId" custom parameter; it is used for the permission check, the
        // app choice and the central list.
        return ConvertUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    public String getCheckFormId() {
        // Optional form id; when it is empty, hyperLinkClick skips the permission call.
        return (String)this.getView().getFormShowParameter().getCustomParam("checkFormId");
    }

    public String getAppId() {
        // New EB models use the EB application number, and all other models use BGM; the result
        // feeds the app metadata lookup in the permission call.
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            return ApplicationTypeEnum.EB.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }
}
