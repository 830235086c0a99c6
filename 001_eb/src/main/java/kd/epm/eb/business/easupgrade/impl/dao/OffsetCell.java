/*
 * Pairs a BGCell with an offset string and a state string. All three start null and are only set
 * and read through the accessors, with no checks.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import kd.epm.eb.common.olapdao.BGCell;

public class OffsetCell {

    private String offset;
    private BGCell cell;
    private String state;

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public BGCell getCell() {
        return cell;
    }

    public void setCell(BGCell cell) {
        this.cell = cell;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
