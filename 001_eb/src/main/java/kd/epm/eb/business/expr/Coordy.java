package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a member combination of the cube into one key. While the cube is small enough the key is
 * the cell offset (a Long); otherwise it is the member numbers joined (a String).
 */
public class Coordy {

    private List<Dimension> dimensionList;

    private long[] strides;

    private boolean useOffset;

    public Coordy() {
        this(new ArrayList<>(0));
    }

    public Coordy(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
        int size = dimensionList.size();
        this.strides = new long[size];
        long stride = 1L;
        this.useOffset = true;
        for (int i = size - 1; i >= 0; i--) {
            strides[i] = stride;
            long count = Math.max(1L, dimensionList.get(i).getMemberCount());
            if (stride > Long.MAX_VALUE / count) {
                useOffset = false;
                break;
            }
            stride *= count;
        }
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    /**
     * The key of the given members, one per cube dimension in cube order; null when a member is
     * missing.
     */
    public Object getKey(Member[] members) {
        if (members == null || members.length != dimensionList.size()) {
            return null;
        }
        if (useOffset) {
            long offset = 0L;
            for (int i = 0; i < members.length; i++) {
                if (members[i] == null) {
                    return null;
                }
                offset += members[i].getIndex() * strides[i];
            }
            return offset;
        }
        StringBuilder key = new StringBuilder();
        for (Member member : members) {
            if (member == null) {
                return null;
            }
            key.append(member.getNumber()).append('\u0001');
        }
        return key.toString();
    }
}
