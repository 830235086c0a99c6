package kd.epm.eb.common.cache.impl;

/**
 * An account member together with its debit/credit direction (drcrdirect), as the offset rules
 * read it.
 */
public class AccountMember extends Member {

    private static final long serialVersionUID = 1L;

    /**
     * 借贷方向
     */
    private int direction;

    public AccountMember() {
    }

    public AccountMember(Dimension dimension) {
        super(dimension);
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
