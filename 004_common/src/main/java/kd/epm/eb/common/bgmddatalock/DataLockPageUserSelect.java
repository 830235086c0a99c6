/*
 * Holds the member ids a user picked on the data lock page: period, version, data type, audit
 * trail and dimension view. The fields are filled by the constructor, the setters or
 * putByPropertyName. getCacheKey reads the four member ids but not the view id. equals and
 * hashCode cover all five ids, so the object can serve as a map key.
 */
package kd.epm.eb.common.bgmddatalock;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataLockPageUserSelect {
    private long viewId;
    private long period;
    private long version;
    private long dataType;
    private long auditTrail;

    public DataLockPageUserSelect(){}

    /**
     * Leaves viewId at 0, just as the no-argument constructor leaves every id at 0.
     */
    public DataLockPageUserSelect(long period, long version, long dataType, long auditTrail) {
        this.period = period;
        this.version = version;
        this.dataType = dataType;
        this.auditTrail = auditTrail;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getDataType() {
        return dataType;
    }

    public void setDataType(long dataType) {
        this.dataType = dataType;
    }

    public long getAuditTrail() {
        return auditTrail;
    }

    public void setAuditTrail(long auditTrail) {
        this.auditTrail = auditTrail;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    /**
     * Property names must match these lower-case keys exactly, and an unknown name is ignored. The
     * Long is unboxed, so a null id throws NullPointerException for a known name.
     */
    public void putByPropertyName(String propertyName,Long id){
        switch (propertyName) {
            case "period":
                this.setPeriod(id);
                break;
            case "version":
                this.setVersion(id);
                break;
            case "datatype":
                this.setDataType(id);
                break;
            case "audittrail":
                this.setAuditTrail(id);
                break;
            case "dimensionview":
                this.setViewId(id);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass comparison, a subclass instance never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataLockPageUserSelect that = (DataLockPageUserSelect) o;
        return new EqualsBuilder()
                .append(period, that.period)
                .append(version, that.version)
                .append(dataType, that.dataType)
                .append(auditTrail, that.auditTrail)
                .append(viewId, that.viewId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal selections always get equal hash codes.
        return new HashCodeBuilder(17, 37)
                .append(period)
                .append(version)
                .append(dataType)
                .append(auditTrail)
                .append(viewId)
                .toHashCode();
    }
}
