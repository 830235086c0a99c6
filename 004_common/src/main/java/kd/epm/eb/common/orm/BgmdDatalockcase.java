/*
 * Maps one row of the t_bgmd_datalockcase table onto an object through the Orm annotations. Each
 * private field is paired with a public constant holding its column name. Setters return the
 * instance, so a row can be filled in one chained expression. Every numeric column is held as a
 * boxed Long that stays null until set.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * POJO类
 */
@OrmTableAnnotation("t_bgmd_datalockcase")
public class  BgmdDatalockcase{

    /**
     * 表名
     */
    public static final String t_bgmd_datalockcase = "t_bgmd_datalockcase";

    /**
     * Id
     */
    public static final String fid = "fid";
    /**
     * The constant above and this annotation carry the same column name, so a rename has to change
     * both.
     */
    @OrmColumnAnnotation("fid")
    private Long idLong;
    public Long getIdLong(){
        return idLong;
    }
    /**
     * Returns this rather than void so calls chain, e.g. new
     * BgmdDatalockcase().setIdLong(1L).setModelidLong(2L).
     */
    public BgmdDatalockcase setIdLong(Long idLong){
         this.idLong = idLong;
         return this;
    }

    /**
     * 模型id
     */
    public static final String fmodelid = "fmodelid";
    @OrmColumnAnnotation("fmodelid")
    private Long modelidLong;
    public Long getModelidLong(){
        return modelidLong;
    }
    public BgmdDatalockcase setModelidLong(Long modelidLong){
         this.modelidLong = modelidLong;
         return this;
    }

    /**
     * 业务模型id
     */
    public static final String fbusinessmodelid = "fbusinessmodelid";
    @OrmColumnAnnotation("fbusinessmodelid")
    private Long businessmodelidLong;
    public Long getBusinessmodelidLong(){
        return businessmodelidLong;
    }
    public BgmdDatalockcase setBusinessmodelidLong(Long businessmodelidLong){
         this.businessmodelidLong = businessmodelidLong;
         return this;
    }

    /**
     * 创建者
     */
    public static final String fcreaterid = "fcreaterid";
    @OrmColumnAnnotation("fcreaterid")
    private Long createridLong;
    public Long getCreateridLong(){
        return createridLong;
    }
    public BgmdDatalockcase setCreateridLong(Long createridLong){
         this.createridLong = createridLong;
         return this;
    }

    /**
     * 创建日期
     */
    public static final String fcreatedate = "fcreatedate";
    /**
     * The creation date is kept as a Long rather than a Date, so the object holds whatever number
     * the column carries.
     */
    @OrmColumnAnnotation("fcreatedate")
    private Long createdateLong;
    public Long getCreatedateLong(){
        return createdateLong;
    }
    public BgmdDatalockcase setCreatedateLong(Long createdateLong){
         this.createdateLong = createdateLong;
         return this;
    }

    /**
     * 操作者
     */
    public static final String fmodifierid = "fmodifierid";
    @OrmColumnAnnotation("fmodifierid")
    private Long modifieridLong;
    public Long getModifieridLong(){
        return modifieridLong;
    }
    public BgmdDatalockcase setModifieridLong(Long modifieridLong){
         this.modifieridLong = modifieridLong;
         return this;
    }

    /**
     * 修改日期
     */
    public static final String fmodifydate = "fmodifydate";
    /**
     * Uses the same Long form as the creation date.
     */
    @OrmColumnAnnotation("fmodifydate")
    private Long modifydateLong;
    public Long getModifydateLong(){
        return modifydateLong;
    }
    public BgmdDatalockcase setModifydateLong(Long modifydateLong){
         this.modifydateLong = modifydateLong;
         return this;
    }

    /**
     * 分录视图
     */
    public static final String fentityviewid = "fentityviewid";
    @OrmColumnAnnotation("fentityviewid")
    private Long entityviewidLong;
    public Long getEntityviewidLong(){
        return entityviewidLong;
    }
    public BgmdDatalockcase setEntityviewidLong(Long entityviewidLong){
         this.entityviewidLong = entityviewidLong;
         return this;
    }

    /**
     * 系统默认
     */
    public static final String fdefault = "fdefault";
    /**
     * The max length annotation of 1 limits this flag to a single character.
     */
    @OrmColumnAnnotation("fdefault")
    @OrmColumnMaxLengthAnnotation(1)
    private String defaultString;
    public String getDefaultString(){
        return defaultString;
    }
    public BgmdDatalockcase setDefaultString(String defaultString){
         this.defaultString = defaultString;
         return this;
    }

    /**
     * 名称
     */
    public static final String fname = "fname";
    /**
     * The max length annotation caps names at 50 characters.
     */
    @OrmColumnAnnotation("fname")
    @OrmColumnMaxLengthAnnotation(50)
    private String nameString;
    public String getNameString(){
        return nameString;
    }
    /**
     * No length check happens here; the 50 character limit is only declared through the annotation
     * on the field.
     */
    public BgmdDatalockcase setNameString(String nameString){
         this.nameString = nameString;
         return this;
    }


}
