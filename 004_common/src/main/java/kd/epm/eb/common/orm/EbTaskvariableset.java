/*
 * Maps one row of the t_eb_taskvariableset table onto a plain Java object. The class annotation
 * names the table, and each field annotation names its column, using the public string constants
 * declared beside them. Other code can use those same constants when naming columns. Every field
 * is a wrapper type with no initializer, so an unset column stays null rather than 0. Each setter
 * stores its argument unchanged and returns the same instance, so several setters can be chained
 * in one expression.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table annotation takes the constant declared just below rather than a literal, so changing
 * that constant's value changes the table name the annotation carries.
 */
@OrmTableAnnotation(EbTaskvariableset.t_eb_taskvariableset)
public class EbTaskvariableset {
    public static final String t_eb_taskvariableset = "t_eb_taskvariableset";
    public static final String fid = "fid";
    @OrmColumnAnnotation(fid)
    private Long idLong;
    public static final String fentryid = "fentryid";
    @OrmColumnAnnotation(fentryid)
    private Long entryidLong;
    public static final String fseq = "fseq";
    @OrmColumnAnnotation(fseq)
    private Long seqLong;
    public static final String fdimension = "fdimension";
    @OrmColumnAnnotation(fdimension)
    private Long dimensionLong;
    public static final String fvariablenumber = "fvariablenumber";
    @OrmColumnAnnotation(fvariablenumber)
    private Long variablenumberLong;
    public static final String fvariable = "fvariable";
    /**
     * The column declares a maximum length of 200, but setVariableString neither trims nor rejects
     * a longer value, so any length check has to happen in the caller.
     */
    @OrmColumnAnnotation(fvariable)
    @OrmColumnMaxLengthAnnotation(200)
    private String variableString;
    public static final String fvariablejsontext = "fvariablejsontext";
    /**
     * Unlike fvariable, this text column carries no maximum-length annotation.
     */
    @OrmColumnAnnotation(fvariablejsontext)
    private String variablejsontextString;
    /**
     * get fid
     */
    public Long getIdLong() {
        return idLong;
    }
    /**
     * set fid
     */
    public EbTaskvariableset setIdLong(Long idLong) {
        // Returning this allows calls such as new
        // EbTaskvariableset().setIdLong(1L).setSeqLong(2L), which end with the one instance; every
        // setter below follows the same pattern.
        this.idLong = idLong;
        return this;
    }
    /**
     * get fentryid
     */
    public Long getEntryidLong() {
        return entryidLong;
    }
    /**
     * set fentryid
     */
    public EbTaskvariableset setEntryidLong(Long entryidLong) {
        this.entryidLong = entryidLong;
        return this;
    }
    /**
     * get fseq
     */
    public Long getSeqLong() {
        return seqLong;
    }
    /**
     * set fseq
     */
    public EbTaskvariableset setSeqLong(Long seqLong) {
        this.seqLong = seqLong;
        return this;
    }
    /**
     * get fdimension
     */
    public Long getDimensionLong() {
        return dimensionLong;
    }
    /**
     * set fdimension
     */
    public EbTaskvariableset setDimensionLong(Long dimensionLong) {
        this.dimensionLong = dimensionLong;
        return this;
    }
    /**
     * get fvariablenumber
     */
    public Long getVariablenumberLong() {
        return variablenumberLong;
    }
    /**
     * set fvariablenumber
     */
    public EbTaskvariableset setVariablenumberLong(Long variablenumberLong) {
        this.variablenumberLong = variablenumberLong;
        return this;
    }
    /**
     * get fvariable
     */
    public String getVariableString() {
        return variableString;
    }
    /**
     * set fvariable
     */
    public EbTaskvariableset setVariableString(String variableString) {
        this.variableString = variableString;
        return this;
    }
    /**
     * get fvariablejsontext
     */
    public String getVariablejsontextString() {
        return variablejsontextString;
    }
    /**
     * set fvariablejsontext
     */
    public EbTaskvariableset setVariablejsontextString(String variablejsontextString) {
        this.variablejsontextString = variablejsontextString;
        return this;
    }
}
