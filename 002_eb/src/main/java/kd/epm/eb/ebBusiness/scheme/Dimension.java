/*
 * Holds one dimension's name, number, id and mapped field, built either from JSON properties or
 * from a loaded DynamicObject. Both constructors look up the member entity through
 * DimensionServiceHelper by the dimension number. They then flag the dimension as system unless
 * that entity is the user-defined member tree. Equality and hashing both go by number, ignoring
 * case.
 */
package kd.epm.eb.ebBusiness.scheme;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    private String id;
    private String fieldmapped;
    private String entity;
    private boolean issys;

    /**
     * The JSON property "id" fills the id field and "realfieldKey" fills fieldmapped.
     */
    @JsonCreator
    public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number, @JsonProperty("id") String uqCode, @JsonProperty("realfieldKey") String fieldmapped) {
        this.name = name;
        this.number = number;
        this.id = uqCode;
        this.fieldmapped = fieldmapped;
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        // Any entity other than epm_userdefinedmembertree, in any case, counts as system; a null
        // entity also does, since equalsIgnoreCase returns false for null.
        this.issys = !"epm_userdefinedmembertree".equalsIgnoreCase(this.entity);
    }

    /**
     * Reads the four properties by name from a dimension record, then derives entity and issys
     * exactly as the JSON constructor does.
     */
    public Dimension(DynamicObject dimension) {
        this.name = dimension.getString("name");
        this.number = dimension.getString("number");
        this.id = dimension.getString("id");
        this.fieldmapped = dimension.getString("fieldmapped");
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        this.issys = !"epm_userdefinedmembertree".equalsIgnoreCase(this.entity);
    }

    public String getEntity() {
        return entity;
    }

    public boolean isIssys() {
        return issys;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) return false;

        if(o instanceof Dimension) {
            Dimension dimension = (Dimension) o;
            // Only numbers are compared, so dimensions numbered "Account" and "ACCOUNT" are equal
            // even if their names or ids differ.
            return this.getNumber().equalsIgnoreCase(dimension.getNumber());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the number without case, matching equals, so equal dimensions share a bucket.
        return this.number == null ? 0 : this.number.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    public String getFieldmapped(){
        // A null, empty or whitespace-only fieldmapped falls back to the lower-cased number; for
        // example, number "Entity" with a blank mapping gives "entity".
        return StringUtils.isBlank(this.fieldmapped) ? this.number.toLowerCase() : this.fieldmapped;
    }

    @Override
    public String toString() {
        return "name:" + this.name + " number:" + this.number;
    }
}
