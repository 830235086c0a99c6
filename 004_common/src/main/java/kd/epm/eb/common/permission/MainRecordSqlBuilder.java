/*
 * Builds the query on the main member-permission record table. Each typed setter maps one filter
 * onto a column constant from PermConstants. Per the builder interface, a single value becomes an
 * equality condition, a collection becomes an IN condition, and addLikeFilter gives a like
 * condition. getTable points the statement at the main table.
 */
package kd.epm.eb.common.permission;

import java.util.Collection;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 主表查询sql构建
 */
public class MainRecordSqlBuilder extends AbstructPermRecordSqlBuilder {

    public void setDimShortNumsFilter(Collection<String> dimShortNumStrs){
        this.addFilter(PermConstants.m_fdimshortnums, dimShortNumStrs);
    }

    /**
     * Matches the dimension short-number column exactly against one string, while setDimNumsFilter
     * below puts a like condition on the same column.
     */
    public void setDimNumFilter(String dimsNum) {
        this.addFilter(PermConstants.m_fdimshortnums, dimsNum);
    }

    public void setDimNumsFilter(String dimsNum) {
        this.addLikeFilter(PermConstants.m_fdimshortnums, dimsNum);
    }

    /**
     * Filters on the main record primary key.
     */
    public void setIdsFilter(Collection<Long> mainIds) {
        this.addFilter(PermConstants.m_fid, mainIds);
    }

    /**
     * 业务控制范围过滤
     * @param bizCtrlRangeIds
     */
    public void setBCRsFilter(Collection<Long> bizCtrlRangeIds) {
        // Restricts records to any of the given business control range ids.
        this.addFilter(PermConstants.m_fbizctrlrangeid, bizCtrlRangeIds);
    }
    /**
     * 设置业务控制范围过滤
     * @param bizCtrlRangeId
     */
    public void setBCRFilter(Long bizCtrlRangeId) {
        this.addFilter(PermConstants.m_fbizctrlrangeid, bizCtrlRangeId);
    }

    /**
     * 设置用户过滤
     * @param userIds
     */
    public void setUsersFilter(Collection<Long> userIds) {
        this.addFilter(PermConstants.m_fuid, userIds);
    }
    /**
     * 设置用户过滤
     * @param userId
     */
    public void setUserFilter(Long userId) {
        this.addFilter(PermConstants.m_fuid, userId);
    }

    /**
     * 设置模型过滤
     * @param modelId
     */
    public void setModelFilter(Long modelId) {
        this.addFilter(PermConstants.m_fmodelid, modelId);
    }

    public void setModelsFilter(Collection<Long> modelIds) {
        this.addFilter(PermConstants.m_fmodelid, modelIds);
    }
    /**
     * Applies the permission group filter only when a group is supplied.
     */
    public void setPermGroupFilter(PermGroupEnum permGroup) {
        // A null group adds no condition, so records of every permission group stay in the result.
        if (permGroup != null) {
            // Filters on the enum's stored value, not the enum object.
            this.addFilter(PermConstants.m_fpermgroup, permGroup.getValue());
        }
    }


    @Override
    public String getTable() {
        // Points the built statement at the main record table rather than the detail table.
        return PermConstants.mainTable;
    }


}
