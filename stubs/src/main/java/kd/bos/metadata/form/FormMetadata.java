/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class FormMetadata {

    public Object getEntityId() {
        return null;
    }
}
