/*
 * Names three range categories (Member, Property, Var), each with a numeric code and a description
 * key. of() resolves a one-letter type code and ofIndex() resolves the numeric code. Both return
 * null when nothing matches.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {

    Member("1", "dimMember"),
    Property("2", "dimMemProperty"),
    Var("3", "dimVar");

    private String index;
    private String description;

    RangeF7PropertyCataEnum(String index, String description) {
        this.index = index;
        this.description = description;
    }

    public String getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The letters do not follow declaration order: "A" is Member, "B" is Var and "C" is Property.
     * Any other letter returns null, while a null type throws NullPointerException because a
     * String switch dereferences its argument.
     */
    public static RangeF7PropertyCataEnum of(String type){
        RangeF7PropertyCataEnum _enum = null;
        switch (type){
            case "A":
                _enum = RangeF7PropertyCataEnum.Member;
                break;
            case "B":
                _enum = RangeF7PropertyCataEnum.Var;
                break;
            case "C":
                _enum = RangeF7PropertyCataEnum.Property;
                break;
        }
        return _enum;
    }

    /**
     * Matches on "1" to "3". A null or unknown index returns null.
     */
    public static RangeF7PropertyCataEnum ofIndex(String index){
        RangeF7PropertyCataEnum[] values = RangeF7PropertyCataEnum.values();
        for (RangeF7PropertyCataEnum _enum : values) {
            if (_enum.getIndex().equals(index)){
                return _enum;
            }
        }
        return null;
    }

    /**
     * Prints the code and description key rather than the constant name, for example
     * RangeF7PropertyCataEnum{index='3', description='dimVar'}.
     */
    @Override
    public String toString() {
        return "RangeF7PropertyCataEnum{" +
                "index='" + index + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
