/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

public class ListColumn extends AbstractListColumn {

    public Object getKey() {
        return key;
    }
}
