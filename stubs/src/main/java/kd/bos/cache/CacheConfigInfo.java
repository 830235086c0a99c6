/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

public class CacheConfigInfo {

    public void setTimeout(int timeout) {
    }

    public void setMaxItemSize(int maxItemSize) {
    }

    public void setMaxMemSize(int maxMemSize) {
    }
}
