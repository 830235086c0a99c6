package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.Map;

public class LazyTreeHandler {

    public LazyTreeHandler() {
        // GAP: body to write
    }

    public LazyTreeHandler(Map periodNumberToColumnMap) {
        // GAP: body to write
    }
}
