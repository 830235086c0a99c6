/*
 * Describes a dimension member by id, number, long number and a leaf flag; only the leaf flag can
 * change after construction.
 */
package kd.epm.eb.common.split;

public class DimMember {
    private Long membId;

    private String number;


    private String longNumber;

    //维度成员是否为一级预算最末级
    private boolean leaf;

    public String getLongNumber() {
        return longNumber;
    }

    /**
     * The argument order is id, number, long number, leaf; the two numbers are both Strings, so
     * swapping them still compiles.
     */
    public DimMember(Long membId, String number,String longNumber,boolean leaf) {
        this.membId = membId;
        this.number = number;
        this.leaf = leaf;
        this.longNumber = longNumber;
    }

    public Long getMembId() {
        return membId;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Copies all four fields into a new instance. Id, number and long number are immutable values,
     * so changing the clone's leaf flag leaves the source untouched.
     */
    public DimMember cloneObj(){
        return new DimMember(this.membId,this.number,this.longNumber,this.leaf);
    }
}
