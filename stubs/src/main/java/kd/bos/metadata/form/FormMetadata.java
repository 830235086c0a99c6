/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

/** A form's metadata: the entity it shows. */
public class FormMetadata {

    private final Object entityId;

    public FormMetadata() {
        this(null);
    }

    public FormMetadata(Object entityId) {
        this.entityId = entityId;
    }

    public Object getEntityId() {
        return entityId;
    }
}
