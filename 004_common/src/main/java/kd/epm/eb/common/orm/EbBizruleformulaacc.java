/*
 * Maps a row of t_eb_bizruleformulaacc onto an object. The row links a rule id, a metric member
 * (held both as a key string and as an id) and an account id. It also holds two dimension JSON
 * strings and a single character debit flag. As in the other ORM classes, each field has a
 * matching column constant and a chaining setter, and unset fields stay null.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * POJO类
 */
@OrmTableAnnotation("t_eb_bizruleformulaacc")
public class  EbBizruleformulaacc{

    /**
     * 表名
     */
    public static final String t_eb_bizruleformulaacc = "t_eb_bizruleformulaacc";

    /**
     * pkId
     */
    public static final String fpkid = "fpkid";
    /**
     * The key column is named fpkid here, unlike the fid used by the data lock case tables.
     */
    @OrmColumnAnnotation("fpkid")
    private Long pkidLong;
    public Long getPkidLong(){
        return pkidLong;
    }
    public EbBizruleformulaacc setPkidLong(Long pkidLong){
         this.pkidLong = pkidLong;
         return this;
    }

    /**
     * 指标编码
     */
    public static final String fmemberkey = "fmemberkey";
    /**
     * Holds the member as text with a 50 character cap, alongside the numeric fmemberid further
     * down.
     */
    @OrmColumnAnnotation("fmemberkey")
    @OrmColumnMaxLengthAnnotation(50)
    private String memberkeyString;
    public String getMemberkeyString(){
        return memberkeyString;
    }
    public EbBizruleformulaacc setMemberkeyString(String memberkeyString){
         this.memberkeyString = memberkeyString;
         return this;
    }

    /**
     * 科目Id
     */
    public static final String faccountid = "faccountid";
    @OrmColumnAnnotation("faccountid")
    private Long accountidLong;
    public Long getAccountidLong(){
        return accountidLong;
    }
    public EbBizruleformulaacc setAccountidLong(Long accountidLong){
         this.accountidLong = accountidLong;
         return this;
    }

    /**
     * 规则Id
     */
    public static final String fruleid = "fruleid";
    @OrmColumnAnnotation("fruleid")
    private Long ruleidLong;
    public Long getRuleidLong(){
        return ruleidLong;
    }
    public EbBizruleformulaacc setRuleidLong(Long ruleidLong){
         this.ruleidLong = ruleidLong;
         return this;
    }

    /**
     * 维度顺序
     */
    public static final String fdimenstionjsonfix = "fdimenstionjsonfix";
    /**
     * Unlike the other text columns, the two dimension JSON fields declare no max length
     * annotation.
     */
    @OrmColumnAnnotation("fdimenstionjsonfix")
    private String dimenstionjsonfixString;
    public String getDimenstionjsonfixString(){
        return dimenstionjsonfixString;
    }
    public EbBizruleformulaacc setDimenstionjsonfixString(String dimenstionjsonfixString){
         this.dimenstionjsonfixString = dimenstionjsonfixString;
         return this;
    }

    /**
     * 跟随顺序
     */
    public static final String fdimenstionjsonvar = "fdimenstionjsonvar";
    @OrmColumnAnnotation("fdimenstionjsonvar")
    private String dimenstionjsonvarString;
    public String getDimenstionjsonvarString(){
        return dimenstionjsonvarString;
    }
    public EbBizruleformulaacc setDimenstionjsonvarString(String dimenstionjsonvarString){
         this.dimenstionjsonvarString = dimenstionjsonvarString;
         return this;
    }

    /**
     * 是否借方金额
     */
    public static final String fisleft = "fisleft";
    /**
     * One character, declared only through the annotation; setIsleftString stores whatever it is
     * given.
     */
    @OrmColumnAnnotation("fisleft")
    @OrmColumnMaxLengthAnnotation(1)
    private String isleftString;
    public String getIsleftString(){
        return isleftString;
    }
    public EbBizruleformulaacc setIsleftString(String isleftString){
         this.isleftString = isleftString;
         return this;
    }

    /**
     * numberId
     */
    public static final String fmemberid = "fmemberid";
    /**
     * This is the Long counterpart of memberkeyString, and nothing in the class checks that the
     * two name the same member.
     */
    @OrmColumnAnnotation("fmemberid")
    private Long memberidLong;
    public Long getMemberidLong(){
        return memberidLong;
    }
    public EbBizruleformulaacc setMemberidLong(Long memberidLong){
         this.memberidLong = memberidLong;
         return this;
    }


}
