package kd.epm.eb.olap.api.base;

import java.io.Serializable;

/**
 * Named options carried by a cube or a request, such as IGNORE_PERM_READ or DATA_GET_ALL.
 */
public interface IKDProperties extends Serializable {

    void setPropertyValue(String key, IKDValue value);

    IKDValue getPropertyValue(String key);

    /**
     * True when the property is set to the flag TRUE or to the text "true" (any case).
     */
    boolean isTrue(String key);
}
