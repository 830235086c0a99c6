/*
 * Pairs an id of any type with a number string as a value whose fields cannot be reassigned;
 * toString prints the fields by reflection.
 */
package kd.epm.eb.ebBusiness.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.eb.common.utils.ToStringHelper;

public class SimpleItem {
    public final Object id;
    public final String number;

    private SimpleItem(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * The only way to create an instance, since the constructor is private; Jackson also uses it,
     * mapping the JSON properties id and number.
     */
    @JsonCreator
    public static SimpleItem newOne(@JsonProperty("id") Object id,
                                    @JsonProperty("number") String number) {
        return new SimpleItem(id, number);
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }
}
