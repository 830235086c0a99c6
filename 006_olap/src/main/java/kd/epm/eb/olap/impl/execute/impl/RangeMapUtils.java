package kd.epm.eb.olap.impl.execute.impl;

import java.util.Map;
import java.util.Set;

public class RangeMapUtils {

    public static Map<String, Set<String>> union(Object dimensionNum, Map map, Map map2) {
        // GAP: body to write
        return null;
    }

    public static Map<String, Set<String>> intersection(Object dimensionNum, Map leftAnalyzeRange, Map rightAnalyzeRange) {
        // GAP: body to write
        return null;
    }
}
