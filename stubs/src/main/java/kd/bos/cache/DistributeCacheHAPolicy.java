/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean value, boolean value2) {
    }
}
