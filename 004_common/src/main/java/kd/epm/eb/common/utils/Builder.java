package kd.epm.eb.common.utils;

import java.util.function.Function;

public class Builder {

    public static Object of(Function function) {
        // GAP: body to write
        return null;
    }
}
