/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

public interface CommitListener {

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
