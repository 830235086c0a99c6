package kd.epm.eb.olap.api.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Value of one OLAP cell or one request property: a decimal, a text, a date, a whole number or a
 * flag, kept as the object it was given.
 */
public interface IKDValue extends Serializable {

    Object getValue();

    boolean isDecimal();

    BigDecimal getDecimal();

    void setDecimal(BigDecimal value);

    boolean isString();

    String getString();

    boolean isDate();

    /**
     * The value read as a flag: TRUE, or the text "true" (any case) or "1".
     */
    Boolean getBoolean();
}
