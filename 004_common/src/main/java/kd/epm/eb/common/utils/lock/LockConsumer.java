/*
 * A callback that Lock.lock runs while holding its distributed lock.
 */
package kd.epm.eb.common.utils.lock;

public interface LockConsumer {

    void handler();
}
