/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity;

public class EntityMetadata {

    public Object getItems() {
        return null;
    }

    public MainEntity getRootEntity() {
        return null;
    }
}
