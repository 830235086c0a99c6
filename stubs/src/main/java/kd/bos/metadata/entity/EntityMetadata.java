/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final java.util.List<Object> items = new java.util.ArrayList<>();

    public java.util.List<Object> getItems() {
        return items;
    }

    private final MainEntity rootEntity = new MainEntity();
    public MainEntity getRootEntity() {
        return rootEntity;
    }
}
