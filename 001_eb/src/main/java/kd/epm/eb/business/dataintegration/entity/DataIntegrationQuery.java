/*
 * Serializable holder for one dimension's part of an integration query. Both member lists start
 * null, and nothing here requires either one to be set or stops both from being set.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The members an integration query takes from one dimension, either as chosen member ids or as
 * member entries with ranges.
 */
public class DataIntegrationQuery implements Serializable {

    /**
     * Fixed serial version for serialized copies.
     */
    private static final long serialVersionUID = 1L;

    private String dimNumber;

    /**
     * The setter keeps the caller's list object, not a copy.
     */
    private List<Long> memberIds;

    /**
     * Entries here also carry each member's range, which memberIds cannot.
     */
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
