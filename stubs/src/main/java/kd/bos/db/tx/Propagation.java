/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED, REQUIRES_NEW, NOT_SUPPORTED;
}
