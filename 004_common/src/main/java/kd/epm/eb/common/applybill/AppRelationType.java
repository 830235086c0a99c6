/*
 * Lists relations to the current user by integer index 0 to 4, each with a localized name loaded
 * on each getName call. getRelationTypeByIndex maps a stored index back to its constant.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AppRelationType {
    Self(0, getSelf()), Supper(1, getSupper()), SecondSupper(2, getSecondSupper()), Level(3, getLevel()), Lower(4, getLower());
    private int index;
    private MultiLangEnumBridge name;

    private AppRelationType(int index, MultiLangEnumBridge name) {

        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * The index is unboxed for comparison, so it must not be null; an index outside 0 to 4 returns
     * null.
     */
    public static AppRelationType getRelationTypeByIndex(Integer index) {
        for (AppRelationType at : values()) {

            if (at.getIndex() == index.intValue())
                return at;
        }

        return null;
    }

    /**
     * Each factory builds a new bridge with a Chinese default text, a resource key that ends in
     * the constant's index, and the common resource project.
     */
    public static MultiLangEnumBridge getSelf(){
        return new MultiLangEnumBridge("本人", "AppRelationType_0","epm-eb-common");
    }

    public static MultiLangEnumBridge getSupper(){
        return new MultiLangEnumBridge("直接上级", "AppRelationType_1","epm-eb-common");
    }

    public static MultiLangEnumBridge getSecondSupper(){
        return new MultiLangEnumBridge("间接上级", "AppRelationType_2","epm-eb-common");
    }

    public static MultiLangEnumBridge getLevel(){
        return new MultiLangEnumBridge("平级", "AppRelationType_3","epm-eb-common");
    }

    public static MultiLangEnumBridge getLower(){
        return new MultiLangEnumBridge("直接下级", "AppRelationType_4","epm-eb-common");
    }

}
