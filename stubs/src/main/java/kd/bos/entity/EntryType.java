/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

/** The row type of an entry (a collection property of an entity). */
public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
