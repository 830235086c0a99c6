/*
 * Member subclass built by copying a listed set of fields from another Member through setters,
 * plus an extra real_level integer that defaults to 0.
 */
package kd.epm.eb.spread.template.spreadmanager;

import kd.epm.eb.common.cache.impl.Member;

public class LevelMember extends Member{
    //过滤层次隐藏时备份真实层次，做合并用
    private int real_level = 0;

    /**
     * Java runs Member's no-argument constructor first, so any Member field not copied here keeps
     * the value that constructor gives it; the children are passed straight from getChildren to
     * setChildren.
     */
    public LevelMember(Member member){ // 占用了super构造函数，使用set设置
        this.setName(member.getName());
        this.setSimpleName(member.getSimpleName());
        this.setNumber(member.getNumber());
        this.setDimension(member.getDimension());
        this.setAggType(member.getAggType());
        this.setChildren(member.getChildren());
        this.setLongNumber(member.getLongNumber());
        this.setParentId(member.getParentId());
        this.setDatatype(member.getDatatype());
        this.setExchangeRate(member.isExchangeRate());
        this.setStorageType(member.getStorageType());
        this.setId(member.getId());
        this.setSeq(member.getSeq());
        this.setDisable(member.isDisable());
    }

    public int getReal_level() {
        return real_level;
    }

    public void setReal_level(int real_level) {
        this.real_level = real_level;
    }
}
