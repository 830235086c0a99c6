/*
 * Immutable once built. Dimension.addMember gives each member its list position as the index.
 * Coordy multiplies that index by a stride to form cell offsets.
 */
package kd.epm.eb.business.expr;

/**
 * A member of a cube dimension, with its position inside that dimension.
 */
public class Member {

    private final Dimension dimension;

    private final String number;

    private final int index;

    public Member(Dimension dimension, String number, int index) {
        this.dimension = dimension;
        this.number = number;
        this.index = index;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // Prints as dimension number, a dot, then member number, for example Account.Cash.
        return dimension.getNumber() + "." + number;
    }
}
