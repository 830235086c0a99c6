/*
 * Runs the model list for budget applications, both as the main list and as an F7 lookup.
 * setFilter narrows visible models by application report type and by the ids the current user may
 * see. Those ids come from function-permission models, from the models the user manages, and,
 * depending on the parent page's bill number, from role permissions. Toolbar clicks are validated
 * in beforeItemClick and then run in itemClick, which opens model-editing, admin-mode,
 * maintenance-log, data-query and upgrade pages. closedCallBack and afterDoOperation refresh the
 * list when those pages or operations finish, and row clicks block selecting an admin-mode model
 * the user does not manage.
 */
package kd.epm.eb.formplugin.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class BgmdModelList extends AbstractListPlugin implements ClickListener, SetFilterListener {
    /**
     * Parent bill numbers of the permission-assignment pages. When setFilter runs under one of
     * these, it replaces the application filter with a report-type restriction and leaves
     * role-permission ids out of the allowed id set.
     */
    private static final List<String> newEbPermPage = new ArrayList<String>(
            Arrays.asList("epm_roleorguser",
                    "epm_roleuserorg",
                    "eb_perm_user_assignrole",
                    "perm_userassignrole_multi",
                    "perm_roleassignuser_multi",
                    "perm_roleassignusrgrp_mul"
            )
    );

    /**
     * In the F7 lookup form, the shownumber column is packaged without a hyperlink, so picking a
     * row is not turned into a navigation.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        if ("bos_listf7".equals(formId)) {
            e.getNoLinkKey().add("shownumber");
        }
    }

    /**
     * Fills the permcontrol field of each row on the page before it is sent to the client, based
     * on whether the current user manages that model.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // 获取用户维度控制数据
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        for (DynamicObject object : e.getPageData()) {
            // Set.add returns true only when the id was not already present, so models outside the
            // managed set get "2" and managed models get "1". The add also puts each unmanaged id
            // into the set returned by the helper.
            if (manageModelIds.add(object.getLong("id"))) {
                object.set("permcontrol", "2");
            } else {
                object.set("permcontrol", "1");
            }
        }
    }

    /**
     * Only the reporttype and currentmode filter columns are touched. Their combo items for
     * ApplicationTypeEnum.BG and CurrentModeEnum.NORMAL get localized display names. Every other
     * column keeps the names set by the base class.
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if (!"reporttype".equals(listFieldKey) && !"currentmode".equals(listFieldKey)) {
            return;
        }
        if ("reporttype".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (ApplicationTypeEnum.BG.getIndex().equals(value)) {
                    comboItem.setName(new LocaleString(ResManager.loadKDString("新费用预算", "BgmdModelList_0", "epm-eb-formplugin", new Object[0])));
                }
            }
        } else if ("currentmode".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (CurrentModeEnum.NORMAL.getIndex().equals(value)) {
                    comboItem.setName(new LocaleString(ResManager.loadKDString("缺省", "BgmdModelList_15", "epm-eb-formplugin", new Object[0])));
                }
            }
        }
    }

    /**
     * Decides whether the list opens in new-form mode by setting the newEbForm custom parameter on
     * the list show parameter. An explicit modelType parameter of "old" or "new" wins. Otherwise
     * the decision falls to the data in epm_model.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        ListShowParameter listShowParameter = (ListShowParameter) e.getSource();
        String appId = listShowParameter.getAppId();
        String formId = listShowParameter.getFormId();
        String type = (String) listShowParameter.getCustomParam("modelType");

        if ("old".equals(type)) {
            return;
        }
        if ("new".equals(type)) {

            listShowParameter.setCustomParam("newEbForm", "true");
            return;
        }

        // The data-driven check applies only to the standard bos_list container and never to the
        // BGMD application. Other form ids keep their parameters unchanged.
        if (!"bos_list".equals(formId)) return;

        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appId);
        if (ApplicationTypeEnum.BGMD == app) {
            return;
        }

        // Looks only at models whose ReportType is "4" or "6". If no model of either type exists,
        // new-form mode is chosen by default.
        QFilter qFilter = new QFilter("ReportType", "=", "4");
        qFilter.or("ReportType", "=", "6");
        //区分新老表单
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "ReportType",
                new QFilter[]{qFilter});
        if (models.size() == 0) {
            listShowParameter.setCustomParam("newEbForm", "true");
            return;
        }
        boolean isNewEb = false;
        // One model whose ReportType equals ApplicationTypeEnum.BG's index is enough to switch to
        // new-form mode. If none matches, newEbForm is left unset.
        for (DynamicObject model : models) {
            String reportType = model.getString("ReportType");
            if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
                isNewEb = true;
                break;
            }
        }

        if (isNewEb) {
            listShowParameter.setCustomParam("newEbForm", "true");
        }
    }

    /**
     * Builds the list filter in three steps. First it rewrites currentmode values, both top-level
     * and nested one level, into their stored form. Then it applies the application filter and a
     * permission id filter, unless the open parameters or the parent page cache ask to skip
     * defaults. The id filter also depends on which page opened this list, found through
     * getParentBillNumber.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 获取当前模式
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                if ("currentmode".equals(qFilter.getProperty())) {
                    if (qFilter.getValue() != null && qFilter.getValue() instanceof ArrayList) {
                        convertCurrentMode(qFilter);
                    }
                    continue;
                }
                // Filters that are not on currentmode are searched through their nested filters,
                // so a currentmode condition combined inside a larger filter is also converted.
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (nests == null || nests.size() <= 0) {
                    continue;
                }
                for (QFilter.QFilterNest nest : nests) {
                    QFilter filter = nest.getFilter();
                    if ("currentmode".equals(filter.getProperty())) {
                        if (filter.getValue() != null && filter.getValue() instanceof ArrayList) {
                            convertCurrentMode(filter);
                        }
                    }
                }
            }
        }
        // The conversion runs before super.setFilter, so the base class already sees the rewritten
        // currentmode values.
        super.setFilter(e);
        // When noNeedDefaultQFilter is true, neither the application filter nor the permission id
        // filter is added.
        if (noNeedDefaultQFilter()) {
            return;
        }
        // 增加应用识别功能
        QFilter qcf = null;
        // A special_appId open parameter forces a single ReportType. Without it, the report-type
        // filter comes from ModelUtil for the current view.
        Object appId = this.getView().getFormShowParameter().getCustomParam("special_appId");
        if (appId == null)
            qcf = ModelUtil.getModelQfilterByApp(this.getView());
        else qcf = new QFilter("ReportType", "=", appId.toString());

        e.getQFilters().add(qcf);
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());

        // getParentBillNumber throws KDBizException when the list has no parent view. The
        // default-filter path therefore needs the list to be opened from another page.
        String billNumber = this.getParentBillNumber();

        // When assigning permissions to a user, the application filter is dropped. If the parent's
        // control type is epm_model, only BGMD, EB and BG models are offered. The ids combine
        // permission models for the grandparent view's entity with the models the user manages.
        if ("epm_user_assignperm".equals(billNumber)) {
            // 给用户分配权限时，若权限控制维度为“体系”，限定可选的体系类型
            IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            e.getQFilters().remove(qcf);
            if ("epm_model".equals(view.getPageCache().get("FormShowParam_CtrlType_EntityNum")))
                e.getQFilters().add(new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex()).or(new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex())).or(new QFilter("ReportType", "=", ApplicationTypeEnum.BG.getIndex())));
            Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getParentView().getEntityId(), application);
            Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
            ids.addAll(manageModelIds);
            e.getQFilters().add(new QFilter("id", "in", ids));
        } else {
            // For every other parent page, the allowed ids start with the function-permission
            // models for the parent bill number. The managed models are then added, and
            // role-permission models are added only when the parent is not a permission page.
            String entityId = getParentBillNumber();
            Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
            Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
            Set<Long> perRoleIds;
            // BGRP应用下，取BGM及BG体系中已分配的角色权限
            if (ApplicationTypeEnum.BGRP == application) {
                // In BGRP, role models are gathered for each entity from addSpecialEntity, under
                // both the BGM and BG applications. Their union becomes the role id set.
                List<String> entityList = FunPermissionHelper.addSpecialEntity(billNumber);
                Set<Long> bgrpRoleIds = new HashSet<>(16);
                entityList.forEach(k -> {
                    bgrpRoleIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ApplicationTypeEnum.BGM, k, "47150e89000000ac"));
                    bgrpRoleIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ApplicationTypeEnum.BG, k, "47150e89000000ac"));
                });
                perRoleIds = bgrpRoleIds;
            } else if (!"bgmd_apphome".equals(billNumber) && !"eb_apphome".equals(billNumber)) {
                //成员权限以外用户获取角色权限
                perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, billNumber, "47150e89000000ac");
            } else {
                // The two app home pages use the overload without a bill number, so their role
                // models do not depend on a specific entity.
                perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId().longValue(), "epm_model", application);
            }

            ids.addAll(manageModelIds);
            // On the permission-assignment pages and the coding-rule condition page, the
            // application filter is removed. A report-type restriction is added only when the
            // parent's control type is epm_model; otherwise only the id filter limits the rows.
            if (newEbPermPage.contains(billNumber) || "bos_coderule_condition".equals(billNumber)) {
                IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                e.getQFilters().remove(qcf);
                if ("epm_model".equals(view.getPageCache().get("FormShowParam_CtrlType_EntityNum"))) {
                    // Walks up the page chain. If any ancestor is a new-form page, BGMD and BG
                    // models are offered; otherwise BGMD and EB models are offered.
                    if (isRoleNewEbForm(view)) {
                        e.getQFilters().add(new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex()).or(new QFilter("ReportType", "=", ApplicationTypeEnum.BG.getIndex())));
                    } else {
                        e.getQFilters().add(new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex()).or(new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex())));
                    }
                }
            } else {
                ids.addAll(perRoleIds);
            }
            // The id filter is added on every path through this branch. A model absent from all
            // collected sets never appears, and an empty set yields an empty list.
            e.getQFilters().add(new QFilter("id", "in", ids));
        }

    }

    /**
     * Rewrites a currentmode filter value in place, replacing each CurrentModeEnum.NORMAL index
     * with a single space character. For example, [NORMAL, x] becomes [' ', x]. A one-item list
     * holding only NORMAL becomes a singleton set of ' '. An empty list, or a one-item list with
     * another value, is left unchanged.
     */
    private void convertCurrentMode(QFilter filter) {
        ArrayList arrayList = (ArrayList) filter.getValue();
        if (arrayList.size() == 1
                && arrayList.get(0).equals(CurrentModeEnum.NORMAL.getIndex())) {
            filter.__setValue(Collections.singleton(' '));
        } else if (arrayList.size() > 1) {
            // In the multi-value case, only String elements are copied, so any non-String value is
            // dropped from the new list.
            ArrayList<Object> arrayList1 = new ArrayList<>(2);
            for (Object o : arrayList) {
                if (o instanceof String) {
                    if (CurrentModeEnum.NORMAL.getIndex().equals((String) o)) {
                        arrayList1.add(' ');
                    } else {
                        arrayList1.add(o);
                    }
                }
            }
            filter.__setValue(arrayList1);
        }
    }

    /**
     * Recursively climbs parent pages until one is a new-form page, in which case it returns true.
     * It returns false when the chain ends with a null view.
     */
    private boolean isRoleNewEbForm(IFormView view) {
        if (view == null) {
            return false;
        }
        boolean newEbForm = NewEbAppUtil.isNewEbForm(view);
        if (!newEbForm) {
            String parentPageId = view.getFormShowParameter().getParentPageId();
            IFormView parentView = view.getViewNoPlugin(parentPageId);
            newEbForm = isRoleNewEbForm(parentView);
        }
        return newEbForm;
    }

    /**
     * Returns the entity id of the page that opened this list. For list containers (bos_list,
     * bos_templatetreelist, bos_treelist) it returns the underlying bill form id instead of the
     * container id. eb_adddimmaterule is mapped to eb_dimmaterulelist, so both pages get the same
     * permission lookups.
     */
    private String getParentBillNumber() {
        IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (view == null) throw new KDBizException("view is null.");
        String source = view.getEntityId();
        if ((view instanceof ListView) && "bos_list".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if ((view instanceof ListView) && "bos_templatetreelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if ((view instanceof ListView) && "bos_treelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        }

        if ("eb_adddimmaterule".equals(source)) {
            source = "eb_dimmaterulelist";
        }
        return source;
    }

    /**
     * True when either the open parameters or the parent page's cache contain a
     * noNeedDefaultQFilter entry; only the key's presence matters, not its value. A missing parent
     * page counts as not set.
     */
    private boolean noNeedDefaultQFilter() {
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        return this.getView().getFormShowParameter().getCustomParam("noNeedDefaultQFilter") != null ? true // 打开参数中设置
                : (parentView != null && parentView.getPageCache().get("noNeedDefaultQFilter") != null) ? true // 父页面缓存中设置
                : false;
    }

    /**
     * Runs before itemClick and cancels the click when checks fail. Most buttons need at least one
     * selected row. Admin-mode and maintenance buttons also need the user to manage every selected
     * model. Opening admin mode is refused when an execution plan exists or the model is already
     * in admin mode, and closing it is refused when the model is not in admin mode.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // These buttons can run with no row selected. All other keys are cancelled with a tip when
        // nothing is selected.
        if (!"import".equals(key) && !"tblnew".equals(key) && !"tblrefresh".equals(key) && !"tblclose".equals(key)
                && !"btn_close".equals(key) && !"testrollback".equals(key) && !"btneasupgrade".equals(key)
                && !"btn_executelog".equals(key) && !"btn_executeplan".equals(key)) {
            if (selectedRows.size() < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条执行数据。", "BgmdModelList_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        if ("btn_openadmin".equals(key)
                || "btn_closeadmin".equals(key)
                || "btn_announcement".equals(key)
                || "btn_mntscheme".equals(key)
                || "btn_executelog".equals(key)
                || "btn_executeplan".equals(key)) {
            // Here an empty selection shows a tip but does not cancel. The execute log and plan
            // buttons reach itemClick and open their lists unfiltered; the admin buttons were
            // already cancelled by the earlier check.
            if (selectedRows == null || selectedRows.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 判断当前登录用户对选中体系的数据权限是否存在（仅体系管理员有权限）
            Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
            // Every selected primary key must be in the user's managed set. A single unmanaged
            // model throws KDBizException and stops the click.
            Iterator<Object> iterator = Arrays.asList(selectedRows.getPrimaryKeyValues()).iterator();
            while (iterator.hasNext()) {
                Object id = iterator.next();
                if (!ids.contains(id)) {
                    throw new KDBizException(ResManager.loadKDString("仅体系管理员可执行此操作。", "BgmdModelList_17", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

        if ("btn_openadmin".equals(key)) {// 校验设置管理员
            // 体系存在执行方案时，不可开启管理员模式
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            // Only the first selected row is checked. itemClick rejects selections of more than
            // one row for these buttons.
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // An open execution plan is checked first. The admin-mode check runs only when no plan
            // exists, so at most one tip is shown.
            boolean hasExecutePlan = queryExecutePlan(modelId);
            if (hasExecutePlan) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系已存在运维方案执行计划，无法重复启用管理员模式。", "BgmdModelList_15", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                // 校验体系的当前模式,管理员模式下不可选
                boolean isModelAdmin = queryModelCurrentMode(modelId);
                if (isModelAdmin) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系运维中，暂不可选。", "BgmdModelList_16", "epm-eb-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        } else if ("btn_closeadmin".equals(key)) {// 校验关闭管理员模式时
            // 校验体系的当前模式,若为普通模式，则不可选
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // Closing is checked with AdminModelUtil.isAdminMode, while opening reads currentmode
            // through queryModelCurrentMode.
            boolean isAdminMode = AdminModelUtil.isAdminMode(modelId);
            if (!isAdminMode) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系不是管理员模式状态", "BgmdModelList_18", "epm-eb-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 判断体系是否存在运维方案执行计划
     *
     * @return true 存在 false 不存在
     */
    private boolean queryExecutePlan(Long modelid) {
        // A plan counts only if its status is "1" or "2". Plans with any other status do not block
        // enabling admin mode.
        QFilter filter = new QFilter("model", "=", modelid);
        QFilter filter1 = new QFilter("status", "in", new String[]{"1", "2"});
        return QueryServiceHelper.exists("eb_mnt_executeplan", new QFilter[]{filter, filter1});
    }

    /**
     * 判断体系的运维模式是否是管理员模式
     *
     * @return true 是 false 否
     */
    private boolean queryModelCurrentMode(Long modelId) {
        // The model is read from the cache with only the currentmode field. A model that cannot be
        // loaded is treated as not in admin mode.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "currentmode");
        if (dynamicObject != null) {
            if (CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode"))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Performs the toolbar actions that beforeItemClick let through. Most actions open another
     * form with a close callback key, and closedCallBack uses that key to refresh the list.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("tblnew".equals(key)) {
            // 要打开bos标准的单据页面了。
            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("epm_model");
            param.setStatus(OperationStatus.ADDNEW);
            CloseCallBack closeCallBack = new CloseCallBack(this, "modelnew");
            param.setCloseCallBack(closeCallBack);
            // In the eb application the new-model dialog gets the expense-budget caption;
            // otherwise the form's own caption is kept.
            if (isEb()) {
                param.setCaption(ResManager.loadKDString("费用预算体系", "BgmdModelList_12", "epm-eb-formplugin", new Object[0]));
            }
            this.getView().showForm(param);
        } else if ("distribute".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Assigning administrators needs exactly one selected row and requires the user to
            // already manage that model.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择一条记录进行管理员指定。", "BgmdModelList_2", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                ListSelectedRow selectedRow = selectedRows.get(0);
                Object modelId = selectedRow.getPrimaryKeyValue();
                // 判断当前用户权限方案是否为体系管理员
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
                if (!modelIds.contains(modelId)) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat("当前用户不是%1的体系管理员，不可指定该体系的管理员。", "BgmdModelList_3", "epm-eb-formplugin", new Object[]{selectedRow.getName()}));
                    return;
                }

                Map<String, Object> openParameter = new HashMap<String, Object>();

                openParameter.put("formId", "epm_modelperm");

                QFilter qcfPerm = new QFilter("model", "=", modelId);

                FormShowParameter showParameter = null;

                // With no epm_modelperm record for the model, the form opens in ADDNEW with the
                // model id. Otherwise the existing record opens in EDIT with the model name and id
                // as string parameters.
                if (!QueryServiceHelper.exists("epm_modelperm", new QFilter[]{qcfPerm})) {
                    showParameter = FormShowParameter.createFormShowParameter(openParameter);
                    showParameter.setCustomParam("model", modelId);

                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else {
                    DynamicObject perm = QueryServiceHelper.queryOne("epm_modelperm", "id", new QFilter[]{qcfPerm});
                    openParameter.put("pkId", perm.getString("id"));
                    showParameter = FormShowParameter.createFormShowParameter(openParameter);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCustomParam("modelName", selectedRow.getName());
                    showParameter.setCustomParam("modelId", String.valueOf(selectedRow.getPrimaryKeyValue()));
                }

                showParameter.setCaption(ResManager.loadKDString("体系管理员", "BgmdModelList_5", "epm-eb-formplugin", new Object[0]));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "distribute");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }

        } else if ("bar_modifier".equals(key)) {
            // 获取选中的体系
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Editing needs exactly one row. The model opens in the epm_model form with the
            // "modifierclose" callback.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条记录进行修改！", "BgmdModelList_6", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 配置修改体系的弹框参数。
            ListSelectedRow selectedRow = selectedRows.get(0);
            Object modelId = selectedRow.getPrimaryKeyValue();
            CloseCallBack close = new CloseCallBack(this, "modifierclose");
            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("epm_model");
            param.setPkId(modelId);
            param.setStatus(OperationStatus.EDIT);
            param.setCloseCallBack(close);
            this.getView().showForm(param);
        } else if ("btnquerydata".equals(key) || "btndeletedata".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
                return;
            }

            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // Data query and data deletion both require the selected model to be one the user
            // manages. Otherwise only a tip naming the model is shown.
            Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();//用户维度控制
            if (manageModelIds.contains(modelId)) {
                openQueryData(key, modelId);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("当前用户不是体系“%1”的管理员。", "BgmdModelList_11", "epm-eb-formplugin", new Object[]{listSelectedRow.getName()}));
            }

        } else if ("btneasupgrade".equals(key)) {// eas升级操作入口
            this.openEASUpgradePage();
        } else if ("btn_openadmin".equals(key)) {
            // 开启管理员模式，打开公告页面
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only more than one row is rejected here. The case with no rows was already cancelled
            // in beforeItemClick, so get(0) has a row.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_announcement");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", modelId);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_openadmin"));
            this.getView().showForm(formShowParameter);
        } else if ("btn_executelog".equals(key) || "btn_executeplan".equals(key)) {// 执行方案，执行日志列表
            FormShowParameter formShowParameter = new FormShowParameter();
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 选中体系时只展示该体系的数据
            if (selectedRows.size() > 0) {
                // With one selected row, the log or plan list is limited to that model. With no
                // selection the list opens without a model parameter, and two or more rows are
                // rejected.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
                formShowParameter.setCustomParam("model", modelId);
            }
            // The key picks the target list: the execute log list for btn_executelog, otherwise
            // the execute plan list.
            formShowParameter.setFormId("btn_executelog".equals(key) ? "eb_mnt_executeloglist" : "eb_mnt_executeplanlist");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setShowTitle(true);
            this.getView().showForm(formShowParameter);
        } else if ("btn_closeadmin".equals(key)) {// 关闭管理员模式，选择变更方案
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Same selection rule as opening admin mode. The close form returns through the
            // callback keyed by btn_closeadmin.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_closeadminmode");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", modelId);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens the upgrade page only for users who hold the model-add permission item.
     */
    private void openEASUpgradePage() {
        long userId = UserUtils.getUserId();
        // A result of 0 from checkItemPermission means the permission is missing, and the upgrade
        // entry throws instead of opening.
        int is = checkItemPermission(userId, 0L, getBizAppId(), "epm_model", "47156aff000000ac");//体系新增权限
        if (is == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有体系新增权限，不可进行EAS升级星瀚操作！", "BgmdModelList_19", "epm-eb-formplugin", new Object[0]));
        }
        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setFormId("eb_easupgrade");
        fsp.setBillFormId("eb_easupgrade_record");
        // The page id joins the form id and this list's page id, so each list page has one fixed
        // upgrade tab id.
        fsp.setPageId(fsp.getFormId() + "_" + this.getView().getPageId());
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
    }

    /**
     * Only called with btnquerydata or btndeletedata, which choose the target form.
     */
    private void openQueryData(String key, Long modelId) {
        FormShowParameter formShow = new FormShowParameter();
        if ("btnquerydata".equals(key)) {
            formShow.setFormId("epm_dataanalyse");
        } else if ("btndeletedata".equals(key)) {
            formShow.setFormId("eb_datadelete");
        }
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.setCustomParam("MODELID", modelId);
        // The page id joins form id, model id and list page id. For example, model 100 queried
        // from page P gives epm_dataanalyse_100_P, so each model gets its own tab per list page.
        formShow.setPageId(formShow.getFormId() + "_" + modelId + "_" + this.getView().getPageId());
        this.getView().showForm(formShow);
    }

    /**
     * Links do nothing special in the F7 lookup. In the main list, clicking a model opens its home
     * page in a sub-tab or activates it if already open. The platform's default link handling is
     * cancelled either way.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String formid = this.getView().getFormShowParameter().getFormId();
        if (!formid.equals("bos_listf7")) {
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            // The focused row may have been deleted since the list loaded. A missing record throws
            // with a request to refresh.
            if (dyna == null) {
                throw new KDBizException(ResManager.loadKDString("体系不存在，请刷新后操作。", "BgmdModelList_20",
                        "epm-eb-formplugin", new Object[0]));
            }
            IFormView mainPageView = this.getView().getMainView();
            Long pkid = dyna.getLong("id");
            // The tab page id is the list page id followed by the model id. For example, page P
            // and model 100 give P100, which is how an already open home page is found.
            String pageId = this.getView().getPageId() + pkid;
            IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
            if (toshowform == null) {
                Map<String, Object> openParameter = new HashMap<String, Object>(16);
                openParameter.put("formId", "epm_modelindexview");
                openParameter.put("pkId", pkid.toString());
                FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
                param.setCustomParam("KEY_MODEL_ID", list.getFocusRowPkId());
                param.setCustomParam("pkId", pkid);
                param.setFormId("epm_modelindexview");
                // Both the parent page id and the parentpageid parameter point to this list's
                // parent view. A list without a parent view would fail here.
                param.setParentPageId(this.getView().getParentView().getPageId());
                param.setPageId(pageId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 传递父界面ID
                param.setCustomParam("parentpageid", this.getView().getParentView().getPageId());
                param.setCaption(isEb() ? ResManager.loadKDString("费用预算体系首页", "BgmdModelList_8", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("预算体系首页", "BgmdModelList_9", "epm-eb-formplugin", new Object[0]));
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setStatus(OperationStatus.VIEW);
                // The home page receives the report type from getReportType, which depends on the
                // application and on new-form mode.
                param.setCustomParam("reporttype", getReportType());
                this.getView().showForm(param);
                args.setCancel(true);
            } else {
                // 已打开则激活该页面
                toshowform.activate();
                // An existing home page is activated and pushed to the client instead of being
                // opened a second time.
                this.getView().sendFormAction(toshowform);
                args.setCancel(true);
            }
        }
    }


    /**
     * Dispatches on the callback key set when a form was opened from itemClick. Each known key
     * refreshes the list, and unknown keys are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IListView listView = (IListView) this.getView();
        switch (actionId) {
            case "modelnew": {
                // The new-model dialog closed without return data is treated as cancelled, and
                // nothing is refreshed or opened.
                if (ObjectUtils.isEmpty(e.getReturnData())) {
                    return;
                }
                listView.clearSelection();
                listView.refresh();
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setFormId("epm_modelindexview");
                param.setStatus(OperationStatus.VIEW);
                // The returned data is passed as KEY_MODEL_ID, so the new model's home page opens
                // next to the refreshed list.
                param.setCustomParam("KEY_MODEL_ID", e.getReturnData());
                param.setCustomParam("reporttype", getReportType());
                param.setCustomParam("view", this.getView().getParentView() != null ? this.getView().getParentView().getPageId() : null);
                this.getView().showForm(param);
                break;
            }
            case "distribute": {
                // 指定管理员返回
                listView.clearSelection();
                listView.refresh();
                break;
            }
            case "modifierclose": {
                listView.clearSelection();
                listView.refresh();
                break;
            }
            case "btn_openadmin": {
                // 关闭开启管理员模式的公告标识页面
                listView.refresh();
                break;
            }
            case "btn_closeadmin": {
                // 关闭管理员模式
                listView.refresh();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles only Donothing operations. On success, the first successful primary key becomes the
     * view's return data and the list is refreshed, with a success tip after modeldel. On failure
     * with error details the list is refreshed; with none, the result message is shown as an
     * error.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 获取当前操作执行产生的结果
        if (e.getSource() instanceof Donothing) {
            // Success needs both the validation result and the operation result to succeed. A
            // validation failure goes to the failure branch.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (issuccess) {
                // get(0) assumes at least one successful primary key when the operation succeeds.
                this.getView().setReturnData(e.getOperationResult().getSuccessPkIds().get(0));
                IListView listView = (IListView) this.getView();
                listView.clearSelection();
                listView.refresh();
                // 如果是删除操作，给于删除成功的提示
                if ("modeldel".equals(e.getOperateKey())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("体系删除成功", "BgmdModelList_10", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                if (errorInfos.size() > 0) {
                    IListView listView = (IListView) this.getView();
                    listView.clearSelection();
                    listView.refresh();
                } else {
                    this.getView().showErrorNotification(e.getOperationResult().getMessage());
                }
            }
        }

    }

    /**
     * Returns false, so this list does not ask the base plugin to check the model.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * 是否是费用预算体系
     */
    protected boolean isEb() {
        return "eb".equals(this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Maps the application to a report type. In eb it is "4", or "6" when the form is in new-form
     * mode; any other application gives "7".
     */
    private String getReportType() {
        String reportType = "4";
        if (isEb()) {
            if (isNewEbForm()) {
                reportType = "6";
            }
        } else {
            reportType = "7";
        }
        return reportType;
    }

    /**
     * Single and double clicks run the same admin-mode check, so neither can select a locked
     * model.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        handleListRowClickEvent(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        handleListRowClickEvent(evt);
    }

    /**
     * Blocks selecting a row only when all of these hold: a row has focus, the business app is BGM
     * or BGRP, the model is in admin mode, and the user is not its manager. The selection is then
     * cleared and the event cancelled.
     */
    private void handleListRowClickEvent(ListRowClickEvent evt) {
        BillList billList = (BillList) this.getControl("billlistap");
        Object pk = null;
        if (billList != null
                && (pk = billList.getFocusRowPkId()) != null
                && (ApplicationTypeEnum.BGM.getAppnum().equals(getBizAppId())
                || ApplicationTypeEnum.BGRP.getAppnum().equals(getBizAppId()))
                && AdminModelUtil.isAdminMode(IDUtils.toLong(pk))
                && !MemberPermHelper.isModelManager(IDUtils.toLong(pk))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前体系运维中，暂不可选。", "BgmdModelList_16", "epm-eb-formplugin", new Object[0]));
            billList.clearSelection();
            evt.setCancel(true);
        }
    }
}
