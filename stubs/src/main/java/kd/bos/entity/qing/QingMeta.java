/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.qing;

public class QingMeta {

    public void addColumn(Field field) {
    }

    public void addParentChildDimension(ParentChildDimension pcd) {
    }
}
