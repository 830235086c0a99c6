/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class Cell {

    private final Member[] memberContext;

    private final Object value;

    public Cell(Member[] memberContext, Object value) {
        this.memberContext = memberContext;
        this.value = value;
    }

    public Member[] getMemberContext() {
        return memberContext;
    }

    public Object getValue() {
        return value;
    }
}
