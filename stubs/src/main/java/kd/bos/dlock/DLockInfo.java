/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dlock;

public class DLockInfo {

    public String getKey() {
        return "";
    }

    public int getWaitingLocks() {
        return 0;
    }

    public java.util.Date getCreateTime() {
        return new java.util.Date(0L);
    }

    public String getDesc() {
        return null;
    }
}
