/*
 * Opens the selected dimension's member form in add-new mode in a sub tab, to create a child under
 * the selected member. It adds a depth limit on top of the inherited checks. It passes as custom
 * parameters the parent id and number, the child's level, the dimension and model identifiers, the
 * view id and the page ids. When the tab closes, the owning plugin's refreshMemberCloseBack
 * handler refreshes the member tree. BudgetPeriodAddNewAction reuses this class behind an extra
 * gate.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-新增成员：在所选成员下新增下级，打开维度的成员界面（新增），关闭后刷新成员树。
 * 成员层级不能超过 20 级。
 */
public class MemberAddNewAction extends MemberPermAction {

    /** 成员最大层级 */
    protected static final int MAX_LEVEL = 20;

    public MemberAddNewAction(@NotNull IFormView view,
                              @NotNull IFormPlugin plugin,
                              @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache,
                              @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops here when the inherited check has already failed, so the level check never reads
        // the member or overrides that result.
        if (!isBeforeAction()) {
            return;
        }
        // MAX_LEVEL is protected so subclasses share it. A parent at level 19 yields a child at
        // level 20 and is allowed. A parent at level 20 would yield level 21, so it is blocked and
        // new members never go deeper than 20.
        if (getDimInfo().getMember().getLevel() >= MAX_LEVEL) {
            getView().showTipNotification(ResManager.loadResFormat("成员层级不能超过%1级。", "MemberAddNewAction_0",
                    "epm-eb-formplugin", MAX_LEVEL));
            setBeforeAction(false);
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        // The inherited doAction can mark the action as not done; in that case the member form is
        // not opened.
        if (!isDoAction()) {
            return;
        }
        String memberKey = getDimInfo().getDimension().getMembermodel();
        String dimensionName = getDimInfo().getDimension().getName();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(memberKey);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 上级成员及新成员的层级
        showParameter.setCustomParam("id", String.valueOf(getDimInfo().getMemberId()));
        // The child sits one level below the parent and the value travels as a string: a parent at
        // level 3 sends "4".
        showParameter.setCustomParam("level", String.valueOf(getDimInfo().getMember().getLevel() + 1));
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("memberKey", memberKey);
        showParameter.setCustomParam("model", String.valueOf(getDimInfo().getModelId()));
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        // "0" marks a fresh page rather than add-and-continue.
        showParameter.setCustomParam("addcontinue", "0");
        // The current view's page id is sent as both pageid and parentpageid, and is also set as
        // the real parent page id of the new tab.
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCustomParam("parentpageid", getView().getPageId());
        showParameter.setCustomParam("parentNumber", getDimInfo().getMember().getNumber());
        showParameter.setParentPageId(getView().getPageId());
        showParameter.setCaption(ResManager.loadResFormat("%1成员", "DimensionMemberBaseEdit_3", "epm-eb-formplugin", dimensionName));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }
}
