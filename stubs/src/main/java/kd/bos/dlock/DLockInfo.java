/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dlock;

public class DLockInfo {

    public Object getKey() {
        return null;
    }

    public int getWaitingLocks() {
        return 0;
    }

    public Object getCreateTime() {
        return null;
    }

    public String getDesc() {
        return null;
    }
}
