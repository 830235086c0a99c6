package kd.epm.eb.olap.api.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Value of one OLAP cell or one request property: a decimal, a text, a date, a whole number or a
 * flag, kept as the object it was given.
 */
public interface IKDValue extends Serializable {

    Object getValue();

    void setValue(Object value);

    boolean isNull();

    boolean isDecimal();

    BigDecimal getDecimal();

    void setDecimal(BigDecimal value);

    boolean isString();

    String getString();

    boolean isDate();

    Date getDate();

    boolean isLong();

    Long getLong();

    boolean isInt();

    Integer getInt();

    boolean isBoolean();

    Boolean getBoolean();
}
