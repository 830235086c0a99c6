/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
