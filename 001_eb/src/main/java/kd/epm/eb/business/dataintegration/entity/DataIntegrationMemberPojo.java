/*
 * Plain serializable holder for one chosen member; the four values are set one at a time and stay
 * null until then.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * A member chosen for a query of an integration: dimension, member, its range (RangeEnum index
 * as text) and its id.
 */
public class DataIntegrationMemberPojo implements Serializable {

    /**
     * A fixed serial version keeps serialized copies readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;

    private String memberNumberString;

    /**
     * The range is held as text, so it must be parsed before it can serve as an index.
     */
    private String scopeString;

    /**
     * Boxed, so a member without an id reads as null.
     */
    private Long memberIdLong;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }
}
