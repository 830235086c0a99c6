/*
 * One member entry of a dimension, built either from a query row or from a NewMember that carries
 * the old id and number. Its type field holds one of the four TYPE_ constants, with TYPE_MEMBER as
 * the default.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class EASMember {

    /**
     * Codes read from the ftype column. An object built from a NewMember keeps TYPE_MEMBER.
     */
    public static final int TYPE_MEMBER = 0;
    public static final int TYPE_VIEW = 1;
    public static final int TYPE_ORG_EDIT_VIEW = 2;
    public static final int TYPE_CSL = 3;

    public String id = null;
    public String number = null;
    public String memberId = null;
    public int type = TYPE_MEMBER;
    public ILocaleString name;
    /* 生效于 */
    private Date startDate = null;


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * A null row gives null. Name and startDate are not set here. A null ftype value cannot be
     * unboxed into the int type field.
     */
    public static EASMember of(Row row) {
        if (row == null) {
            return null;
        }
        EASMember member = new EASMember();
        member.id = row.getString("fid");
        member.number = row.getString("fdimnumber");
        member.memberId = row.getString("fmemberid");
        member.type = row.getInteger("ftype");
        return member;
    }

    /**
     * Copies the old id into memberId and the old number into number, and wraps the plain name in
     * a LocaleString. id stays null and type stays TYPE_MEMBER.
     */
    public static EASMember of(NewMember newMember) {
        EASMember member = new EASMember();
        member.memberId = newMember.getOldId();
        member.number = newMember.getOldNumber();
        member.name = new LocaleString(newMember.getName());
        return member;
    }
}
