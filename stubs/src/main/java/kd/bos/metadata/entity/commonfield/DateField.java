/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends DateTimeField {

    public void setId(String key) {
    }

    public void setKey(String key) {
    }

    public void setMustInput(Boolean mustInput) {
    }
}
