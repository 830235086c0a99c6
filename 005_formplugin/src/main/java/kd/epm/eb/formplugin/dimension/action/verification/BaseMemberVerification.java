/*
 * Checks whether a dimension-member management action may run, before it runs. verification()
 * picks a check from the action key: add, edit and delete have their own checks, and any other key
 * goes to verifyOther, which handles cut, paste and move. Each check is a protected hook that
 * subclasses can override. A failed check shows a message on the view and returns false. The paste
 * check throws KDBizException instead when the call comes from the open API. The dimension info,
 * action, plugin, view and page cache are fixed at construction and read through the getters.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员管理操作校验抽象类
 */
public abstract class BaseMemberVerification implements IVerification {

    /**
     * 维度信息
     */
    private final DimManagerInfo dimInfo;

    /**
     * 即将执行action
     */
    private final IAction action;

    /**
     * 维度管理的插件
     */
    private final IFormPlugin plugin;

    /**
     * 用于显示报错信息
     */
    private final IFormView view;

    /**
     * 页面缓存
     */
    private IPageCache pageCache;


    protected DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    protected IAction getAction() {
        return action;
    }

    protected IFormView getView() {
        return view;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    // 本地cache上下文
    private IModelCacheHelper modelCache = null;
    /**
     * Marker compared with the view's page id in getBizEntityNumber to tell open-API calls apart
     * from form calls.
     */
    protected static final String OPENAPI = "openapi";

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * All five collaborators are required; the checks dereference dimInfo, action and view without
     * null checks.
     */
    public BaseMemberVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action,
                                  @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        this.dimInfo = dimInfo;
        this.action = action;
        this.plugin = plugin;
        this.view = view;
        this.pageCache = pageCache;
    }

    /**
     * Keys other than btn_addmember, btn_editmember and btn_delmember fall through to verifyOther,
     * so unknown keys end up passing there.
     */
    @Override
    public boolean verification() {
        boolean verify;

        switch (action.getActionKey()) {
            case "btn_addmember":
                verify = verifyAddNew();
                break;
            case "btn_editmember":
                verify = verifyEdit();
                break;
            case "btn_delmember":
                verify = verifyDelete();
                break;
            default:
                verify = verifyOther();
        }
        return verify;
    }

    /**
     * Shared by delete and cut. It refuses only when the member's parent has a sibling member
     * numbered parentNumber + "._inv" and this member is the parent's last child. Any member
     * missing from the cache passes.
     */
    private boolean verifyCosmicMember() {
        DimManagerInfo dimInfo = getDimInfo();
        String dimensionNumber = dimInfo.getDimension().getNumber();
        long memberId = dimInfo.getMemberId();

        // Reads the model cache from ModelCacheContext by model id, not from the modelCache field,
        // so setModelCache has no effect on this check.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dimInfo.getModel().getId());
        Member member = modelCache.getMember(dimensionNumber, memberId);
        if (member != null) {
            String parentNumber = member.getParentNumber();
            Member cosmicMember = modelCache.getMember(dimensionNumber, parentNumber + "._inv");
            if (cosmicMember != null) {
                Member parentMember = modelCache.getMember(dimensionNumber, parentNumber);
                // 上级有未处理完的调整记录时，至少需保留一个下级成员
                List<Member> children = parentMember.getChildrenNotWithCosmic();
                // The children list leaves out the "._inv" member. Exactly one remaining child
                // means removing this member would leave the parent with no real children, so the
                // action is refused.
                if (children.size() == 1) {
                    getView().showMessage(ResManager.loadResFormat(
                            "%1的上级有未处理的审批调整记录，不允许变成明细成员，至少需有一个下级成员。",
                            "DimMemBaseAction_56", "epm-eb-cube", new Object[]{member.getName()}));
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 新增成员校验
     *
     * @return 是否通过
     */
    protected boolean verifyAddNew() {
        // 判断是否不区分成员,不区分成员不允许新增下级
        String memberNumber = getDimInfo().getMember().getNumber();
        // A preset member whose number is the dimension short number plus "None" cannot get
        // children. For example, short number "Ac" gives "AcNone".
        String memberSource = getDimInfo().getMember().getMembersource();
        String noneNumber = getDimInfo().getDimension().getShortNumber() + "None";
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)
                && noneNumber.equals(memberNumber)) {
            getView().showTipNotification(ResManager.loadKDString("不区分成员不允许新增下级。", "DefinedDimensionAction_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        // 判断当前成员是否是可新增子节点
        QFilter qFilter = new QFilter("id", "=", getDimInfo().getMember().getId());
        // Loads only the disable flag of the member's row in the dimension's member entity. If no
        // row is found, the result is null and the check passes.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDimInfo().getDimension().getMembermodel(),
                "disable", qFilter.toArray());
        if (dynamicObject != null && dynamicObject.getBoolean("disable")) {
            getView().showTipNotification(ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 编辑校验
     *
     * @return 是否通过
     */
    protected boolean verifyEdit() {
        return true;
    }

    /**
     * 删除校验
     *
     * @return 是否通过
     */
    protected boolean verifyDelete() {
        int level = getDimInfo().getMember().getLevel();
        // Level 1 or lower is the dimension root, so deleting it is always refused.
        if (level <= 1) {
            getView().showTipNotification(ResManager.loadKDString("不可删除维度成员根节点", "DimMemBaseAction_2", "epm-eb-cube", new Object[0]));
            return false;
        }

        String memberSource = getDimInfo().getMember().getMembersource();
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            getView().showTipNotification(ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube", new Object[0]));
            return false;
        }

        // Reached only for non-root, non-preset members; the last step is the parent-child check
        // shared with cut.
        return verifyCosmicMember();
    }

    /**
     * 剪切、粘贴、移动校验
     *
     * @return 是否通过
     */
    protected boolean verifyOther() {
        // Action keys not listed below keep the default true and pass.
        boolean verify = true;
        switch (getAction().getActionKey()) {
            case "btn_cut":
                verify = verifyCut();
                break;
            case "btn_paste":
                verify = verifyPaste();
                break;
            case "btn_downmove":
            case "btn_upmove":
                verify = verifyMove();
                break;
            default:
                break;
        }
        return verify;
    }

    /**
     * 剪切校验
     *
     * @return 是否通过
     */
    protected boolean verifyCut() {
        // Cutting removes the member from its parent, just as deleting does, so it uses the same
        // check.
        return verifyCosmicMember();
    }

    /**
     * 粘贴校验
     *
     * @return 是否通过
     */
    protected boolean verifyPaste() {
        // 不区分成员不允许新增下级
        int level = getDimInfo().getMember().getLevel();
        String memberSource = getDimInfo().getMember().getMembersource();
        // Refuses only when all three conditions hold: the target is at level 2, it is preset, and
        // its member model has user-defined dimensions.
        if (level == 2
                && MemberSourceEnum.PRESET.getIndex().equals(memberSource)
                && BgDimensionServiceHelper.hasUserDefinedDimension(getDimInfo().getDimension().getMembermodel())) {
            // Open-API calls get an exception rather than a false return, so the API caller
            // receives the message directly.
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不区分成员不允许新增下级。", "DefinedDimensionAction_2", "epm-eb-cube", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("不区分成员不允许粘贴下级。", "DefinedDimensionAction_1", "epm-eb-cube", new Object[0]));
            return false;
        }
        // 判断当前成员是否是可新增子节点
        QFilter qFilter = new QFilter("id", "=", getDimInfo().getMember().getId());
        // Same disabled-member lookup as in verifyAddNew; a missing row passes.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDimInfo().getDimension().getMembermodel(),
                "disable", qFilter.toArray());
        if (dynamicObject != null && dynamicObject.getBoolean("disable")) {
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 移动校验
     *
     * @return 是否通过
     */
    protected boolean verifyMove() {
        // 预置成员不允许移动
        String memberSource = getDimInfo().getMember().getMembersource();
        // Up-move and down-move both come here; preset members are refused whatever their level.
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            getView().showTipNotification(ResManager.loadKDString("预置成员不允许移动。", "DimMemBaseAction_4", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取本次操作的实体标识
     *
     * @return 实体标识
     */
    protected String getBizEntityNumber() {
        // An open-API page id returns the marker itself. Otherwise the result is the name of the
        // data entity type of the view's model.
        if (OPENAPI.equals(getView().getPageId())) {
            return OPENAPI;
        }
        return getView().getModel().getDataEntityType().getName();
    }
}
