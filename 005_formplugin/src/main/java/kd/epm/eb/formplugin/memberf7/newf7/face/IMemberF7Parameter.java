package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public interface IMemberF7Parameter {

    default IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        // GAP: body to write
        return null;
    }

    default void beforePackageData(BeforePackageDataEvent evt) {
        // GAP: body to write
    }

    default void pageRelease(EventObject e) {
        // GAP: body to write
    }

    default void entryGridBindData(EntryGridBindDataEvent e) {
        // GAP: body to write
    }

    default String getF7ParamVersion(IPageCache pageCache) {
        // GAP: body to write
        return null;
    }

    default MemberF7Parameter getF7FromCache(IPageCache pageCache) {
        // GAP: body to write
        return null;
    }

    default MemberF7Parameter loadF7Parameter(Object view, IPageCache pageCache) {
        // GAP: body to write
        return null;
    }

    default IModelCacheHelper getModelCache(Long modelId) {
        // GAP: body to write
        return null;
    }

    default String getCacheNodeId(IPageCache pageCache) {
        // GAP: body to write
        return null;
    }

    default boolean hasVarType(Long value) {
        // GAP: body to write
        return false;
    }

    default void returnSelectedData(Object view, MemberF7Parameter memberF7Parameter, Map map, Map dataParams) {
        // GAP: body to write
    }

    default void cacheNodeId(IPageCache pageCache, String nodeId) {
        // GAP: body to write
    }

    default void cacheF7Parameter(IPageCache pageCache, MemberF7Parameter f7Param) {
        // GAP: body to write
    }
}
