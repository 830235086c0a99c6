/*
 * Tree list plugin that narrows the tree to nodes matching the form's custom parameters. On
 * initialize it turns each parameter into an equality condition and adds the combined filter to
 * the tree model's filters.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.exception.KDBizException;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class MultiMemberTreePlugin extends StandardTreeListPlugin {

    @Override
    public void initialize() {
        ITreeListView treeView = getTreeListView();
        if (treeView != null) {
            ITreeModel treeModel = treeView.getTreeModel();
            if (treeModel instanceof TreeListModel) {
                TreeListModel treeListModel = (TreeListModel) treeModel;
                QFilter qfUserdefineds = new QFilter("1", "=", 1);
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                // Opening without custom parameters raises KDBizException, so the caller must pass
                // at least one.
                if (params == null || params.isEmpty())
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "MultiMemberTreePlugin_0", "epm-eb-budget", new Object[0]));
                // Search keys are removed from the form's own parameter map so they never become
                // filter conditions.
                params.remove("searchValueMap");
                params.remove("searchFields");
                // When mbg_queryFilter is present, only its nested map, which must be a non-empty
                // Map, supplies conditions. Otherwise every remaining parameter is used, each
                // and-ed onto the always-true base filter as key = value.
                if (params.containsKey("mbg_queryFilter")) {
                    Map<String, Object> _params = (Map<String, Object>) params.get("mbg_queryFilter");
                    if (_params == null || _params.isEmpty())
                        throw new KDBizException(ResManager.loadKDString("请选择体系。", "DatasetAccountTreePlugin_0", "epm-eb-formplugin", new Object[0]));
                    for (Map.Entry<String, Object> entry : _params.entrySet())
                        qfUserdefineds.and(new QFilter(entry.getKey(), "=", entry.getValue()));
                } else {
                    for (Map.Entry<String, Object> entry : params.entrySet())
                        qfUserdefineds.and(new QFilter(entry.getKey(), "=", entry.getValue()));
                }
                treeListModel.getTreeFilter().add(qfUserdefineds);
            }
        }
    }
}
