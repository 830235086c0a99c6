/*
 * A serializable description of a user or user group. The constructor fixes the id, number, name
 * and group flag. The long number is the only field with a setter, and it stays null until set.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private Long id;
    private String number;
    private String name;


    private String longNum;

    public String getLongNum() {
        return longNum;
    }

    public void setLongNum(String longNum) {
        this.longNum = longNum;
    }




    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
    /**
     * This field is package-private rather than private, so classes in this package can read or
     * change it directly without going through the getter.
     */
    boolean isUserGroup;

    public boolean isUserGroup() {
        return isUserGroup;
    }

    /**
     * @param isUserGroup 是否是用户组
     */
    public UserInfo(Long id, String number, String name, boolean isUserGroup) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.isUserGroup = isUserGroup;
    }


}
