/*
 * Maps one row of t_eb_rulebatchrelation, which links a rule batch through frulebatch to a rule
 * through frule and stores a scope as JSON text. Each column has a public string constant matching
 * its annotation. Each setter returns this for chaining.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 规则批量方案与规则的关联（eb_rulebatchrelation）的行映射。
 */
@OrmTableAnnotation("t_eb_rulebatchrelation")
public class EbRulebatchrelation {

    /**
     * 表名
     */
    public static final String t_eb_rulebatchrelation = "t_eb_rulebatchrelation";

    /**
     * Id
     */
    public static final String fid = "fid";
    @OrmColumnAnnotation("fid")
    private Long idLong;
    public Long getIdLong(){
        return idLong;
    }
    public EbRulebatchrelation setIdLong(Long idLong){
         this.idLong = idLong;
         return this;
    }

    /**
     * 规则批量方案
     */
    public static final String frulebatch = "frulebatch";
    /**
     * Holds the id of the rule batch row as a plain Long value, not a reference to an EbRulebatch
     * object.
     */
    @OrmColumnAnnotation("frulebatch")
    private Long rulebatchLong;
    public Long getRulebatchLong(){
        return rulebatchLong;
    }
    public EbRulebatchrelation setRulebatchLong(Long rulebatchLong){
         this.rulebatchLong = rulebatchLong;
         return this;
    }

    /**
     * 规则
     */
    public static final String frule = "frule";
    @OrmColumnAnnotation("frule")
    private Long ruleLong;
    public Long getRuleLong(){
        return ruleLong;
    }
    public EbRulebatchrelation setRuleLong(Long ruleLong){
         this.ruleLong = ruleLong;
         return this;
    }

    /**
     * 适用范围（JSON）
     */
    public static final String fscope = "fscope";
    /**
     * The scope is stored as raw text. Parsing the JSON is up to callers.
     */
    @OrmColumnAnnotation("fscope")
    private String scopeString;
    public String getScopeString(){
        return scopeString;
    }
    public EbRulebatchrelation setScopeString(String scopeString){
         this.scopeString = scopeString;
         return this;
    }

}
