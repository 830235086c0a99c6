/*
 * Builds the IAction object for a dimension-member operation used outside the dimension manager
 * page. getAction maps each DimMembActionEnum value to a concrete action class. ADDCHILD,
 * ADDBROTHER and ADDAGAIN all share MemberAddNewAction, and any unmapped value falls back to
 * MemberPermAction. getMemberPermAction always builds a MemberPermAction, but the caller chooses
 * the button key separately from the permission key. buildDim packs the model, dimension and
 * member ids into the DimManagerInfo that every action constructor takes.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 在维度管理之外（成员编辑界面、报表粘贴新增成员等）构造维度成员操作。
 */
public class ActionFactory {

    /**
     * 只做成员权限校验的操作
     *
     * @param actionKey 触发操作的按钮标识
     * @param actionEnum 需要的成员权限
     */
    public static IAction getMemberPermAction(IFormView view, IFormPlugin plugin, IDataModel dataModel, IPageCache pageCache,
                                              DimManagerInfo dimInfo, String actionKey, DimMembActionEnum actionEnum) {
        // The action key and the permission key are set independently here. A button whose key
        // differs from the enum's key can therefore still be checked against that enum's
        // permission.
        IAction action = new MemberPermAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey(actionKey);
        action.setPermKey(actionEnum.getKey());
        return action;
    }

    /**
     * Passes the boxed ids to the DimManagerInfo constructor as given, without checking or
     * converting them.
     */
    public static DimManagerInfo buildDim(Long modelId, Long dimensionId, Long memberId) {
        return new DimManagerInfo(modelId, dimensionId, memberId);
    }

    /**
     * 按成员操作类型构造操作；没有对应操作时只做权限校验
     */
    public static IAction getAction(DimMembActionEnum actionEnum, IFormView view, IFormPlugin plugin, IDataModel dataModel,
                                    IPageCache pageCache, DimManagerInfo dimInfo) {
        IAction action;
        switch (actionEnum) {
            case ADDCHILD:
            case ADDBROTHER:
            case ADDAGAIN:
                action = new MemberAddNewAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case DELETE:
                action = new MemberDeleteAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case CUT:
                action = new MemberCutAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case PASTE:
                action = new MemberPasteAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case MOVEUP:
                action = new MemberUpAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case MOVEDOWN:
                action = new MemberDownAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case EDIT:
                action = new MemberEditAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case SYSIMP:
                action = new MemberSysImportAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            // Any enum value not listed above gets a MemberPermAction, so a permission check still
            // exists even though no specific behaviour is mapped.
            default:
                action = new MemberPermAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
        }
        // Both keys come from the same enum here, unlike getMemberPermAction, so the button key
        // always equals the permission key.
        action.setActionKey(actionEnum.getKey());
        action.setPermKey(actionEnum.getKey());
        return action;
    }
}
