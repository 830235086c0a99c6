/*
 * Maps one row of table t_eb_rulebatch to fields through OrmColumnAnnotation: id, model, business
 * model, data set, number, name and the rule template as JSON text. Each column also has a public
 * string constant named and valued like the column, for use when building queries. Each setter
 * returns this so calls can be chained, for example new
 * EbRulebatch().setIdLong(1L).setNameString("n"). The Long or String suffix on each field name
 * matches the field's Java type.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 规则批量方案（eb_rulebatch）的行映射。
 */
@OrmTableAnnotation("t_eb_rulebatch")
public class EbRulebatch {

    /**
     * 表名
     */
    public static final String t_eb_rulebatch = "t_eb_rulebatch";

    /**
     * Id
     */
    public static final String fid = "fid";
    /**
     * The constant and the annotation repeat the same column text. Renaming the column means
     * changing both, or the mapping and the queries drift apart.
     */
    @OrmColumnAnnotation("fid")
    private Long idLong;
    public Long getIdLong(){
        return idLong;
    }
    public EbRulebatch setIdLong(Long idLong){
         this.idLong = idLong;
         return this;
    }

    /**
     * 体系
     */
    public static final String fmodel = "fmodel";
    @OrmColumnAnnotation("fmodel")
    private Long modelLong;
    public Long getModelLong(){
        return modelLong;
    }
    public EbRulebatch setModelLong(Long modelLong){
         this.modelLong = modelLong;
         return this;
    }

    /**
     * 业务模型
     */
    public static final String fbizctrlrange = "fbizctrlrange";
    /**
     * The column is fbizctrlrange even though its note reads business model. Queries must use the
     * fbizctrlrange constant, not a name derived from the note.
     */
    @OrmColumnAnnotation("fbizctrlrange")
    private Long bizctrlrangeLong;
    public Long getBizctrlrangeLong(){
        return bizctrlrangeLong;
    }
    public EbRulebatch setBizctrlrangeLong(Long bizctrlrangeLong){
         this.bizctrlrangeLong = bizctrlrangeLong;
         return this;
    }

    /**
     * 数据集
     */
    public static final String fdataset = "fdataset";
    @OrmColumnAnnotation("fdataset")
    private Long datasetLong;
    public Long getDatasetLong(){
        return datasetLong;
    }
    public EbRulebatch setDatasetLong(Long datasetLong){
         this.datasetLong = datasetLong;
         return this;
    }

    /**
     * 编码
     */
    public static final String fnumber = "fnumber";
    /**
     * The number column declares a maximum length of 150, three times the 50 declared for the name
     * column.
     */
    @OrmColumnAnnotation("fnumber")
    @OrmColumnMaxLengthAnnotation(150)
    private String numberString;
    public String getNumberString(){
        return numberString;
    }
    public EbRulebatch setNumberString(String numberString){
         this.numberString = numberString;
         return this;
    }

    /**
     * 名称
     */
    public static final String fname = "fname";
    @OrmColumnAnnotation("fname")
    @OrmColumnMaxLengthAnnotation(50)
    private String nameString;
    public String getNameString(){
        return nameString;
    }
    public EbRulebatch setNameString(String nameString){
         this.nameString = nameString;
         return this;
    }

    /**
     * 规则模板（JSON）
     */
    public static final String fruletemplate = "fruletemplate";
    /**
     * Unlike number and name, the template JSON has no length annotation. Parsing and serializing
     * the JSON are left to callers.
     */
    @OrmColumnAnnotation("fruletemplate")
    private String ruletemplateString;
    public String getRuletemplateString(){
        return ruletemplateString;
    }
    public EbRulebatch setRuletemplateString(String ruletemplateString){
         this.ruletemplateString = ruletemplateString;
         return this;
    }

}
