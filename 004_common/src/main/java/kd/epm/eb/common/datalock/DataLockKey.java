/*
 * Identifies a set of locked data by year, currency and version strings. Equality and hash use all
 * three parts through Objects.equals and Objects.hash. Keys built separately from the same parts
 * therefore find the same map entry, and null parts are allowed.
 */
package kd.epm.eb.common.datalock;

import java.io.Serializable;
import java.util.Objects;

/**
 * 数据锁定的基础串：年度、币种、版本的编码（或id）。Two keys with the same three parts are equal,
 * and toString gives the form used as the key of the cached lock data.
 */
public class DataLockKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String year;

    private String currency;

    private String version;

    public DataLockKey() {
    }

    public DataLockKey(String year, String currency, String version) {
        this.year = year;
        this.currency = currency;
        this.version = version;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test lets a subclass instance compare equal to a plain key with the same
        // parts.
        if (!(o instanceof DataLockKey)) {
            return false;
        }
        DataLockKey that = (DataLockKey) o;
        return Objects.equals(year, that.year) && Objects.equals(currency, that.currency)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, currency, version);
    }

    @Override
    public String toString() {
        // Joins the parts with commas in year, currency, version order: year Y1, currency C1 and
        // version V1 give Y1,C1,V1, and a null part prints as null.
        return year + "," + currency + "," + version;
    }
}
