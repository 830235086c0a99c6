package kd.epm.eb.business.expr;

import java.util.List;

public class CubeIterator {

    public void addDimension(String dimNumber, List itrMemberList) {
        // GAP: body to write
    }

    public List<String> getDimNumbers() {
        // GAP: body to write
        return null;
    }

    public boolean hasNext() {
        // GAP: body to write
        return false;
    }

    public Member[] next() {
        // GAP: body to write
        return null;
    }

    public long size() {
        // GAP: body to write
        return 0L;
    }
}
