/*
 * Maps one row of t_eb_rulefunction, which records a function used inside a rule. The row holds
 * the owning rule's id, the function type and key, the text shown for the function, and a JSON
 * string of function details. As in the other ORM row classes, each column has a public constant
 * equal to its annotated column name, and each setter returns this for chaining. All fields start
 * null, so a new instance has no id until one is set.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 规则中使用的函数（eb_rulefunction）的行映射。
 */
@OrmTableAnnotation("t_eb_rulefunction")
public class EbRulefunction {

    /**
     * 表名
     */
    public static final String t_eb_rulefunction = "t_eb_rulefunction";

    /**
     * Id
     */
    public static final String fid = "fid";
    /**
     * fid is this row's own id. It is distinct from fruleid, which holds the id of the rule the
     * function belongs to.
     */
    @OrmColumnAnnotation("fid")
    private Long idLong;
    public Long getIdLong(){
        return idLong;
    }
    public EbRulefunction setIdLong(Long idLong){
         this.idLong = idLong;
         return this;
    }

    /**
     * 所属规则
     */
    public static final String fruleid = "fruleid";
    @OrmColumnAnnotation("fruleid")
    private Long ruleidLong;
    public Long getRuleidLong(){
        return ruleidLong;
    }
    public EbRulefunction setRuleidLong(Long ruleidLong){
         this.ruleidLong = ruleidLong;
         return this;
    }

    /**
     * 函数类型
     */
    public static final String ffunctiontype = "ffunctiontype";
    /**
     * Type and key are separate text columns with no declared length limit, so each can be
     * filtered on alone.
     */
    @OrmColumnAnnotation("ffunctiontype")
    private String functiontypeString;
    public String getFunctiontypeString(){
        return functiontypeString;
    }
    public EbRulefunction setFunctiontypeString(String functiontypeString){
         this.functiontypeString = functiontypeString;
         return this;
    }

    /**
     * 函数标识
     */
    public static final String ffunctionkey = "ffunctionkey";
    @OrmColumnAnnotation("ffunctionkey")
    private String functionkeyString;
    public String getFunctionkeyString(){
        return functionkeyString;
    }
    public EbRulefunction setFunctionkeyString(String functionkeyString){
         this.functionkeyString = functionkeyString;
         return this;
    }

    /**
     * 显示文本
     */
    public static final String ffunctionshowstr = "ffunctionshowstr";
    /**
     * Keeps display-ready text apart from the JSON detail column, so listing functions needs no
     * JSON parsing.
     */
    @OrmColumnAnnotation("ffunctionshowstr")
    private String functionshowstrString;
    public String getFunctionshowstrString(){
        return functionshowstrString;
    }
    public EbRulefunction setFunctionshowstrString(String functionshowstrString){
         this.functionshowstrString = functionshowstrString;
         return this;
    }

    /**
     * 函数信息（JSON）
     */
    public static final String ffunctioninfostr = "ffunctioninfostr";
    /**
     * Stored as raw JSON text. Callers parse it when reading and serialize it when writing.
     */
    @OrmColumnAnnotation("ffunctioninfostr")
    private String functioninfostrString;
    public String getFunctioninfostrString(){
        return functioninfostrString;
    }
    public EbRulefunction setFunctioninfostrString(String functioninfostrString){
         this.functioninfostrString = functioninfostrString;
         return this;
    }

}
