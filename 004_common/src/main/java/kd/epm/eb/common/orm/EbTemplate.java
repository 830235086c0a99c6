/*
 * Maps one row of t_eb_template onto a mutable Java object. Each field is paired with a column
 * through an annotation whose argument is the public constant declared just before it, so queries
 * elsewhere can name columns with the same constants. Ids, times and dates are held as Long, and
 * text columns as String. Every field starts null until set. Several text columns also carry a
 * maximum-length annotation that only records the limit; the setters store whatever they are given
 * and return the instance for chaining.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table name comes from the constant declared below rather than a literal, so the annotation
 * and any query built from t_eb_template stay in step if that value changes.
 */
@OrmTableAnnotation(EbTemplate.t_eb_template)
public class EbTemplate {
    public static final String t_eb_template = "t_eb_template";
    public static final String fid = "fid";
    /**
     * Held as a Long wrapper, so a freshly built object has a null id rather than 0, and callers
     * can tell an unset id from a real one.
     */
    @OrmColumnAnnotation(fid)
    private Long idLong;
    public static final String fnumber = "fnumber";
    /**
     * Declares a limit of 100 characters for fnumber; setNumberString does not trim or reject a
     * longer value, so any check has to happen in the caller.
     */
    @OrmColumnAnnotation(fnumber)
    @OrmColumnMaxLengthAnnotation(100)
    private String numberString;
    public static final String fname = "fname";
    /**
     * fname shares the 100-character limit of fnumber and, like it, is not checked in its setter.
     */
    @OrmColumnAnnotation(fname)
    @OrmColumnMaxLengthAnnotation(100)
    private String nameString;
    public static final String ftemplatecatalogid = "ftemplatecatalogid";
    /**
     * Stores only the catalog id as a Long; the class holds no reference to a catalog object, so
     * reaching the catalog itself takes a separate lookup by this value.
     */
    @OrmColumnAnnotation(ftemplatecatalogid)
    private Long templatecatalogidLong;
    public static final String fusage = "fusage";
    /**
     * Declares a 30-character limit, the same as ftemplatetype further down.
     */
    @OrmColumnAnnotation(fusage)
    @OrmColumnMaxLengthAnnotation(30)
    private String usageString;
    public static final String fmodifierid = "fmodifierid";
    /**
     * The modifier, creating-org and creator columns are plain Long ids set independently; nothing
     * in this class ties them together or fills them in.
     */
    @OrmColumnAnnotation(fmodifierid)
    private Long modifieridLong;
    public static final String fcreateorgid = "fcreateorgid";
    @OrmColumnAnnotation(fcreateorgid)
    private Long createorgidLong;
    public static final String fmodifytime = "fmodifytime";
    /**
     * fmodifytime, like fcreatetime, feffectivedate and fsyncdate, is kept as a Long instead of a
     * date type, so converting to and from dates is left to the code that uses this class.
     */
    @OrmColumnAnnotation(fmodifytime)
    private Long modifytimeLong;
    public static final String fcreatorid = "fcreatorid";
    @OrmColumnAnnotation(fcreatorid)
    private Long creatoridLong;
    public static final String fcreatetime = "fcreatetime";
    @OrmColumnAnnotation(fcreatetime)
    private Long createtimeLong;
    public static final String fmodelid = "fmodelid";
    /**
     * fmodelid, fgroup, frptgroup, fdatasetid and fdimrelationid are further Long id columns, each
     * copied in and out unchanged.
     */
    @OrmColumnAnnotation(fmodelid)
    private Long modelidLong;
    public static final String fgroup = "fgroup";
    @OrmColumnAnnotation(fgroup)
    private Long groupLong;
    public static final String ftemplatetype = "ftemplatetype";
    @OrmColumnAnnotation(ftemplatetype)
    @OrmColumnMaxLengthAnnotation(30)
    private String templatetypeString;
    public static final String fsequence = "fsequence";
    /**
     * fsequence is stored as given; the class does no ordering or numbering of its own.
     */
    @OrmColumnAnnotation(fsequence)
    private Long sequenceLong;
    public static final String feffectivedate = "feffectivedate";
    @OrmColumnAnnotation(feffectivedate)
    private Long effectivedateLong;
    public static final String fdata = "fdata";
    /**
     * fdata has no maximum-length annotation, unlike most text columns here; fspreadserial and
     * frulegroup below have none either.
     */
    @OrmColumnAnnotation(fdata)
    private String dataString;
    public static final String fdataunit = "fdataunit";
    @OrmColumnAnnotation(fdataunit)
    @OrmColumnMaxLengthAnnotation(2)
    private String dataunitString;
    public static final String fvarbaseforeb = "fvarbaseforeb";
    @OrmColumnAnnotation(fvarbaseforeb)
    @OrmColumnMaxLengthAnnotation(150)
    private String varbaseforebString;
    public static final String frptgroup = "frptgroup";
    /**
     * frptgroup is a Long while frulegroup below is a String, so the two group columns are read
     * and written with different types.
     */
    @OrmColumnAnnotation(frptgroup)
    private Long rptgroupLong;
    public static final String fspreadserial = "fspreadserial";
    @OrmColumnAnnotation(fspreadserial)
    private String spreadserialString;
    public static final String frulegroup = "frulegroup";
    @OrmColumnAnnotation(frulegroup)
    private String rulegroupString;
    public static final String ftemplatestatus = "ftemplatestatus";
    @OrmColumnAnnotation(ftemplatestatus)
    @OrmColumnMaxLengthAnnotation(2)
    private String templatestatusString;
    public static final String ftempversion = "ftempversion";
    /**
     * The template version is text of up to 20 characters rather than a number, so any comparison
     * of versions read from here works on strings.
     */
    @OrmColumnAnnotation(ftempversion)
    @OrmColumnMaxLengthAnnotation(20)
    private String tempversionString;
    public static final String fdatasetid = "fdatasetid";
    @OrmColumnAnnotation(fdatasetid)
    private Long datasetidLong;
    public static final String fisrelation = "fisrelation";
    @OrmColumnAnnotation(fisrelation)
    @OrmColumnMaxLengthAnnotation(1)
    private String isrelationString;
    public static final String fdimrelationid = "fdimrelationid";
    @OrmColumnAnnotation(fdimrelationid)
    private Long dimrelationidLong;
    public static final String fdimmemdefaultdisplaytype = "fdimmemdefaultdisplaytype";
    /**
     * A Long column with no range or set of allowed values enforced here.
     */
    @OrmColumnAnnotation(fdimmemdefaultdisplaytype)
    private Long dimmemdefaultdisplaytypeLong;
    public static final String fisreadonly = "fisreadonly";
    /**
     * fisreadonly and fisreadonly1 are separate one-character columns with separate fields, so
     * setting one leaves the other unchanged.
     */
    @OrmColumnAnnotation(fisreadonly)
    @OrmColumnMaxLengthAnnotation(1)
    private String isreadonlyString;
    public static final String fsyncstatus = "fsyncstatus";
    /**
     * fsyncstatus and fsyncmainnumber both declare a 50-character limit.
     */
    @OrmColumnAnnotation(fsyncstatus)
    @OrmColumnMaxLengthAnnotation(50)
    private String syncstatusString;
    public static final String fsyncdate = "fsyncdate";
    @OrmColumnAnnotation(fsyncdate)
    private Long syncdateLong;
    public static final String ffloatcalculate = "ffloatcalculate";
    /**
     * ffloatcalculate is another one-character column, kept as text rather than as a boolean.
     */
    @OrmColumnAnnotation(ffloatcalculate)
    @OrmColumnMaxLengthAnnotation(1)
    private String floatcalculateString;
    public static final String fisreadonly1 = "fisreadonly1";
    @OrmColumnAnnotation(fisreadonly1)
    @OrmColumnMaxLengthAnnotation(1)
    private String isreadonly1String;
    public static final String fsyncmainnumber = "fsyncmainnumber";
    @OrmColumnAnnotation(fsyncmainnumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String syncmainnumberString;
    /**
     * get fid
     */
    public Long getIdLong() {
        // Returns the field exactly as stored, null included, so callers must handle a row whose
        // id has not been set.
        return idLong;
    }
    /**
     * set fid
     */
    public EbTemplate setIdLong(Long idLong) {
        // Returning this lets a caller write new EbTemplate().setIdLong(1L).setNumberString("T01")
        // and end with the same instance; every setter below follows this pattern.
        this.idLong = idLong;
        return this;
    }
    /**
     * get fnumber
     */
    public String getNumberString() {
        return numberString;
    }
    /**
     * set fnumber
     */
    public EbTemplate setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }
    /**
     * get fname
     */
    public String getNameString() {
        return nameString;
    }
    /**
     * set fname
     */
    public EbTemplate setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }
    /**
     * get ftemplatecatalogid
     */
    public Long getTemplatecatalogidLong() {
        return templatecatalogidLong;
    }
    /**
     * set ftemplatecatalogid
     */
    public EbTemplate setTemplatecatalogidLong(Long templatecatalogidLong) {
        this.templatecatalogidLong = templatecatalogidLong;
        return this;
    }
    /**
     * get fusage
     */
    public String getUsageString() {
        return usageString;
    }
    /**
     * set fusage
     */
    public EbTemplate setUsageString(String usageString) {
        this.usageString = usageString;
        return this;
    }
    /**
     * get fmodifierid
     */
    public Long getModifieridLong() {
        return modifieridLong;
    }
    /**
     * set fmodifierid
     */
    public EbTemplate setModifieridLong(Long modifieridLong) {
        this.modifieridLong = modifieridLong;
        return this;
    }
    /**
     * get fcreateorgid
     */
    public Long getCreateorgidLong() {
        return createorgidLong;
    }
    /**
     * set fcreateorgid
     */
    public EbTemplate setCreateorgidLong(Long createorgidLong) {
        this.createorgidLong = createorgidLong;
        return this;
    }
    /**
     * get fmodifytime
     */
    public Long getModifytimeLong() {
        return modifytimeLong;
    }
    /**
     * set fmodifytime
     */
    public EbTemplate setModifytimeLong(Long modifytimeLong) {
        this.modifytimeLong = modifytimeLong;
        return this;
    }
    /**
     * get fcreatorid
     */
    public Long getCreatoridLong() {
        return creatoridLong;
    }
    /**
     * set fcreatorid
     */
    public EbTemplate setCreatoridLong(Long creatoridLong) {
        this.creatoridLong = creatoridLong;
        return this;
    }
    /**
     * get fcreatetime
     */
    public Long getCreatetimeLong() {
        return createtimeLong;
    }
    /**
     * set fcreatetime
     */
    public EbTemplate setCreatetimeLong(Long createtimeLong) {
        this.createtimeLong = createtimeLong;
        return this;
    }
    /**
     * get fmodelid
     */
    public Long getModelidLong() {
        return modelidLong;
    }
    /**
     * set fmodelid
     */
    public EbTemplate setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
        return this;
    }
    /**
     * get fgroup
     */
    public Long getGroupLong() {
        return groupLong;
    }
    /**
     * set fgroup
     */
    public EbTemplate setGroupLong(Long groupLong) {
        this.groupLong = groupLong;
        return this;
    }
    /**
     * get ftemplatetype
     */
    public String getTemplatetypeString() {
        return templatetypeString;
    }
    /**
     * set ftemplatetype
     */
    public EbTemplate setTemplatetypeString(String templatetypeString) {
        this.templatetypeString = templatetypeString;
        return this;
    }
    /**
     * get fsequence
     */
    public Long getSequenceLong() {
        return sequenceLong;
    }
    /**
     * set fsequence
     */
    public EbTemplate setSequenceLong(Long sequenceLong) {
        this.sequenceLong = sequenceLong;
        return this;
    }
    /**
     * get feffectivedate
     */
    public Long getEffectivedateLong() {
        return effectivedateLong;
    }
    /**
     * set feffectivedate
     */
    public EbTemplate setEffectivedateLong(Long effectivedateLong) {
        this.effectivedateLong = effectivedateLong;
        return this;
    }
    /**
     * get fdata
     */
    public String getDataString() {
        // Returns the template data exactly as stored; because the field declares no length limit,
        // this getter places no bound on its size.
        return dataString;
    }
    /**
     * set fdata
     */
    public EbTemplate setDataString(String dataString) {
        this.dataString = dataString;
        return this;
    }
    /**
     * get fdataunit
     */
    public String getDataunitString() {
        return dataunitString;
    }
    /**
     * set fdataunit
     */
    public EbTemplate setDataunitString(String dataunitString) {
        // Stores the value without checking it against the 2-character limit declared on the
        // field.
        this.dataunitString = dataunitString;
        return this;
    }
    /**
     * get fvarbaseforeb
     */
    public String getVarbaseforebString() {
        return varbaseforebString;
    }
    /**
     * set fvarbaseforeb
     */
    public EbTemplate setVarbaseforebString(String varbaseforebString) {
        this.varbaseforebString = varbaseforebString;
        return this;
    }
    /**
     * get frptgroup
     */
    public Long getRptgroupLong() {
        return rptgroupLong;
    }
    /**
     * set frptgroup
     */
    public EbTemplate setRptgroupLong(Long rptgroupLong) {
        this.rptgroupLong = rptgroupLong;
        return this;
    }
    /**
     * get fspreadserial
     */
    public String getSpreadserialString() {
        return spreadserialString;
    }
    /**
     * set fspreadserial
     */
    public EbTemplate setSpreadserialString(String spreadserialString) {
        this.spreadserialString = spreadserialString;
        return this;
    }
    /**
     * get frulegroup
     */
    public String getRulegroupString() {
        return rulegroupString;
    }
    /**
     * set frulegroup
     */
    public EbTemplate setRulegroupString(String rulegroupString) {
        this.rulegroupString = rulegroupString;
        return this;
    }
    /**
     * get ftemplatestatus
     */
    public String getTemplatestatusString() {
        return templatestatusString;
    }
    /**
     * set ftemplatestatus
     */
    public EbTemplate setTemplatestatusString(String templatestatusString) {
        this.templatestatusString = templatestatusString;
        return this;
    }
    /**
     * get ftempversion
     */
    public String getTempversionString() {
        return tempversionString;
    }
    /**
     * set ftempversion
     */
    public EbTemplate setTempversionString(String tempversionString) {
        this.tempversionString = tempversionString;
        return this;
    }
    /**
     * get fdatasetid
     */
    public Long getDatasetidLong() {
        return datasetidLong;
    }
    /**
     * set fdatasetid
     */
    public EbTemplate setDatasetidLong(Long datasetidLong) {
        this.datasetidLong = datasetidLong;
        return this;
    }
    /**
     * get fisrelation
     */
    public String getIsrelationString() {
        return isrelationString;
    }
    /**
     * set fisrelation
     */
    public EbTemplate setIsrelationString(String isrelationString) {
        this.isrelationString = isrelationString;
        return this;
    }
    /**
     * get fdimrelationid
     */
    public Long getDimrelationidLong() {
        return dimrelationidLong;
    }
    /**
     * set fdimrelationid
     */
    public EbTemplate setDimrelationidLong(Long dimrelationidLong) {
        this.dimrelationidLong = dimrelationidLong;
        return this;
    }
    /**
     * get fdimmemdefaultdisplaytype
     */
    public Long getDimmemdefaultdisplaytypeLong() {
        return dimmemdefaultdisplaytypeLong;
    }
    /**
     * set fdimmemdefaultdisplaytype
     */
    public EbTemplate setDimmemdefaultdisplaytypeLong(Long dimmemdefaultdisplaytypeLong) {
        this.dimmemdefaultdisplaytypeLong = dimmemdefaultdisplaytypeLong;
        return this;
    }
    /**
     * get fisreadonly
     */
    public String getIsreadonlyString() {
        return isreadonlyString;
    }
    /**
     * set fisreadonly
     */
    public EbTemplate setIsreadonlyString(String isreadonlyString) {
        // Changes only isreadonlyString; isreadonly1String keeps whatever it held before.
        this.isreadonlyString = isreadonlyString;
        return this;
    }
    /**
     * get fsyncstatus
     */
    public String getSyncstatusString() {
        return syncstatusString;
    }
    /**
     * set fsyncstatus
     */
    public EbTemplate setSyncstatusString(String syncstatusString) {
        this.syncstatusString = syncstatusString;
        return this;
    }
    /**
     * get fsyncdate
     */
    public Long getSyncdateLong() {
        return syncdateLong;
    }
    /**
     * set fsyncdate
     */
    public EbTemplate setSyncdateLong(Long syncdateLong) {
        this.syncdateLong = syncdateLong;
        return this;
    }
    /**
     * get ffloatcalculate
     */
    public String getFloatcalculateString() {
        return floatcalculateString;
    }
    /**
     * set ffloatcalculate
     */
    public EbTemplate setFloatcalculateString(String floatcalculateString) {
        this.floatcalculateString = floatcalculateString;
        return this;
    }
    /**
     * get fisreadonly1
     */
    public String getIsreadonly1String() {
        return isreadonly1String;
    }
    /**
     * set fisreadonly1
     */
    public EbTemplate setIsreadonly1String(String isreadonly1String) {
        // Changes only isreadonly1String and leaves isreadonlyString as it was.
        this.isreadonly1String = isreadonly1String;
        return this;
    }
    /**
     * get fsyncmainnumber
     */
    public String getSyncmainnumberString() {
        return syncmainnumberString;
    }
    /**
     * set fsyncmainnumber
     */
    public EbTemplate setSyncmainnumberString(String syncmainnumberString) {
        this.syncmainnumberString = syncmainnumberString;
        return this;
    }
}
