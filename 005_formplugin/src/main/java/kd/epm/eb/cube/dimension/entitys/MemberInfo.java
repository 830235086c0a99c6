package kd.epm.eb.cube.dimension.entitys;

import java.util.Stack;

public class MemberInfo {

    public Object getLongnumber() {
        // GAP: body to write
        return null;
    }

    public int getLevel() {
        // GAP: body to write
        return 0;
    }

    public long getId() {
        // GAP: body to write
        return 0L;
    }

    public Stack getNumber() {
        // GAP: body to write
        return null;
    }
}
