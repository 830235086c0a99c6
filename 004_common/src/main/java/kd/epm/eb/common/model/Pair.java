package kd.epm.eb.common.model;

import java.math.BigDecimal;

public class Pair<T, U> {

    public Pair() {
        // GAP: body to write
    }

    public Pair(T entityMember, U second) {
        // GAP: body to write
    }

    public T getKey() {
        // GAP: body to write
        return null;
    }

    public U getValue() {
        // GAP: body to write
        return null;
    }

    public Object setKey(Long id) {
        // GAP: body to write
        return null;
    }

    public void setValue(BigDecimal value) {
        // GAP: body to write
    }
}
