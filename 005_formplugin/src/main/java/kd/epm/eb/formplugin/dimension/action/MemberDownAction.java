/*
 * Moves the selected member down by reusing MemberUpAction with its direction flag reversed.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-成员下移：与同一上级下排在后面的成员交换顺序号。
 */
public class MemberDownAction extends MemberUpAction {

    public MemberDownAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Returning false is the only override in this class; all checks and the move itself are
     * inherited from MemberUpAction.
     */
    @Override
    protected boolean isUp() {
        return false;
    }
}
