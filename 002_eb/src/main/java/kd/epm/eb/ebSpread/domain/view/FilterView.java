/*
 * Pairs a viewpoint dimension domain with a page dimension domain, and moves a dimension into the
 * page domain when it changes. Both domains are held by reference and can be swapped through the
 * setters.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

import kd.epm.eb.ebSpread.domain.PageDimDomain;
import kd.epm.eb.ebSpread.domain.ViewPointDimDomain;
import kd.epm.eb.ebSpread.model.IDimension;

/**
 * 过滤领域
 *
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 观察区域
     */
    private ViewPointDimDomain viewPointDomain;

    /**
     * 页签维度区域
     */
    private PageDimDomain pageDomain;


    public FilterView(ViewPointDimDomain viewPointDomain,
                      PageDimDomain pageDomain) {

        this.viewPointDomain = viewPointDomain;
        this.pageDomain = pageDomain;
    }

    /**
     * 修改页签维度
     *
     * @param newVal 新的页签维度
     * @return 是否发生了修改
     */
    public boolean changePageDim(IDimension newVal) {

        IDimension old = pageDomain.getDimension(newVal);

        // A replacement happens when no match exists, when the match is not equal, or when the
        // member lists differ, so an equal dimension with changed members still counts as a
        // change.
        if (old == null || !old.equals(newVal)
                || !old.getMembers().equals(newVal.getMembers())) {
            pageDomain.removeDimension(old);
            pageDomain.addDimension(newVal);

            // After a change the dimension is taken out of the viewpoint domain, so the two
            // domains do not both hold it.
            if (viewPointDomain.getDimension(newVal) != null) {
                viewPointDomain.removeDimension(newVal);
            }

            return true;
        }
        return false;
    }


    /**
     * 获得视点域
     */
    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    /**
     * 设置视点域
     */
    public void setViewPointDomain(ViewPointDimDomain viewPointDomain) {
        this.viewPointDomain = viewPointDomain;
    }

    /**
     * 页签维度域
     */
    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public void setPageDomain(PageDimDomain pageDomain) {
        this.pageDomain = pageDomain;
    }

}
