/*
 * Maps one row of t_bgmd_datalockcasedetail, which holds a dimension string, a period string and a
 * Long case id, onto an object. Column constants and annotated fields mirror each other, and
 * setters return the instance for chaining.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * POJO类
 */
@OrmTableAnnotation("t_bgmd_datalockcasedetail")
public class  BgmdDatalockcasedetail{

    /**
     * 表名
     */
    public static final String t_bgmd_datalockcasedetail = "t_bgmd_datalockcasedetail";

    /**
     * Id
     */
    public static final String fid = "fid";
    @OrmColumnAnnotation("fid")
    private Long idLong;
    public Long getIdLong(){
        return idLong;
    }
    public BgmdDatalockcasedetail setIdLong(Long idLong){
         this.idLong = idLong;
         return this;
    }

    /**
     * 维度
     */
    public static final String fentity = "fentity";
    /**
     * The annotation caps this at 50 characters, but the setter itself accepts a string of any
     * length.
     */
    @OrmColumnAnnotation("fentity")
    @OrmColumnMaxLengthAnnotation(50)
    private String entityString;
    public String getEntityString(){
        return entityString;
    }
    public BgmdDatalockcasedetail setEntityString(String entityString){
         this.entityString = entityString;
         return this;
    }

    /**
     * 主表id
     */
    public static final String fcaseid = "fcaseid";
    /**
     * Apart from fid, this is the only numeric column, and it stays null until setCaseidLong is
     * called.
     */
    @OrmColumnAnnotation("fcaseid")
    private Long caseidLong;
    public Long getCaseidLong(){
        return caseidLong;
    }
    public BgmdDatalockcasedetail setCaseidLong(Long caseidLong){
         this.caseidLong = caseidLong;
         return this;
    }

    /**
     * 周期
     */
    public static final String fperiod = "fperiod";
    /**
     * The period is stored as text with the same 50 character cap as the dimension.
     */
    @OrmColumnAnnotation("fperiod")
    @OrmColumnMaxLengthAnnotation(50)
    private String periodString;
    public String getPeriodString(){
        return periodString;
    }
    public BgmdDatalockcasedetail setPeriodString(String periodString){
         this.periodString = periodString;
         return this;
    }


}
