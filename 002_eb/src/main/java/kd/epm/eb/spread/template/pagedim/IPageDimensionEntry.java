package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 页面维度实体信息接口。
 *
 */
public interface IPageDimensionEntry extends Serializable {

    /**
     * 获取当前页面维度成员信息。
     *
     * @return {@link List< IDimensionMember>} 维度成员信息。
     */
    List<IDimensionMember> getMembers();

    /**
     * 设置当前页面维度成员信息。
     *
     * @param members {@link List< IDimensionMember>} 维度成员信息。
     */
    void setMembers(List<IDimensionMember> members);

    /**
     * 添加一个维度成员。
     *
     * @param member {@link IDimensionMember} 维度成员信息。
     *
     * @return {@link boolean} 添加结果状态。
     */
    boolean addOneMember(IDimensionMember member);

    /**
     * 添加一组维度成员。
     *
     * @param members {@link List<IDimensionMember>} 维度成员信息集合。
     *
     * @return {@link boolean} 添加结果状态。
     */
    boolean addMembers(List<IDimensionMember> members);

    /**
     * 获取当前页面维度信息。
     *
     * @return {@link IDimension} 维度信息。
     */
    IDimension getDimension();

    /**
     * 设置当前页面维度信息。
     *
     * @param dimension {@link IDimension} 维度信息。
     */
    void setDimension(IDimension dimension);

}
