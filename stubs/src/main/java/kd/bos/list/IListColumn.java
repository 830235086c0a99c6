/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

public interface IListColumn {

    default void setVisible(int visible) {
    }

    default Object getListFieldKey() {
        return null;
    }

    default void setTextAlign(String textAlign) {
    }
}
