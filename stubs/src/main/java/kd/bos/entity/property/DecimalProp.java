/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalProp extends FieldProp {

    /** A decimal field holds 0 until it is set, as the host's. */
    public DecimalProp() {
        setDefaultValue(java.math.BigDecimal.ZERO);
    }

    public void setDbType(int dbType) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    private Integer scale;
    public void setScale(int scale) {
        this.scale = scale;
    }

    public Object getPrecision() {
        return null;
    }

    public Object getScale() {
        return scale;
    }

    public String getDataScope() {
        return null;
    }
}
