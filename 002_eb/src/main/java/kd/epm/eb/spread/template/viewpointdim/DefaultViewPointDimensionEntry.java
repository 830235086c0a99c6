/*
 * Pairs a view-point dimension with the member selected for it. Both are plain references set
 * through setters, and both are null until set.
 */
package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 视点维度实现类：一个维度及其选中的成员。
 */
public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Set independently of member, so nothing here checks that the member belongs to this
     * dimension.
     */
    private IDimension dimension;

    private IDimensionMember member;

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    @Override
    public void setMember(IDimensionMember member) {
        this.member = member;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }
}
