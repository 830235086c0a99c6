/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.plugin;

import kd.bos.list.ITreeListView;

public class StandardTreeListPlugin {

    public void initialize() {
    }

    public ITreeListView getTreeListView() {
        return null;
    }

    public Object getView() {
        return null;
    }
}
