package kd.epm.eb.olap.impl.query.kd.mdx;

import java.util.List;

public class MdxUtils {

    public static void appendSet(StringBuilder sb, List list) {
        // GAP: body to write
    }

    public static void appendMeasures(StringBuilder sb) {
        // GAP: body to write
    }

    public static void appendTuple(StringBuilder filterSb, List filters) {
        // GAP: body to write
    }
}
