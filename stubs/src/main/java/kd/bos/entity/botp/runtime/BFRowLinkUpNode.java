/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.botp.runtime;

public class BFRowLinkUpNode {

    public BFRowId getRowId() {
        return null;
    }

    public java.util.Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return null;
    }
}
