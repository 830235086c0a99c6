/*
 * Holds one row of the t_eb_model table as a plain object. Each private field is tagged with the
 * name of the column it maps to, and String fields also carry a declared maximum length. Every
 * column name appears as a public String constant, and the annotation on the matching field reads
 * that same constant, so the two always agree. Fields start as null and change only through
 * setters. Each setter returns this, so a row can be built in one chain such as new
 * EbModel().setIdLong(1L).setNameString("a"). Nothing in the class checks values against the
 * declared lengths or rejects nulls.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table annotation reads the constant declared just below instead of repeating a literal.
 * Changing that constant therefore renames the table both for the annotation and for any code that
 * refers to EbModel.t_eb_model.
 */
@OrmTableAnnotation(EbModel.t_eb_model)
public class EbModel {
    public static final String t_eb_model = "t_eb_model";

    /**
     * Each column constant is static final and set from a literal, which makes it a compile-time
     * constant. Java only allows such constants as annotation arguments, so computing the value at
     * run time would stop the annotation from compiling.
     */
    public static final String fid = "fid";
    /**
     * Numeric columns use boxed Long rather than long so they can be null. Unboxing a null from
     * the getter into a long variable throws NullPointerException.
     */
    @OrmColumnAnnotation(fid)
    private Long idLong;

    public static final String fname = "fname";
    /**
     * The declared limit of 50 is only metadata here: setNameString stores a 60-character value
     * unchanged, and nothing in this class truncates or rejects it.
     */
    @OrmColumnAnnotation(fname)
    @OrmColumnMaxLengthAnnotation(50)
    private String nameString;

    public static final String fnumber = "fnumber";
    /**
     * fnumber allows 100 characters, twice the 50 allowed for fname. A value that fits here may
     * still be too long when copied into fname.
     */
    @OrmColumnAnnotation(fnumber)
    @OrmColumnMaxLengthAnnotation(100)
    private String numberString;

    public static final String fdescription = "fdescription";
    /**
     * fdescription and fcurrency share the largest declared limit in this class, 255 characters.
     */
    @OrmColumnAnnotation(fdescription)
    @OrmColumnMaxLengthAnnotation(255)
    private String descriptionString;

    public static final String fstartfy = "fstartfy";
    /**
     * fstartfy and fbeginperiod are two-character Strings, not numbers. "12" fits but "123"
     * exceeds the limit, and compared as text "9" sorts after "10", so ordering needs parsing
     * first.
     */
    @OrmColumnAnnotation(fstartfy)
    @OrmColumnMaxLengthAnnotation(2)
    private String startfyString;

    public static final String fbeginperiod = "fbeginperiod";
    @OrmColumnAnnotation(fbeginperiod)
    @OrmColumnMaxLengthAnnotation(2)
    private String beginperiodString;

    public static final String fpresetyear = "fpresetyear";
    /**
     * fpresetyear is a Long while fstartfy and fbeginperiod are Strings, so comparing it with them
     * needs an explicit conversion. Long.equals on a String is always false.
     */
    @OrmColumnAnnotation(fpresetyear)
    private Long presetyearLong;

    public static final String fisdetailtomonth = "fisdetailtomonth";
    /**
     * Length-1 String columns such as this one and those below hold a single character as text.
     * Comparing with a literal first, as in literal.equals(field), gives false for a null field
     * instead of throwing.
     */
    @OrmColumnAnnotation(fisdetailtomonth)
    @OrmColumnMaxLengthAnnotation(1)
    private String isdetailtomonthString;

    public static final String fmincludeqrt = "fmincludeqrt";
    @OrmColumnAnnotation(fmincludeqrt)
    @OrmColumnMaxLengthAnnotation(1)
    private String mincludeqrtString;

    public static final String fmincludeyear = "fmincludeyear";
    @OrmColumnAnnotation(fmincludeyear)
    @OrmColumnMaxLengthAnnotation(1)
    private String mincludeyearString;

    public static final String fisdetailtoqrt = "fisdetailtoqrt";
    @OrmColumnAnnotation(fisdetailtoqrt)
    @OrmColumnMaxLengthAnnotation(1)
    private String isdetailtoqrtString;

    public static final String fisdetailtohalfyear = "fisdetailtohalfyear";
    @OrmColumnAnnotation(fisdetailtohalfyear)
    @OrmColumnMaxLengthAnnotation(1)
    private String isdetailtohalfyearString;

    public static final String fmodeltype = "fmodeltype";
    /**
     * fmodeltype has the same one-character limit as the columns above, so a value of two or more
     * characters exceeds its declared length.
     */
    @OrmColumnAnnotation(fmodeltype)
    @OrmColumnMaxLengthAnnotation(1)
    private String modeltypeString;

    public static final String fcreatorid = "fcreatorid";
    /**
     * fcreatorid and fmodifierid are independent fields. Setting one never changes the other, so
     * both setters must be called to change both.
     */
    @OrmColumnAnnotation(fcreatorid)
    private Long creatoridLong;

    public static final String fcreatetime = "fcreatetime";
    /**
     * Times such as fcreatetime and fmodifytime are held as Long, not as a date type, so any
     * conversion to or from a date happens outside this class.
     */
    @OrmColumnAnnotation(fcreatetime)
    private Long createtimeLong;

    public static final String fmodifierid = "fmodifierid";
    @OrmColumnAnnotation(fmodifierid)
    private Long modifieridLong;

    public static final String fmodifytime = "fmodifytime";
    @OrmColumnAnnotation(fmodifytime)
    private Long modifytimeLong;

    public static final String forgid = "forgid";
    /**
     * forgid is another nullable Long with no declared length; length annotations appear only on
     * String fields.
     */
    @OrmColumnAnnotation(forgid)
    private Long orgidLong;

    public static final String fstatus = "fstatus";
    /**
     * fstatus and fenable allow up to 5 characters, so unlike the length-1 columns they are not
     * limited to a single character.
     */
    @OrmColumnAnnotation(fstatus)
    @OrmColumnMaxLengthAnnotation(5)
    private String statusString;

    public static final String fenable = "fenable";
    @OrmColumnAnnotation(fenable)
    @OrmColumnMaxLengthAnnotation(5)
    private String enableString;

    public static final String fdisablerid = "fdisablerid";
    /**
     * fdisablerid and fdisabledate follow the same Long pattern as the creator and create-time
     * columns and are set separately from fenable. No setter updates them together.
     */
    @OrmColumnAnnotation(fdisablerid)
    private Long disableridLong;

    public static final String fdisabledate = "fdisabledate";
    @OrmColumnAnnotation(fdisabledate)
    private Long disabledateLong;

    public static final String fbeginyearofmonth = "fbeginyearofmonth";
    /**
     * fbeginyearofmonth has the same two-character String limit as fbeginperiod, so the same
     * text-versus-number ordering caution applies.
     */
    @OrmColumnAnnotation(fbeginyearofmonth)
    @OrmColumnMaxLengthAnnotation(2)
    private String beginyearofmonthString;

    public static final String fbeginperiodtxt = "fbeginperiodtxt";
    /**
     * fbeginperiodtxt allows 50 characters while fbeginperiod allows only 2, so the two fields
     * cannot hold the same long value.
     */
    @OrmColumnAnnotation(fbeginperiodtxt)
    @OrmColumnMaxLengthAnnotation(50)
    private String beginperiodtxtString;

    public static final String fcurrency = "fcurrency";
    @OrmColumnAnnotation(fcurrency)
    @OrmColumnMaxLengthAnnotation(255)
    private String currencyString;

    public static final String fdefineddim = "fdefineddim";
    /**
     * fdefineddim allows 100 characters, the same limit as fnumber.
     */
    @OrmColumnAnnotation(fdefineddim)
    @OrmColumnMaxLengthAnnotation(100)
    private String defineddimString;

    public static final String freporttype = "freporttype";
    @OrmColumnAnnotation(freporttype)
    @OrmColumnMaxLengthAnnotation(1)
    private String reporttypeString;

    public static final String fpermcontrol = "fpermcontrol";
    /**
     * fpermcontrol is the only String here with a declared limit of 10.
     */
    @OrmColumnAnnotation(fpermcontrol)
    @OrmColumnMaxLengthAnnotation(10)
    private String permcontrolString;

    public static final String fqrtincludeyear = "fqrtincludeyear";
    @OrmColumnAnnotation(fqrtincludeyear)
    @OrmColumnMaxLengthAnnotation(1)
    private String qrtincludeyearString;

    public static final String fmasterid = "fmasterid";
    /**
     * fmasterid is a nullable Long like fid; nothing in this class ties its value to fid.
     */
    @OrmColumnAnnotation(fmasterid)
    private Long masteridLong;

    public static final String fmonthinclude13 = "fmonthinclude13";
    /**
     * fmonthinclude13 is another one-character column. The digits belong to its name and are kept
     * the same in the constant, the field and the accessors.
     */
    @OrmColumnAnnotation(fmonthinclude13)
    @OrmColumnMaxLengthAnnotation(1)
    private String monthinclude13String;

    public static final String fshownumber = "fshownumber";
    /**
     * fshownumber allows 50 characters, half the 100 allowed for fnumber.
     */
    @OrmColumnAnnotation(fshownumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String shownumberString;

    public static final String fisspptproject = "fisspptproject";
    @OrmColumnAnnotation(fisspptproject)
    @OrmColumnMaxLengthAnnotation(1)
    private String isspptprojectString;

    public static final String fversion = "fversion";
    /**
     * fversion is a plain Long field. No setter changes it as a side effect, so it only moves when
     * setVersionLong is called.
     */
    @OrmColumnAnnotation(fversion)
    private Long versionLong;

    public static final String fhascache = "fhascache";
    @OrmColumnAnnotation(fhascache)
    @OrmColumnMaxLengthAnnotation(1)
    private String hascacheString;

    public static final String fdatasource = "fdatasource";
    /**
     * fdatasource and fdatasource1 are separate Long columns with their own accessors; neither is
     * derived from or copied into the other.
     */
    @OrmColumnAnnotation(fdatasource)
    private Long datasourceLong;

    public static final String fdatasource1 = "fdatasource1";
    @OrmColumnAnnotation(fdatasource1)
    private Long datasource1Long;

    public static final String fparentnumber = "fparentnumber";
    /**
     * fparentnumber allows 50 characters while fnumber allows 100, so copying a 60-character
     * number into this field exceeds its declared length.
     */
    @OrmColumnAnnotation(fparentnumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String parentnumberString;

    public static final String fsyncdate = "fsyncdate";
    /**
     * fsyncdate, flastsyncuser and flevel are Longs, while fsyncstatus below is a String of up to
     * 50 characters.
     */
    @OrmColumnAnnotation(fsyncdate)
    private Long syncdateLong;

    public static final String flastsyncuser = "flastsyncuser";
    @OrmColumnAnnotation(flastsyncuser)
    private Long lastsyncuserLong;

    public static final String flevel = "flevel";
    @OrmColumnAnnotation(flevel)
    private Long levelLong;

    public static final String fsyncstatus = "fsyncstatus";
    @OrmColumnAnnotation(fsyncstatus)
    @OrmColumnMaxLengthAnnotation(50)
    private String syncstatusString;

    /**
     * Getters return the field exactly as stored, including null; no default value is substituted.
     */
    public Long getIdLong() {
        return idLong;
    }

    /**
     * Setters return this rather than void so calls can be chained. The chain keeps working on the
     * same object, so it changes one instance and creates no copies.
     */
    public EbModel setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    /**
     * A null argument is stored as is, which clears any earlier value.
     */
    public EbModel setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbModel setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public EbModel setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
        return this;
    }

    public String getStartfyString() {
        return startfyString;
    }

    public EbModel setStartfyString(String startfyString) {
        this.startfyString = startfyString;
        return this;
    }

    public String getBeginperiodString() {
        return beginperiodString;
    }

    public EbModel setBeginperiodString(String beginperiodString) {
        this.beginperiodString = beginperiodString;
        return this;
    }

    public Long getPresetyearLong() {
        return presetyearLong;
    }

    public EbModel setPresetyearLong(Long presetyearLong) {
        this.presetyearLong = presetyearLong;
        return this;
    }

    public String getIsdetailtomonthString() {
        return isdetailtomonthString;
    }

    public EbModel setIsdetailtomonthString(String isdetailtomonthString) {
        this.isdetailtomonthString = isdetailtomonthString;
        return this;
    }

    public String getMincludeqrtString() {
        return mincludeqrtString;
    }

    public EbModel setMincludeqrtString(String mincludeqrtString) {
        this.mincludeqrtString = mincludeqrtString;
        return this;
    }

    public String getMincludeyearString() {
        return mincludeyearString;
    }

    public EbModel setMincludeyearString(String mincludeyearString) {
        this.mincludeyearString = mincludeyearString;
        return this;
    }

    public String getIsdetailtoqrtString() {
        return isdetailtoqrtString;
    }

    public EbModel setIsdetailtoqrtString(String isdetailtoqrtString) {
        this.isdetailtoqrtString = isdetailtoqrtString;
        return this;
    }

    public String getIsdetailtohalfyearString() {
        return isdetailtohalfyearString;
    }

    public EbModel setIsdetailtohalfyearString(String isdetailtohalfyearString) {
        this.isdetailtohalfyearString = isdetailtohalfyearString;
        return this;
    }

    public String getModeltypeString() {
        return modeltypeString;
    }

    public EbModel setModeltypeString(String modeltypeString) {
        this.modeltypeString = modeltypeString;
        return this;
    }

    public Long getCreatoridLong() {
        return creatoridLong;
    }

    public EbModel setCreatoridLong(Long creatoridLong) {
        this.creatoridLong = creatoridLong;
        return this;
    }

    public Long getCreatetimeLong() {
        return createtimeLong;
    }

    /**
     * setCreatetimeLong takes any Long, and zero or negative values are accepted unchanged.
     */
    public EbModel setCreatetimeLong(Long createtimeLong) {
        this.createtimeLong = createtimeLong;
        return this;
    }

    public Long getModifieridLong() {
        return modifieridLong;
    }

    public EbModel setModifieridLong(Long modifieridLong) {
        this.modifieridLong = modifieridLong;
        return this;
    }

    public Long getModifytimeLong() {
        return modifytimeLong;
    }

    public EbModel setModifytimeLong(Long modifytimeLong) {
        this.modifytimeLong = modifytimeLong;
        return this;
    }

    public Long getOrgidLong() {
        return orgidLong;
    }

    public EbModel setOrgidLong(Long orgidLong) {
        this.orgidLong = orgidLong;
        return this;
    }

    public String getStatusString() {
        return statusString;
    }

    public EbModel setStatusString(String statusString) {
        this.statusString = statusString;
        return this;
    }

    public String getEnableString() {
        return enableString;
    }

    public EbModel setEnableString(String enableString) {
        this.enableString = enableString;
        return this;
    }

    public Long getDisableridLong() {
        return disableridLong;
    }

    public EbModel setDisableridLong(Long disableridLong) {
        this.disableridLong = disableridLong;
        return this;
    }

    public Long getDisabledateLong() {
        return disabledateLong;
    }

    public EbModel setDisabledateLong(Long disabledateLong) {
        this.disabledateLong = disabledateLong;
        return this;
    }

    public String getBeginyearofmonthString() {
        return beginyearofmonthString;
    }

    public EbModel setBeginyearofmonthString(String beginyearofmonthString) {
        this.beginyearofmonthString = beginyearofmonthString;
        return this;
    }

    public String getBeginperiodtxtString() {
        return beginperiodtxtString;
    }

    public EbModel setBeginperiodtxtString(String beginperiodtxtString) {
        this.beginperiodtxtString = beginperiodtxtString;
        return this;
    }

    public String getCurrencyString() {
        return currencyString;
    }

    public EbModel setCurrencyString(String currencyString) {
        this.currencyString = currencyString;
        return this;
    }

    public String getDefineddimString() {
        return defineddimString;
    }

    public EbModel setDefineddimString(String defineddimString) {
        this.defineddimString = defineddimString;
        return this;
    }

    public String getReporttypeString() {
        return reporttypeString;
    }

    public EbModel setReporttypeString(String reporttypeString) {
        this.reporttypeString = reporttypeString;
        return this;
    }

    public String getPermcontrolString() {
        return permcontrolString;
    }

    public EbModel setPermcontrolString(String permcontrolString) {
        this.permcontrolString = permcontrolString;
        return this;
    }

    public String getQrtincludeyearString() {
        return qrtincludeyearString;
    }

    public EbModel setQrtincludeyearString(String qrtincludeyearString) {
        this.qrtincludeyearString = qrtincludeyearString;
        return this;
    }

    public Long getMasteridLong() {
        return masteridLong;
    }

    public EbModel setMasteridLong(Long masteridLong) {
        this.masteridLong = masteridLong;
        return this;
    }

    public String getMonthinclude13String() {
        return monthinclude13String;
    }

    public EbModel setMonthinclude13String(String monthinclude13String) {
        this.monthinclude13String = monthinclude13String;
        return this;
    }

    public String getShownumberString() {
        return shownumberString;
    }

    public EbModel setShownumberString(String shownumberString) {
        this.shownumberString = shownumberString;
        return this;
    }

    public String getIsspptprojectString() {
        return isspptprojectString;
    }

    public EbModel setIsspptprojectString(String isspptprojectString) {
        this.isspptprojectString = isspptprojectString;
        return this;
    }

    public Long getVersionLong() {
        return versionLong;
    }

    public EbModel setVersionLong(Long versionLong) {
        this.versionLong = versionLong;
        return this;
    }

    public String getHascacheString() {
        return hascacheString;
    }

    public EbModel setHascacheString(String hascacheString) {
        this.hascacheString = hascacheString;
        return this;
    }

    public Long getDatasourceLong() {
        return datasourceLong;
    }

    public EbModel setDatasourceLong(Long datasourceLong) {
        this.datasourceLong = datasourceLong;
        return this;
    }

    public Long getDatasource1Long() {
        return datasource1Long;
    }

    public EbModel setDatasource1Long(Long datasource1Long) {
        this.datasource1Long = datasource1Long;
        return this;
    }

    public String getParentnumberString() {
        return parentnumberString;
    }

    public EbModel setParentnumberString(String parentnumberString) {
        this.parentnumberString = parentnumberString;
        return this;
    }

    public Long getSyncdateLong() {
        return syncdateLong;
    }

    public EbModel setSyncdateLong(Long syncdateLong) {
        this.syncdateLong = syncdateLong;
        return this;
    }

    public Long getLastsyncuserLong() {
        return lastsyncuserLong;
    }

    public EbModel setLastsyncuserLong(Long lastsyncuserLong) {
        this.lastsyncuserLong = lastsyncuserLong;
        return this;
    }

    public Long getLevelLong() {
        return levelLong;
    }

    public EbModel setLevelLong(Long levelLong) {
        this.levelLong = levelLong;
        return this;
    }

    public String getSyncstatusString() {
        return syncstatusString;
    }

    /**
     * Like every setter above, this one returns the same instance, so it can end a chain or be
     * followed by more calls.
     */
    public EbModel setSyncstatusString(String syncstatusString) {
        this.syncstatusString = syncstatusString;
        return this;
    }
}
