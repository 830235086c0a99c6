/** Stand-in for the host platform's class of this name: the base of tree list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.list.ITreeListView;

public class StandardTreeListPlugin extends AbstractListPlugin {

    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }
}
