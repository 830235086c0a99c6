package kd.epm.eb.olap.impl.query.kd.mdx;

import java.util.List;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Writes dimensions into an MDX statement: a member is `SHORT` -> `number`, the members of a
 * dimension form a set, several dimensions a crossjoin.
 */
public class MdxUtils {

    /** The measure of the budget cube. */
    private static final String MEASURES = "{measures.va}";

    /**
     * Appends the crossjoin of the dimensions' member sets, e.g. {`E` -> `A`,`E` -> `B`} * {`P` ->
     * `M1`}.
     */
    public static void appendSet(StringBuilder sb, List<Dimension> dimensions) {
        boolean first = true;
        for (Dimension dimension : dimensions) {
            if (!first) {
                sb.append(" * ");
            }
            first = false;
            sb.append('{');
            List<Member> members = dimension.getMembers();
            for (int i = 0; i < members.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                appendMember(sb, dimension, members.get(i));
            }
            sb.append('}');
        }
    }

    public static void appendMeasures(StringBuilder sb) {
        sb.append(MEASURES);
    }

    /**
     * Appends the slicer tuple made of the first member of each dimension; nothing for dimensions
     * without members.
     */
    public static void appendTuple(StringBuilder sb, List<Dimension> dimensions) {
        StringBuilder tuple = new StringBuilder();
        for (Dimension dimension : dimensions) {
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                continue;
            }
            if (tuple.length() > 0) {
                tuple.append(',');
            }
            appendMember(tuple, dimension, dimension.getMembers().get(0));
        }
        if (tuple.length() > 0) {
            sb.append('(').append(tuple).append(')');
        }
    }

    private static void appendMember(StringBuilder sb, Dimension dimension, Member member) {
        String shortNumber = dimension.getShortNumber() != null ? dimension.getShortNumber() : dimension.getNumber();
        sb.append('`').append(shortNumber).append("` -> `").append(member.getNumber()).append('`');
    }
}
