/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {

    default ITreeModel getTreeModel() {
        return null;
    }
}
