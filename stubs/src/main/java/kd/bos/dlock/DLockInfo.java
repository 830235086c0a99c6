/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dlock;

/** A lock held: its key, the description it was created with and when it was taken. Nothing waits here. */
public class DLockInfo {

    private final String key;
    private final String desc;
    private final java.util.Date createTime = new java.util.Date();
    final DLock owner;

    DLockInfo(String key, String desc, DLock owner) {
        this.key = key;
        this.desc = desc;
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public int getWaitingLocks() {
        return 0;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public String getDesc() {
        return desc;
    }
}
