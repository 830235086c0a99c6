/*
 * Empty serializable class with no fields or methods, so it carries no state.
 */
package kd.epm.eb.common.pojo.MultiDim;

import java.io.Serializable;

public class MultiDimMembRow implements Serializable {

}
