/*
 * Holds one period of the lock tree: its code, batch-lock suffix, one-based sequence and single
 * bit. It also holds the links and masks that BgmdDataLockPeriodPolymer fills in: children,
 * parent, the descendant mask, the ancestor mask and the sibling-group mask. All of them are plain
 * mutable fields with no checks.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.List;

/**
 * ClassName: BgmdDataLockPeriodTreeNode 
 */
public class BgmdDataLockPeriodTreeNode {

    private String number;
    /**
     * 批量锁定使用的编码
     */
    private String realNumber;

    /**
     * Stored one-based; the constructor adds 1 to the index it receives.
     */
    private int seq;
    /**
     * The node's single bit, 1 << (18 - index).
     */
    private int periods;

    private List< BgmdDataLockPeriodTreeNode > children;
    /**
     * Stays 0 for leaf months; the getter then reports the node's own bit.
     */
    private int periodsCascadeChildren;
    /**
     * This node's bit OR-ed with every ancestor's bit.
     */
    private int periodsCascadeParents;
    /**
     * Null only for the root.
     */
    private BgmdDataLockPeriodTreeNode parent;

    // 同一父节点下所有子节点（含下级）期间位的合集
    private int checkPeriods;


    public BgmdDataLockPeriodTreeNode( String number, int seq, int periods ) {
        this.number = number;
        // Index 0 (yeartotal) is stored as seq 1.
        this.seq = seq + 1;
        this.periods = periods;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber( String number ) {
        this.number = number;
    }

    public String getRealNumber() {
        return realNumber;
    }

    public void setRealNumber( String realNumber ) {
        this.realNumber = realNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq( int seq ) {
        this.seq = seq;
    }

    public int getPeriods() {
        return periods;
    }

    public void setPeriods( int periods ) {
        this.periods = periods;
    }


    public List< BgmdDataLockPeriodTreeNode > getChildren() {
        return children;
    }

    public void setChildren( List< BgmdDataLockPeriodTreeNode > children ) {
        this.children = children;
    }

    /**
     * The 0 check treats an unset mask as "no descendants", so a leaf returns just its own bit;
     * for q1 the stored value is 36352.
     */
    public int getPeriodsCascadeChildren() {
        if ( periodsCascadeChildren == 0 ) {
            return this.periods;
        }
        return periodsCascadeChildren;
    }

    public void setPeriodsCascadeChildren( int periodsCascadeChildren ) {
        this.periodsCascadeChildren = periodsCascadeChildren;
    }

    public void setParent( BgmdDataLockPeriodTreeNode parent ) {
        this.parent = parent;
    }


    public BgmdDataLockPeriodTreeNode getParent() {
        return parent;
    }


    public void setCheckPeriods( int checkPeriods ) {
        this.checkPeriods = checkPeriods;
    }

    /**
     * Returns 0 for the root, which has no sibling group.
     */
    public int getCheckPeriods() {
        return checkPeriods;
    }

    public int getPeriodsCascadeParents() {
        return periodsCascadeParents;
    }

    public void setPeriodsCascadeParents( int periodsCascadeParents ) {
        this.periodsCascadeParents = periodsCascadeParents;
    }
}
