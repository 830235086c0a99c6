/*
 * Serializable hook with empty default methods taking a SpreadLockContext or a
 * FixSpreadLockContext; implementers override whichever they need.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.io.Serializable;

public interface ISpreadLockControl extends Serializable {
    default void control(SpreadLockContext styleControlContext) {
    };

    default void controlfix(FixSpreadLockContext styleControlContext) {
    }
}
