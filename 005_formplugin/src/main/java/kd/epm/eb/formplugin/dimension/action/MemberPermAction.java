package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

public class MemberPermAction {
    public static final MemberPermAction OPENAPI = null;
    public Object log;

    public MemberPermAction() {
        // GAP: body to write
    }

    public MemberPermAction(IFormView view, IFormPlugin plugin, IDataModel dataModel, IPageCache pageCache, DimManagerInfo dimInfo) {
        // GAP: body to write
    }

    public void beforeAction() {
        // GAP: body to write
    }

    public void doAction() {
        // GAP: body to write
    }

    public void afterAction() {
        // GAP: body to write
    }

    public boolean isCallBack() {
        // GAP: body to write
        return false;
    }

    public boolean isBeforeAction() {
        // GAP: body to write
        return false;
    }

    public DimManagerInfo getDimInfo() {
        // GAP: body to write
        return null;
    }

    public Object getBizEntityNumber() {
        // GAP: body to write
        return null;
    }

    public void setBeforeAction(boolean beforeAction) {
        // GAP: body to write
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public Object getPageCache() {
        // GAP: body to write
        return null;
    }

    public void writeLog(String opName, String opDescription) {
        // GAP: body to write
    }

    public Object getPlugin() {
        // GAP: body to write
        return null;
    }

    public IModelCacheHelper getModelCache(Object modelId) {
        // GAP: body to write
        return null;
    }

    public void setDoAction(boolean doAction) {
        // GAP: body to write
    }

    public boolean isDoAction() {
        // GAP: body to write
        return false;
    }

    public Object getStats() {
        // GAP: body to write
        return null;
    }
}
