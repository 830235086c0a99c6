package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The parameter of a member picker. It comes with the page as JSON under "Member_F7_Param"; the
 * picker keeps its working copy in the page cache ("Member_F7_Cache") with a version
 * ("Member_F7_Cache_Version"), so a copy held by a plugin instance can tell it is out of date.
 */
public interface IMemberF7Parameter {

    default IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    default IModelCacheHelper getModelCache(Long modelId) {
        return getModelCache(modelId, false);
    }

    default void beforePackageData(BeforePackageDataEvent evt) {
    }

    default void pageRelease(EventObject e) {
    }

    default void entryGridBindData(EntryGridBindDataEvent e) {
    }

    default String getF7ParamVersion(IPageCache pageCache) {
        return pageCache.get(F7Constant.F7_CACHE_VERSION);
    }

    default MemberF7Parameter getF7FromCache(IPageCache pageCache) {
        String json = pageCache.get(F7Constant.F7_CACHE);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, MemberF7Parameter.class);
    }

    /**
     * The parameter the page works with: the cached copy, or else the one the page was opened
     * with, which is then cached. It is checked and its model, dimension and view are loaded.
     */
    default MemberF7Parameter loadF7Parameter(IFormView view, IPageCache pageCache) {
        MemberF7Parameter f7Param = getF7FromCache(pageCache);
        if (f7Param == null) {
            String json = (String) view.getFormShowParameter().getCustomParam(F7Constant.F7_PARAMETER);
            if (StringUtils.isEmpty(json)) {
                return null;
            }
            f7Param = JSON.parseObject(json, MemberF7Parameter.class);
            f7Param.check();
            f7Param.loadData();
            cacheF7Parameter(pageCache, f7Param);
        } else {
            f7Param.check();
            f7Param.loadData();
        }
        return f7Param;
    }

    /**
     * Keeps the parameter in the page cache under a new version.
     */
    default void cacheF7Parameter(IPageCache pageCache, MemberF7Parameter f7Param) {
        if (f7Param == null) {
            pageCache.remove(F7Constant.F7_CACHE);
            pageCache.remove(F7Constant.F7_CACHE_VERSION);
            return;
        }
        long version = (f7Param.getVersion() == null ? 0L : f7Param.getVersion()) + 1;
        f7Param.setVersion(version);
        pageCache.put(F7Constant.F7_CACHE, JSON.toJSONString(f7Param));
        pageCache.put(F7Constant.F7_CACHE_VERSION, String.valueOf(version));
    }

    default String getCacheNodeId(IPageCache pageCache) {
        return pageCache.get(F7Constant.NODE_CACHE_SELECT);
    }

    default void cacheNodeId(IPageCache pageCache, String nodeId) {
        if (nodeId == null) {
            pageCache.remove(F7Constant.NODE_CACHE_SELECT);
        } else {
            pageCache.put(F7Constant.NODE_CACHE_SELECT, nodeId);
        }
    }

    IPageCache getPageCache();

    /**
     * Whether a tree node belongs to the variables: one of the variable group nodes, or a node of
     * the cached variable tree.
     */
    default boolean hasVarType(Long nodeId) {
        if (nodeId == null) {
            return false;
        }
        if (F7Constant.VAR_TYPE_ID.equals(nodeId) || F7Constant.MULTI_VAR_ID.equals(nodeId)
                || F7Constant.SINGLE_VAR_ID.equals(nodeId)) {
            return true;
        }
        TreeNode varRoot = F7TreeUtils.getCacheTreeNodeData(getPageCache(), F7Constant.CACHE_TREE_VAR_NODE_DATA,
                new LogStats("member-f7:"));
        return varRoot != null && varRoot.getTreeNode(nodeId.toString(), 20) != null;
    }

    /**
     * Gives the chosen members back to the opener in the form the parameter asks for, and closes
     * the picker.
     */
    default void returnSelectedData(IFormView view, MemberF7Parameter f7Param, Map<String, List<String>> selected,
                                    Map<String, Object> dataParams) {
        view.returnDataToParent(NewF7Utils.returnData(f7Param, selected, dataParams));
        view.close();
    }
}
