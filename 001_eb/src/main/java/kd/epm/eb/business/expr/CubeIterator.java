/*
 * Yields combinations one at a time as fresh arrays, one member per dimension in the order the
 * dimensions were added. An index per dimension moves like an odometer. The walk must not change
 * between calls, since adding a dimension restarts it from the first combination.
 */
package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the cartesian product of the iterated members of each dimension, the last dimension
 * turning fastest. A dimension with no members makes the product empty.
 */
public class CubeIterator {

    private final List<String> dimNumbers = new ArrayList<>(16);

    private final List<List<Member>> itrMembers = new ArrayList<>(16);

    /**
     * Member index per dimension for the combination last returned; allocated by the first next
     * call.
     */
    private int[] position;

    private boolean started;

    private boolean exhausted;

    /**
     * A null list counts as empty and so empties the product. The reset means an iteration in
     * progress starts over.
     */
    public void addDimension(String dimNumber, List<Member> itrMemberList) {
        dimNumbers.add(dimNumber);
        itrMembers.add(itrMemberList == null ? new ArrayList<>(0) : itrMemberList);
        position = null;
        started = false;
        exhausted = false;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }

    public boolean hasNext() {
        if (exhausted) {
            return false;
        }
        // With no dimensions size is 1, so exactly one empty combination is returned.
        if (!started) {
            return size() > 0;
        }
        // Another combination exists while some dimension has not yet reached its last member.
        for (int i = itrMembers.size() - 1; i >= 0; i--) {
            if (position[i] < itrMembers.get(i).size() - 1) {
                return true;
            }
        }
        return false;
    }

    public Member[] next() {
        if (!hasNext()) {
            // Once set, later hasNext calls return false straight away.
            exhausted = true;
            throw new NoSuchElementException();
        }
        int size = itrMembers.size();
        if (!started) {
            position = new int[size];
            started = true;
        } else {
            // The rightmost dimension that can advance moves one member on, and every dimension to
            // its right wraps to 0; with 2 and 3 members, [0,2] becomes [1,0].
            for (int i = size - 1; i >= 0; i--) {
                if (position[i] < itrMembers.get(i).size() - 1) {
                    position[i]++;
                    break;
                }
                position[i] = 0;
            }
        }
        Member[] members = new Member[size];
        for (int i = 0; i < size; i++) {
            members[i] = itrMembers.get(i).get(position[i]);
        }
        return members;
    }

    /**
     * The number of combinations; -1 when it does not fit in a long.
     */
    public long size() {
        long size = 1L;
        for (List<Member> members : itrMembers) {
            if (members.isEmpty()) {
                return 0L;
            }
            // Checked before multiplying, so the count never overflows.
            if (size > Long.MAX_VALUE / members.size()) {
                return -1L;
            }
            size *= members.size();
        }
        return size;
    }
}
