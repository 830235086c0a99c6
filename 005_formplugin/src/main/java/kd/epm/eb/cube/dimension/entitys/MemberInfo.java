/*
 * Holds a snapshot of one dimension member, read from a DynamicObject so it can be kept with the
 * page state. The constructor copies every field once, and only seq has a setter.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度管理当前选中成员的信息.
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String name;

    private String longnumber;

    private int level;

    private long parentId;

    private String membersource;

    /**
     * 成员在列表中的行号，-1 表示未知.
     */
    private int seq = -1;

    public MemberInfo() {
    }

    /**
     * A null member leaves every field at its Java default: id and parentId are 0, level is 0, the
     * strings are null, and seq keeps -1.
     */
    public MemberInfo(DynamicObject member) {
        if (member != null) {
            this.id = member.getLong("id");
            this.number = member.getString("number");
            this.name = member.getString("name");
            this.longnumber = member.getString("longnumber");
            this.level = member.getInt("level");
            this.parentId = member.getLong("parent");
            this.membersource = member.getString("membersource");
        }
    }

    public String getLongnumber() {
        return longnumber;
    }

    public int getLevel() {
        return level;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public String getMembersource() {
        return membersource;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * seq is the only value that can change after construction, so callers set the row position
     * once it is known.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }
}
