/*
 * Backs the approval-bill list page: it limits which bills a user sees, fills computed columns,
 * and checks bills before they are submitted. setFilter builds the query from the chosen model and
 * the "userperm" choice, and moves full-text quick-search conditions into the page cache. The
 * custom data provider then fills the next-auditor and source-name columns on each fetched page
 * and drops rows that fail those cached search conditions. beforeDoOperation and confirmCallBack
 * share the page-cache key "hasSubmitReportProcessIds" to finish the duplicate-submit dialog.
 * afterDoOperation and closedCallBack run the steps after a submit or approval and refresh the
 * list.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.ApproveUpdata;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillListPlugin extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener, CommonMethod {

    /**
     * Shared by all instances of the plugin; used to log failures and timings inside the anonymous
     * data provider.
     */
    private static Log log = LogFactory.getLog(ApproveBillListPlugin.class);

    /**
     * Entity-dimension cache, loaded lazily by getEntityCache and reused when building report
     * names for each row.
     */
    private Dimension entityCache;

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * @return 是否校验体系
     */
    @Override
    public boolean isCheckModel() {
        return true;
    }

    /**
     * @return 当前使用的体系id
     */
    @Override
    public Long getModelId() {
        // The page cache key "modelId" is written by filterContainerSearchClick. When it is empty,
        // the model is read from the bill in the current row, and 0 is returned when no row is
        // selected. For example, cache "1001" returns 1001L.
        String modelCache = this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelCache)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();

            if (row != null) {
                // Loads the whole eb_approvebill record only to read modelid.id. The type comes
                // from a new empty object of that entity.
                DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                return (Long) load.getLong("modelid.id");
            }
            return 0L;
        }
        return Long.valueOf(modelCache);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 未选择体系时不显示数据
        if (e.getMainOrgQFilter() == null) {
            QFilter qFilter = new QFilter("id", "=", 0L);
            e.getQFilters().add(qFilter);
            if (StringUtils.isEmpty(getPageCache().get("setFilterCount"))) {
                getPageCache().put("setFilterCount", "1");
                getView().showTipNotification(ResManager.loadKDString("请选择体系", "DecomposeSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            getPageCache().remove("setFilterCount");
        }

        String userPerm = null;
        // The "userperm" combo is not a real field of the bill, so its value is taken out of the
        // query before the query runs. Removing it while iterating is followed at once by break,
        // so the loop stops straight after the change.
        for (QFilter qFilter : e.getQFilters()) {
            if ("userperm".equals(qFilter.getProperty())) {
                userPerm = (String) qFilter.getValue();
                e.getQFilters().remove(qFilter);
                break;
            }
        }
        // 主体权限
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // 所有
        if ("2".equals(userPerm)) {
            if (mainOrgQFilter != null) {
                List<Long> modelIds = this.getSelectedMainOrgIds();
                Long modelId = modelIds.get(0);
                if (modelId == null || modelId == 0L)
                    userPerm = "1";
                else {
                    boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
                    if (!modelManage) {
                        userPerm = "1";
                    }
                }
            } else {
                userPerm = "1";
            }
        }
        // 我的
        if ("1".equals(userPerm)) {
            // "My bills" is an OR of three sets: bills the user created, bills waiting for the
            // user's approval in workflow, and bills the user has already approved. For example, a
            // bill created by someone else that the user approved earlier still passes through the
            // third condition.
            QFilter filter = new QFilter("createrid.id", "=", this.getUserId());// 创建的
            QFilter qf1 = this.getCurUserQf();// 当前待审批的
            if (qf1 != null) filter.or(qf1);

            List<Long> approvedBills = this.getCurUserApprovedBill();// 包括自己已经审批通过的单子
            if (approvedBills != null && approvedBills.size() > 0) {
                filter.or(new QFilter("id", "in", approvedBills));
            }

            e.getQFilters().add(filter);
        }

        List<QFilter> qFilters = e.getQFilters();
        //过滤掉弃审的审批单
        qFilters.add(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));

        Iterator<QFilter> iterator = qFilters.iterator();
        // 快速搜索条件不参与查询，取数后在内存中过滤
        List<QFilter> fastQFilter = new ArrayList<>(qFilters.size());
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            String cp = next.getCP();
            String property = next.getProperty();
            // A quick-search condition has property "1" with the "ftlike" compare. It is removed
            // from the database query and stored in base64 form. filterDataByFastQFilter later
            // matches it against computed columns such as report name and next auditor, which are
            // not stored fields.
            if ("1".equals(property) && "ftlike".equals(cp)) {
                fastQFilter.add(next);
                iterator.remove();
            }
        }
        e.setQFilters(qFilters);
        getPageCache().put("fastQFilter", SerializationUtils.serializeToBase64(fastQFilter));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // These toolbar buttons need at least one selected row, otherwise a business exception
        // stops the click. The admin-mode check afterwards applies to every item except
        // "btn_close".
        List<String> btns = Arrays.asList("btn_delete",
                "btn_submit",
                "btn_cancel",
                "btn_viewflow",
                "btn_unaudit");
        if (btns.contains(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_13", "epm-eb-formplugin", new Object[0]));
            }
            checkApproveBillStatus(listSelectedRows);
        }
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), getView(), Sets.newHashSet("btn_close"));
    }

    private void checkApproveBillStatus(ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page is post-processed after the normal query. Rows
        // removed by the quick-search match are dropped from the page already fetched, so a page
        // can hold fewer than size rows.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int size) {
                long t1 = System.currentTimeMillis();
                DynamicObjectCollection collection = super.getData(start, size);
                List<String> pkId = new ArrayList<>(16);
                collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
                // Processing is skipped for an empty page, which guarantees collection.get(0) in
                // the helper has a row. Any exception is logged and the unprocessed page is still
                // returned.
                if (pkId.size() > 0) {
                    try {
                        setOtherInfoAndFilterDataByFastQFilter(collection, pkId);
                    } catch (Exception e) {
                        log.error("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常", e);
                    }
                }
                long t2 = System.currentTimeMillis();
                log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");
                return collection;
            }
        });
    }

    private void setOtherInfoAndFilterDataByFastQFilter(DynamicObjectCollection collection, List<String> pkIds) {
        // Next auditors are fetched in one call for all primary keys on the page. Source names are
        // looked up by the same source_id set in both the report-scheme and task-list entities.
        Map<String, String> auditorsNameMap = ApproveUtils.getInstance().getNextAuditor(pkIds);
        Set<Object> sourceIds = collection.stream().map(row -> row.getLong("source_id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "name", qFilter.toArray());
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "name", qFilter.toArray());
        Iterator<DynamicObject> iterator = collection.iterator();
        // Property metadata is taken from the first row once and used by the quick-search match to
        // check which columns exist.
        DataEntityPropertyCollection properties = collection.get(0).getDynamicObjectType().getProperties();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            setNextAuditor(next, auditorsNameMap);
            setSourceName(next, scheme, taskList);
            boolean needRemove = filterDataByFastQFilter(next, properties);
            // Removal goes through the iterator, so rows can be dropped from the collection while
            // it is being walked.
            if (needRemove) iterator.remove();
        }
    }

    /**
     * Uses the report template name from entryentity.tempid, or an empty string. When the bill has
     * a central org, the name is rebuilt from the template name and the org member's name in the
     * entity dimension. An empty org name is used when the member cannot be found.
     */
    private String getRptName(DynamicObject row) {
        Long centralOrgId = row.getLong("centralorg.id");
        String tempName;
        DynamicObject tempObj = row.getDynamicObject("entryentity.tempid");
        if (tempObj != null) {
            tempName = tempObj.getString("name");
        } else {
            tempName = "";
        }
        if (notEmpty(centralOrgId)) {
            String orgName = null;
            Dimension entityCache = getEntityCache();
            if (entityCache != null) {
                Member member = entityCache.getMember(centralOrgId);
                if (member != null) orgName = member.getName();
            }
            if (orgName == null) orgName = "";
            tempName = ApproveUtils.getInstance().buildCentralBillRptName(tempName, orgName);
        }
        return tempName;
    }

    /**
     * Returns true when the row must be dropped. Every cached condition must be met. A condition's
     * value has the form "keys#values", where the values are separated by the backspace character.
     * The condition is met when any one value is contained in any listed column that exists on the
     * row. For example, "billno#AB" followed by "CD" keeps a row whose billno contains "CD".
     */
    private boolean filterDataByFastQFilter(DynamicObject next, DataEntityPropertyCollection properties) {
        String fastQFilter = getPageCache().get("fastQFilter");
        boolean needRemove = false;
        if (StringUtils.isNotEmpty(fastQFilter)) {
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(fastQFilter);
            if (CollectionUtils.isNotEmpty(qFilters)) {
                for (QFilter qFilter : qFilters) {
                    boolean filterValid = false;
                    String value = (String) qFilter.getValue();
                    String[] split = value.split("#");
                    // A value that does not split into exactly two parts ends the check at once
                    // with the result reached so far, so later conditions are not tested.
                    if (split.length != 2) return needRemove;
                    String keyStr = split[0];
                    String queryValues = split[1];
                    String[] values = queryValues.split("\b");
                    for (String queryValue : values) {
                        if (keyStr.contains("billno") && properties.containsKey("billno")) {
                            String tem = next.getString("billno");
                            if (tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                        if (keyStr.contains("entryentity.tempid.name") && properties.containsKey("entryentity.tempid")) {
                            String tem = this.getRptName(next);
                            if (tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                        if (keyStr.contains("source.name") && properties.containsKey("sourcename")) {
                            String tem = next.getString("sourcename");
                            if (tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                        if (keyStr.contains("handler.name") && properties.containsKey("handlertext")) {
                            String tem = next.getString("handlertext");
                            if (tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                    }
                    // No value matched in any column for this condition, so the row is removed.
                    // The remaining conditions are skipped.
                    if (!filterValid) {
                        needRemove = true;
                        break;
                    }
                }
            }
        }
        return needRemove;
    }

    /**
     * 设置下一个审批人
     */
    private void setNextAuditor(DynamicObject next, Map<String, String> auditorsNameMap) {
        // Auditor names are keyed by the string form of the primary key. Rows whose billstatus is
        // "A" keep their stored handlertext.
        String pkIdTemp = String.valueOf(next.getPkValue());
        String handlerText = auditorsNameMap.get(pkIdTemp);
        if (handlerText != null && !"A".equals(next.getString("billstatus")))
            next.set("handlertext", handlerText);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Stores the first selected model id as the page's current model, or null when none is
        // selected. The user's model choice is saved only when exactly one model is selected.
        List<Long> selectMainOrgIds = args.getSearchClickEvent().getSelectMainOrgIds();
        this.getPageCache().put("modelId", selectMainOrgIds.size() > 0 ? selectMainOrgIds.get(0).toString() : null);
        if (selectMainOrgIds.size() == 1) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), selectMainOrgIds.get(0));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Finds the model filter column and the "userperm" column among the common filters. If the
        // permission column is not present, the method returns with both left unchanged.
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("modelid.name")).collect(Collectors.toList());

        List<FilterColumn> userPermfcol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("userperm")).collect(Collectors.toList());
        if (filterCol == null || userPermfcol == null || userPermfcol.isEmpty())
            return;
        CommonFilterColumn userPermfc = (CommonFilterColumn) userPermfcol.get(0);
        CommonFilterColumn cfc = (CommonFilterColumn) filterCol.get(0);
        ControlFilters filters = cfc.getContext().getControlFilters();

        List<ComboItem> comboItems = new ArrayList<>(16);
        // "My approval tasks" ("1") is always offered. "All approval tasks" ("2") is added only
        // when a model is known, taken from the filter control first and otherwise from the page
        // cache, and the user manages that model.
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("我的审核任务", "ApproveBillListPlugin_10", "epm-eb-formplugin", new Object[0])), "1"));

        if ((filters != null && filters.getFilter("modelid.id") != null && filters.getFilter("modelid.id").size() > 0) || StringUtils.isNotEmpty(getPageCache().get("modelId"))) {
            String selectModelFilterId = "";
            if (filters != null && filters.getFilter("modelid.id") != null && filters.getFilter("modelid.id").size() > 0) {
                selectModelFilterId = filters.getFilter("modelid.id").get(0).toString();
            } else {
                selectModelFilterId = getPageCache().get("modelId");
            }
            if (!"".equals(selectModelFilterId)) {
                boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(Long.parseLong(selectModelFilterId));
                if (modelManage) {
                    comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有审核任务", "ApproveBillListPlugin_11", "epm-eb-formplugin", new Object[0])), "2"));
                }
            }
        }
        userPermfc.setComboItems(comboItems);
        // With a single option, it is made the default so setFilter always receives a permission
        // value.
        if (comboItems.size() == 1) {
            userPermfc.setDefaultValue(comboItems.get(0).getValue());
        }

        // Preselects the model remembered for the user, unless it is absent or 0.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (model != null && model != 0L) {
            cfc.setDefaultValue(String.valueOf(model));
        }
    }

    /**
     * Returns the ids as strings because workflow and history queries use them as business keys. A
     * null model gives an empty list. Model 0 queries every approval bill with no model condition.
     */
    private List<String> getBillsByModel(Long modelId) {
        List<String> list = new ArrayList<String>(16);
        if (modelId == null) return list;

        DynamicObjectCollection bills;
        if (modelId == 0L) {
            bills = QueryServiceHelper.query("eb_approvebill", "id", null);
        } else {
            bills = QueryServiceHelper.query("eb_approvebill", "id",
                    new QFilter[]{
                            new QFilter("modelid", "=", modelId)
                    });

        }
        if (bills != null && bills.size() > 0) {
            for (DynamicObject bill : bills) {
                list.add(bill.getString("id"));
            }
        }
        return list;
    }

    /**
     * 获取当前登录用户待审批的单据
     */
    private QFilter getCurUserQf() {
        // Bills of the current model are looked up in workflow, and a bill is kept when the
        // current user is among its approvers. The method returns null when the model has no bills
        // or workflow returns no approvers. When the user approves none of them, it returns id in
        // an empty list.
        Long modelId = this.getModelId();
        List<String> billIds = getBillsByModel(modelId);
        if (billIds == null || billIds.size() == 0)
            return null;

        Long userId = this.getUserId();
        Map<String, List<Long>> keyMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(billIds.toArray(new String[billIds.size()]));
        if (keyMap == null || keyMap.size() == 0)
            return null;

        List<Long> auditList = Lists.newArrayListWithExpectedSize(keyMap.size());
        Set<Long> userIds = Sets.newLinkedHashSet();
        for (Map.Entry<String, List<Long>> entry : keyMap.entrySet()) {
            // One set is reused for every bill and cleared before each bill's approvers are
            // loaded.
            userIds.clear();
            userIds.addAll(entry.getValue());
            if (userIds.contains(userId)) {
                auditList.add(IDUtils.toLong(entry.getKey()));
            }
        }

        return new QFilter("id", "in", auditList);
    }

    /**
     * 获取当前用户作为审核人审核通过的单据
     */
    private List<Long> getCurUserApprovedBill() {
        // Reads workflow history comments with decision "approve" made by the current user on
        // bills of the current model. The result is the business keys as ids, or null when the
        // model has no bills.
        Long modelId = this.getModelId();
        List<String> billIds = getBillsByModel(modelId);
        if (billIds == null || billIds.size() == 0) return null;

        List<Long> list = new ArrayList<Long>(16);
        Long curUserId = UserUtils.getUserId();
        QFilter qf1 = new QFilter("decisiontype", "=", "approve");
        QFilter qf2 = new QFilter("businesskey", "in", billIds);
        QFilter qf3 = new QFilter("userid", "in", curUserId);

        DynamicObjectCollection querys = QueryServiceHelper.query("wf_hicomment", "businesskey", new QFilter[]{qf1, qf2, qf3});
        if (querys != null && querys.size() > 0) {
            for (DynamicObject query : querys) {
                list.add(query.getLong("businesskey"));
            }
        }

        return list;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The list of models the user has permission for is fetched only while modelIdSet is
        // empty. The id filter is added on the call that fills it.
        if ((args.getFieldName().equals("modelid.id") || args.getFieldName().equals("modelid.name")) && (modelIdSet == null || modelIdSet.size() == 0)) {
            DynamicObject[] modelList = queryHasPremModel();
            modelIdSet = getPermModelIdSet(modelList);
            args.getQfilters().add(new QFilter("id", "in", modelIdSet));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operation = ((FormOperate) args.getSource()).getType();
        // 审批单重复提交校验
        if ("submit".equals(operation)) {
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            List<Long> approveIds = selectedData.stream().map(e -> ConvertUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
            if (approveIds.size() == 0) return;
            ApproveUtils instance = ApproveUtils.getInstance();
            // getInRejectApproveBills fills processIds as an output parameter. The report process
            // ids of bills that are in rejection are added to it, and the whole set is checked at
            // the end of the method.
            Set<Long> processIds = new HashSet<Long>(16);   //当前处理的所有处理中和处理成功的流程id
            List<Long> inRejectApproveBills = instance.getInRejectApproveBills(approveIds, processIds);
            if (inRejectApproveBills.size() != 0) {
                Set<Long> reportIds = instance.getApproveRefReportProcessIds(inRejectApproveBills);
                processIds.addAll(reportIds);
            }
            DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
            // 排除子级单据
            Set<Long> filterApproveIds = Arrays.stream(approveBills).filter(dynamicObject ->
                    !CentralBillType.Child.getNumber().equals(dynamicObject.getString("centralbilltype"))).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(filterApproveIds)) {
                //1.查询选择的单据关联的任务是否有关联多张单据正在流程中 2.校验将要提交的任务中是否已提交的任务 如果有 提示
                Pair<String, Set<Long>> pair = ApproveUtils.getInstance().validateApproveBillCanSubmit(filterApproveIds);

                // When reports were already submitted, the operation is cancelled and the user is
                // asked to confirm. The ids of those report processes are stored for
                // confirmCallBack, which deletes them on "Yes".
                if (pair != null) {
                    this.getView().showConfirm(
                            ResManager.loadResFormat("当前选择审批单包含的%1，本次提交将不再重复提交，请知悉",
                                    "ApproveBillListPlugin_42", "epm-eb-formplugin", pair.p1),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("submitDelete", this));
                    args.setCancel(true);
                    this.getPageCache().put("hasSubmitReportProcessIds", SerializationUtils.serializeToBase64(pair.p2));   //历史提交的任务id
                    return;
                }
            }
            //必定提交失败（报表不存在）
            StringBuilder notNeedSubmit = new StringBuilder();
            for (DynamicObject approveBill : approveBills) {
                DynamicObjectCollection entryentity = approveBill.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    // Each bill with no report entries adds its number plus the separator "、". The
                    // last separator is cut off before display. For example, B1 and B2 give
                    // "B1、B2".
                    notNeedSubmit.append(approveBill.getString("billno")).append("、");
                }
            }
            if (StringUtils.isNotEmpty(notNeedSubmit)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadResFormat("审批单%1中不存在未提交的报表，不允许提交",
                                "ApproveBillListPlugin_40", "epm-eb-formplugin", notNeedSubmit.substring(0, notNeedSubmit.length() - 1)));
                return;
            }

            DynamicObject[] dynamicObjects = Arrays.stream(approveBills).filter(dynamicObject -> filterApproveIds.contains(dynamicObject.getLong("id"))).toArray(DynamicObject[]::new);

            // 提交前校验是否存在重复数据
            boolean containRepeat = ApproveUtils.getInstance().validateApproveBillReportRepeat(dynamicObjects);
            // Overlapping reports across the selected bills stop the submit with an exception
            // rather than a tip.
            if (containRepeat) {
                throw new KDBizException(
                        ResManager.loadKDString("当前选择审批单报表存在交集，请检查。",
                                "ApproveBillListPlugin_41", "epm-eb-formplugin"));
            }

            // Cancels the submit when any collected rejected report process is not yet fully
            // handled. The unfinished process names are listed one per line.
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, approveIds);
            if (notAllDealProcesses.size() != 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表：\r\n%s", "ApproveBillListPlugin_20", "epm-eb-formplugin", String.join("\r\n", notAllDealProcesses)));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // This handles the dialog opened by beforeDoOperation. On "Yes", the stored report
        // processes are deleted from the currently selected bills and the list is refreshed. The
        // cache entry is cleared on either answer.
        if ("submitDelete".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (result == MessageBoxResult.Yes) {
                //删除
                String hasSubmitReportProcessIds = this.getPageCache().get("hasSubmitReportProcessIds");
                Set<Long> reportProcessIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasSubmitReportProcessIds);
                BillList billlistap = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                ApproveUtils.getInstance().deleteHasSubmitReport(reportProcessIds, selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet()));
                this.getView().invokeOperation("refresh");
            }
            this.getPageCache().remove("hasSubmitReportProcessIds");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperation = (FormOperate) args.getSource();
        String operation = formOperation.getType();
        String operateKey = args.getOperateKey();
        // Any operation of type submit refreshes the list. The follow-up steps run only for the
        // "submit" key and only on bills that succeeded. They run in order: add the owning
        // organization, save submit info and audit type, then update the status of rejected bills
        // from their report processes.
        if ("submit".equals(operation)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            if ("submit".equals(operateKey)) {
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
                    Set<Long> approveIds = operationResult.getSuccessPkIds().stream().map(IDUtils::toLong).collect(Collectors.toSet());
                    // 自动添加所属组织
                    ApproveBillSubmitHelper.getInstance().autoAddBailOrg(approveIds, getModelId());
                    // 保存提交信息
                    ApproveUtils.getInstance().saveSubmitInfos(approveIds);
                    ApproveUtils.getInstance().saveApproveBillAuditType(approveIds);
                    //刷新审批单状态
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);
                    ApproveUtils.getInstance().updateRejectBillStatus(approveIds, reportProcessIds);
                }
            }
        }

    }

    private void writeOpLog(AfterDoOperationEventArgs args, String opName) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The opened bill form returns to this list through the "submit" action. closedCallBack
        // treats the return data "success" as a completed submit.
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "submit"));//设置点击后查看报表提交按钮回跳事件
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "submit": //提交
                if (StringUtils.equals("success", String.valueOf(closedCallBackEvent.getReturnData()))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
                    this.getBillListControl().refresh();
                }
                break;
            case "btn_batchapprove"://审批
                // The batch approval page returns data that ApproveOptimization decides on. Only a
                // confirmed approval logs the selected bill numbers, clears the selection and
                // refreshes.
                boolean approveConfirm = ApproveOptimization.getInstance().isApproveConfirm(closedCallBackEvent.getReturnData());
                if (approveConfirm) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("审核成功", "ApproveBillListPlugin_27", "epm-eb-formplugin"));
                    this.writeLog(ResManager.loadKDString("审核", "ApproveBillListPlugin_28", "epm-eb-formplugin"), ResManager.loadResFormat("审核单据【%1】成功", "ApproveBillListPlugin_29", "epm-eb-formplugin", String.join("、", this.getSelectBillNos())));
                    this.getBillListControl().clearSelection();
                    this.getBillListControl().refresh();
                }
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the "_toolbar_" control, which itemClick then
        // handles.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "updata":
                boolean updata = ApproveUpdata.getInstance().updata();
                if (updata) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "ApproveBillListPlugin_10", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("升级失败,无旧数据或查看日志", "ApproveBillListPlugin_10", "epm-eb-formplugin"));
                }
                break;
            case "btn_audit":
                // Batch approval works on one model, so it needs exactly one selected model.
                List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
                if (selectedMainOrgIds.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "ApproveBillListPlugin_30", "epm-eb-formplugin"));
                    return;
                }
                ApproveOptimization.getInstance().batchApprove(this.getView(), "", getPluginName(), selectedMainOrgIds.get(0), true, true);
                break;
            case "btn_exportdata":
                this.beforeExportData();
                break;
            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                break;
        }
    }

    //导出数据
    private void beforeExportData() {
        // Selected rows are collected as a set of ids, so export needs exactly one distinct
        // selected bill.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> approveBillIds = new HashSet<Long>(16);
        selectedRows.forEach(e -> approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue())));
        if (approveBillIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveBillListPlugin_audit_1", "epm-eb-formplugin"));
            return;
        }
        ApproveOptimization.getInstance().openExportPageFromList(this.getView(), approveBillIds.iterator().next(), this.getModelId());
    }

    /**
     * Uses the bill number of each selected row. The set removes repeated numbers, and the numbers
     * are used in the approval log message.
     */
    private Set<String> getSelectBillNos() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<String> approveBillNos = new HashSet<String>(16);
        selectedRows.forEach(e -> approveBillNos.add(e.getNumber()));
        return approveBillNos;
    }

    /**
     * A source id is looked up first among report schemes and then among task lists. When it is
     * found in neither, the row keeps its stored sourcename.
     */
    private void setSourceName(DynamicObject next, Map<Object, DynamicObject> scheme, Map<Object, DynamicObject> taskList) {
        DynamicObject sourceObj = null;
        sourceObj = scheme.get(next.getLong("source_id"));
        if (sourceObj == null) sourceObj = taskList.get(next.getLong("source_id"));
        if (sourceObj != null) next.set("sourcename", sourceObj.getString("name"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // In admin mode, the check handles the view itself and the base link handling is skipped.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) return;
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // In admin mode, the hyperlink event is also cancelled so the bill form does not open.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String columnKey = ((AbstractColumnDesc) e.getSource()).getKey();
        // The report-name column shows the computed name, which includes the central org part,
        // instead of the raw template name.
        if ("tempid.name".equals(columnKey))
            e.setFormatValue(this.getRptName(e.getRowData()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    /**
     * Loaded on first use from the model cache helper and kept for later rows on the page.
     */
    private Dimension getEntityCache() {
        if (this.entityCache == null)
            this.entityCache = getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
        return entityCache;
    }
}
