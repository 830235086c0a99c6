/*
 * Empty serializable type with no fields or methods.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class CentralAppBillApproveInfo implements Serializable {
}
