package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    /**
     * 控制页签
     *
     * @param tabInfos
     */
    private void handleTab(List<TabInfo> tabInfos) {
        // The tab control is built fresh on each call and its metadata replaces that of
        // "reporttab" on the view.
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        TabManager tabManager = getTaskTabManager();
        // A key already present keeps its tab but takes the new user objects and name; the last
        // entry in the list ends up as the selected tab.
        tabInfos.forEach(e -> {
            TabInfo tabInfo = tabManager.searchTab(e.getTabKey());
            if (tabInfo == null) {
                tabManager.addTabInfo(e);
            } else {
                tabInfo.setUserObjects(e.getUserObjects());
                tabInfo.setTabName(e.getTabName());
            }
            tabManager.setSelectTabInfo(e.getTabKey());
        });
        List<String> keys = new ArrayList<>(16);
        // Each tab in the manager, old and new, becomes a page, so tabs opened earlier stay shown
        // when more are added.
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);

        // The busy tip is set on the whole "reporttab" control; each page then gets its own update
        // marking it closable.
        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> {
            getView().updateControlMetadata(key, closeMap);
        });
        // The manager is cached again after the changes, so later requests see the added, renamed
        // and selected tabs.
        cacheTaskTabManager();
    }


    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    private String[] enableToolbarItemList() {
        return new String[]{"btn_save", "btn_commit", "btn_calculate", "btn_dataunit"};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String name = e.getProperty().getName();
        if ("year".equals(name)) {
            Long modelId = getModelId();
            // The year F7 lists members of the budget period dimension of the current model, so it
            // cannot open before a model is set.
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin", new Object[0]));
            }

            // With no "yearIds" in the page cache the set stays empty, and the "in" filter then
            // lets no year be chosen.
            Set<Long> ids = new HashSet<>(16);
            String yearIds = getView().getPageCache().get("yearIds");
            if (StringUtils.isNotEmpty(yearIds)) {
                ids = SerializationUtils.deSerializeFromBase64(yearIds);
            }

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.addCustomFilter(new QFilter("id", "in", ids));
            NewF7Utils.openF7(e, f7Param);
        } else {
            RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
        }

    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit)afterF7SelectEvent.getSource()).getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        if(f7Keys.contains(name)) {
            // The attachment button is enabled when the report process status check passes or a
            // template attachment exists for the current page members.
            getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(getModelId(),getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null,"btn_attachement");
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // "spreadf7" takes its dimension from the page cache, and "year" is always the budget
        // period; other keys are resolved from the F7 key.
        if (controlKey.equals("spreadf7")) {
            return this.getPageCache().get("spreadf7_dimNumber");
        } else if ("year".equals(controlKey)) {
            return "BudgetPeriod";
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }


    /**
     * Collects the distinct models of the decomposed tasks that pass the current-user filter; with
     * no rows the set is empty.
     */
    public Set<Long> getModelIdsByTasks() {
        QFBuilder qb = new QFBuilder();
        filterCurrentUser(qb);

        Set<Long> modelIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_taskdecompose_entity", "task.model as model",
                qb.toArray(), null)) {
            // try-with-resources closes the DataSet even if reading a row fails.
            if(dataSet != null) {
                for (Row row : dataSet) {
                    modelIds.add(row.getLong("model"));
                }
            }
        }
        return modelIds;
    }


    private Long modelId = 0L;
    /**
     * A modelId of 0 means unset. The field is filled from the page cache on first use, and a
     * cached value of "0" or an empty value is ignored.
     */
    @Override
    public Long getModelId() {
        if (modelId != 0) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            // A cached value that is not numeric makes parseLong throw.
            this.modelId = Long.parseLong(modelIdStr);
        }
        return modelId;
    }

    /**
     * Writes both the page cache and the field, so later calls on this plugin and later plugin
     * instances for the same page read the same model.
     */
    public void cacheModelId(Long modelId) {
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.modelId = modelId;
    }

    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public String getUserRole() {
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public String getBizAppId() {
        return "bgm";
    }


    /**
     * 是否要做修改前校验
     *
     * @return true，做校验
     */
    @Override
    public boolean isCheckModel() {
        return true;
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Permission is checked before the admin mode check; "exit1" and "exit" are passed to it
        // in a set.
        checkPermission(getView(), evt.getItemKey());
        // 管理员模式设置
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), getView(), Sets.newHashSet("exit1", "exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only sources that are a Control have a key to check permission against.
        if (evt.getSource() instanceof Control) {
            Control src = (Control) evt.getSource();
            checkPermission(getView(), src.getKey());
        }

        // 管理员模式设置
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));

    }


}
