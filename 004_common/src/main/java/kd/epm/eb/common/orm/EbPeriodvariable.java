/*
 * Holds one row of the t_eb_periodvariable table in the same style as EbModel. Each private field
 * carries the column name it maps to through a public String constant, and String fields add a
 * declared maximum length. Fields are nullable boxed types that start as null, and each setter
 * assigns and returns this, so a row can be filled in one chain. No method validates lengths,
 * ranges or nulls.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table annotation reads the constant declared below, so the table name lives in one place.
 */
@OrmTableAnnotation(EbPeriodvariable.t_eb_periodvariable)
public class EbPeriodvariable {
    public static final String t_eb_periodvariable = "t_eb_periodvariable";

    public static final String fid = "fid";
    @OrmColumnAnnotation(fid)
    private Long idLong;

    public static final String fnumber = "fnumber";
    /**
     * Here fnumber is limited to 50 characters, while EbModel's fnumber allows 100. A model number
     * longer than 50 characters therefore exceeds this declared length.
     */
    @OrmColumnAnnotation(fnumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String numberString;

    public static final String fname = "fname";
    @OrmColumnAnnotation(fname)
    @OrmColumnMaxLengthAnnotation(50)
    private String nameString;

    public static final String fdescription = "fdescription";
    @OrmColumnAnnotation(fdescription)
    @OrmColumnMaxLengthAnnotation(255)
    private String descriptionString;

    public static final String fperiodtype = "fperiodtype";
    /**
     * fperiodtype is a one-character String; comparing with the literal first gives false for null
     * instead of throwing.
     */
    @OrmColumnAnnotation(fperiodtype)
    @OrmColumnMaxLengthAnnotation(1)
    private String periodtypeString;

    public static final String foffset = "foffset";
    /**
     * foffset is a boxed Long with no range check, so it may be negative, zero or null.
     */
    @OrmColumnAnnotation(foffset)
    private Long offsetLong;

    public static final String fbasevariable = "fbasevariable";
    /**
     * fbasevariable, fdimensionid and fmodelid store only numbers; this object keeps no link to
     * any other row.
     */
    @OrmColumnAnnotation(fbasevariable)
    private Long basevariableLong;

    public static final String fcreatetime = "fcreatetime";
    @OrmColumnAnnotation(fcreatetime)
    private Long createtimeLong;

    public static final String fmodifytime = "fmodifytime";
    @OrmColumnAnnotation(fmodifytime)
    private Long modifytimeLong;

    public static final String fcreater = "fcreater";
    /**
     * The creator and modifier columns are named fcreater and fmodifier here, unlike EbModel's
     * fcreatorid and fmodifierid, so code handling both tables cannot share one constant.
     */
    @OrmColumnAnnotation(fcreater)
    private Long createrLong;

    public static final String fmodifier = "fmodifier";
    @OrmColumnAnnotation(fmodifier)
    private Long modifierLong;

    public static final String fdimensionid = "fdimensionid";
    @OrmColumnAnnotation(fdimensionid)
    private Long dimensionidLong;

    public static final String fmodelid = "fmodelid";
    @OrmColumnAnnotation(fmodelid)
    private Long modelidLong;

    public static final String fgrouptype = "fgrouptype";
    /**
     * fgrouptype is a free String of up to 50 characters, and nothing here restricts which values
     * it takes.
     */
    @OrmColumnAnnotation(fgrouptype)
    @OrmColumnMaxLengthAnnotation(50)
    private String grouptypeString;

    public static final String fparentid = "fparentid";
    /**
     * fparentid is a String while fid is a Long, so matching a parent to an id needs a conversion
     * such as String.valueOf(id). Long.equals against a String is always false.
     */
    @OrmColumnAnnotation(fparentid)
    @OrmColumnMaxLengthAnnotation(50)
    private String parentidString;

    public static final String fsyncstatus = "fsyncstatus";
    /**
     * fsyncstatus and fsyncdate mirror the same-named columns in EbModel, with the same types and
     * the same 50-character limit on the status.
     */
    @OrmColumnAnnotation(fsyncstatus)
    @OrmColumnMaxLengthAnnotation(50)
    private String syncstatusString;

    public static final String fsyncdate = "fsyncdate";
    @OrmColumnAnnotation(fsyncdate)
    private Long syncdateLong;

    /**
     * Getters return stored values unchanged, null included.
     */
    public Long getIdLong() {
        return idLong;
    }

    /**
     * Setters return this for chaining and accept null, which clears the field.
     */
    public EbPeriodvariable setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbPeriodvariable setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public EbPeriodvariable setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public EbPeriodvariable setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
        return this;
    }

    public String getPeriodtypeString() {
        return periodtypeString;
    }

    public EbPeriodvariable setPeriodtypeString(String periodtypeString) {
        this.periodtypeString = periodtypeString;
        return this;
    }

    public Long getOffsetLong() {
        return offsetLong;
    }

    public EbPeriodvariable setOffsetLong(Long offsetLong) {
        this.offsetLong = offsetLong;
        return this;
    }

    public Long getBasevariableLong() {
        return basevariableLong;
    }

    public EbPeriodvariable setBasevariableLong(Long basevariableLong) {
        this.basevariableLong = basevariableLong;
        return this;
    }

    public Long getCreatetimeLong() {
        return createtimeLong;
    }

    public EbPeriodvariable setCreatetimeLong(Long createtimeLong) {
        this.createtimeLong = createtimeLong;
        return this;
    }

    public Long getModifytimeLong() {
        return modifytimeLong;
    }

    public EbPeriodvariable setModifytimeLong(Long modifytimeLong) {
        this.modifytimeLong = modifytimeLong;
        return this;
    }

    public Long getCreaterLong() {
        return createrLong;
    }

    public EbPeriodvariable setCreaterLong(Long createrLong) {
        this.createrLong = createrLong;
        return this;
    }

    public Long getModifierLong() {
        return modifierLong;
    }

    public EbPeriodvariable setModifierLong(Long modifierLong) {
        this.modifierLong = modifierLong;
        return this;
    }

    public Long getDimensionidLong() {
        return dimensionidLong;
    }

    public EbPeriodvariable setDimensionidLong(Long dimensionidLong) {
        this.dimensionidLong = dimensionidLong;
        return this;
    }

    public Long getModelidLong() {
        return modelidLong;
    }

    public EbPeriodvariable setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
        return this;
    }

    public String getGrouptypeString() {
        return grouptypeString;
    }

    public EbPeriodvariable setGrouptypeString(String grouptypeString) {
        this.grouptypeString = grouptypeString;
        return this;
    }

    public String getParentidString() {
        return parentidString;
    }

    public EbPeriodvariable setParentidString(String parentidString) {
        this.parentidString = parentidString;
        return this;
    }

    public String getSyncstatusString() {
        return syncstatusString;
    }

    public EbPeriodvariable setSyncstatusString(String syncstatusString) {
        this.syncstatusString = syncstatusString;
        return this;
    }

    public Long getSyncdateLong() {
        return syncdateLong;
    }

    /**
     * The last setter follows the same pattern, so a chain may end here and still yield the
     * instance.
     */
    public EbPeriodvariable setSyncdateLong(Long syncdateLong) {
        this.syncdateLong = syncdateLong;
        return this;
    }
}
