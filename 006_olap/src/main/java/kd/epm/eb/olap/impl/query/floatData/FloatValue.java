package kd.epm.eb.olap.impl.query.floatData;

import java.io.Serializable;

/**
 * One value of a floating row read by a float query.
 */
public class FloatValue implements Serializable {

    private static final long serialVersionUID = 5069414905651213542L;
}
