/*
 * Holds two match flags, matchGivePerm and matchMembPerm, set through the constructor or the
 * setters; the no-argument constructor leaves both false.
 */
package kd.epm.eb.common.cache.impl.perm;

public class ContainResult {

    private boolean matchGivePerm;
    private boolean matchMembPerm;

    public ContainResult() {
    }

    public ContainResult(boolean matchGivePerm, boolean matchMembPerm) {
        this.matchGivePerm = matchGivePerm;
        this.matchMembPerm = matchMembPerm;
    }

    public boolean isMatchGivePerm() {
        return matchGivePerm;
    }

    public void setMatchGivePerm(boolean matchGivePerm) {
        this.matchGivePerm = matchGivePerm;
    }

    public boolean isMatchMembPerm() {
        return matchMembPerm;
    }

    public void setMatchMembPerm(boolean matchMembPerm) {
        this.matchMembPerm = matchMembPerm;
    }
}
