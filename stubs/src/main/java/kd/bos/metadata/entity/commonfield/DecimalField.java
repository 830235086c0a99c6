/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public void setId(String key) {
    }

    public void setKey(String key) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setMustInput(Boolean mustInput) {
    }

    public void setScale(int scale) {
    }

    public void setPrecision(int precision) {
    }

    public void setDataScope(String dataScope) {
    }
}
