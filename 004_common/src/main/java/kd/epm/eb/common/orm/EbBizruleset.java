/*
 * Holds one row of table t_eb_bizruleset as a plain bean: each private field names its physical
 * column through @OrmColumnAnnotation, and some string fields also declare a length cap through
 * @OrmColumnMaxLengthAnnotation. For every column the class exposes two public String constants, a
 * logical name such as "model" and the physical name "fmodel", so other code can refer to either
 * without literals. Fields are boxed Long or String and all start as null, since there is no
 * constructor that fills them. Each setter assigns and returns this, so a row can be built in one
 * chained expression; no setter checks length or value.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The annotation repeats the value of the t_eb_bizruleset constant below as a separate literal, so
 * renaming the table means changing both.
 */
@OrmTableAnnotation("t_eb_bizruleset")
public class EbBizruleset {
  /**
   * Logical entity name; it differs from the table name only by the "t_" prefix.
   */
  public static final String eb_bizruleset = "eb_bizruleset";

  public static final String t_eb_bizruleset = "t_eb_bizruleset";

  /**
   * Logical name of the key; the field it describes is idLong, mapped through the physical name
   * fid.
   */
  public static final String id = "id";

  public static final String fid = "fid";
  /**
   * A boxed Long, so an unset key reads as null rather than 0.
   */
  @OrmColumnAnnotation("fid")
  private Long idLong;

  public static final String model = "model";

  public static final String fmodel = "fmodel";
  /**
   * The model reference is a Long with no length annotation, as is every Long field in this class.
   */
  @OrmColumnAnnotation("fmodel")
  private Long modelLong;

  public static final String number = "number";

  public static final String fnumber = "fnumber";
  /**
   * Capped at 150 characters, three times the 50 declared for the name below and for
   * EbBusinessmodel's fnumber.
   */
  @OrmColumnAnnotation("fnumber")
  @OrmColumnMaxLengthAnnotation(150)
  private String numberString;

  public static final String name = "name";

  public static final String fname = "fname";
  @OrmColumnAnnotation("fname")
  @OrmColumnMaxLengthAnnotation(50)
  private String nameString;

  public static final String accountid = "accountid";

  public static final String faccountid = "faccountid";
  /**
   * Only the account id value is stored; the bean holds no link to any account object.
   */
  @OrmColumnAnnotation("faccountid")
  private Long accountidLong;

  public static final String usescope = "usescope";

  public static final String fusescope = "fusescope";
  /**
   * Use scope carries no length annotation, unlike number and name, so no cap is declared for it.
   */
  @OrmColumnAnnotation("fusescope")
  private String usescopeString;

  public static final String formulastring = "formulastring";

  public static final String fformulastring = "fformulastring";
  /**
   * No length cap declared; fformulastring, fformulashow and fformulastringforparse are three
   * separate columns, and setting one leaves the other two unchanged.
   */
  @OrmColumnAnnotation("fformulastring")
  private String formulastringString;

  public static final String status = "status";

  public static final String fstatus = "fstatus";
  /**
   * Declared one character long; EbBizrulesetStatusEnum supplies "0" and "1", each within that
   * cap.
   */
  @OrmColumnAnnotation("fstatus")
  @OrmColumnMaxLengthAnnotation(1)
  private String statusString;

  public static final String creater = "creater";

  public static final String fcreater = "fcreater";
  /**
   * Creator and modifier use the column names fcreater and fmodifier, which differ from
   * EbBusinessmodel's fcreatorid and fmodifierid, so column constants cannot be shared between the
   * two beans.
   */
  @OrmColumnAnnotation("fcreater")
  private Long createrLong;

  public static final String modifier = "modifier";

  public static final String fmodifier = "fmodifier";
  @OrmColumnAnnotation("fmodifier")
  private Long modifierLong;

  public static final String createdate = "createdate";

  public static final String fcreatedate = "fcreatedate";
  /**
   * Creation and modification dates are Long, not a date type, so any date value is turned into a
   * Long before it reaches the setter.
   */
  @OrmColumnAnnotation("fcreatedate")
  private Long createdateLong;

  public static final String modifydate = "modifydate";

  public static final String fmodifydate = "fmodifydate";
  @OrmColumnAnnotation("fmodifydate")
  private Long modifydateLong;

  public static final String formulashow = "formulashow";

  public static final String fformulashow = "fformulashow";
  @OrmColumnAnnotation("fformulashow")
  private String formulashowString;

  public static final String metricid = "metricid";

  public static final String fmetricid = "fmetricid";
  /**
   * Metric id is a Long like the other id columns; null means no metric value has been set on this
   * bean.
   */
  @OrmColumnAnnotation("fmetricid")
  private Long metricidLong;

  public static final String executerange = "executerange";

  public static final String fexecuterange = "fexecuterange";
  /**
   * Capped at 10 characters, the same cap declared for findex.
   */
  @OrmColumnAnnotation("fexecuterange")
  @OrmColumnMaxLengthAnnotation(10)
  private String executerangeString;

  public static final String mdxleft = "mdxleft";

  public static final String fmdxleft = "fmdxleft";
  /**
   * Left and right expressions are two independent strings with no declared cap; setting one never
   * touches the other.
   */
  @OrmColumnAnnotation("fmdxleft")
  private String mdxleftString;

  public static final String mdxright = "mdxright";

  public static final String fmdxright = "fmdxright";
  @OrmColumnAnnotation("fmdxright")
  private String mdxrightString;

  public static final String periodoffset = "periodoffset";

  public static final String fperiodoffset = "fperiodoffset";
  /**
   * The largest cap declared in this class, 2000 characters.
   */
  @OrmColumnAnnotation("fperiodoffset")
  @OrmColumnMaxLengthAnnotation(2000)
  private String periodoffsetString;

  public static final String applicationscenario = "applicationscenario";

  public static final String fapplicationscenario = "fapplicationscenario";
  /**
   * Stored as a Long id, not as a code string.
   */
  @OrmColumnAnnotation("fapplicationscenario")
  private Long applicationscenarioLong;

  public static final String broadflag = "broadflag";

  public static final String fbroadflag = "fbroadflag";
  /**
   * A one-character string, while fbroadcase next is a Long; the two columns are set separately.
   */
  @OrmColumnAnnotation("fbroadflag")
  @OrmColumnMaxLengthAnnotation(1)
  private String broadflagString;

  public static final String broadcase = "broadcase";

  public static final String fbroadcase = "fbroadcase";
  @OrmColumnAnnotation("fbroadcase")
  private Long broadcaseLong;

  public static final String datasetid = "datasetid";

  public static final String fdatasetid = "fdatasetid";
  @OrmColumnAnnotation("fdatasetid")
  private Long datasetidLong;

  public static final String ruletype = "ruletype";

  public static final String fruletype = "fruletype";
  /**
   * Rule type is one character long, like status and optimize; a code of two or more characters
   * exceeds the declared cap.
   */
  @OrmColumnAnnotation("fruletype")
  @OrmColumnMaxLengthAnnotation(1)
  private String ruletypeString;

  public static final String optimize = "optimize";

  public static final String foptimize = "foptimize";
  @OrmColumnAnnotation("foptimize")
  @OrmColumnMaxLengthAnnotation(1)
  private String optimizeString;

  public static final String successors = "successors";

  public static final String fsuccessors = "fsuccessors";
  /**
   * Successors and offset successors are plain strings with no declared cap, and the bean does not
   * parse or split them.
   */
  @OrmColumnAnnotation("fsuccessors")
  private String successorsString;

  public static final String offsetsuccessors = "offsetsuccessors";

  public static final String foffsetsuccessors = "foffsetsuccessors";
  @OrmColumnAnnotation("foffsetsuccessors")
  private String offsetsuccessorsString;

  public static final String groupid = "groupid";

  public static final String fgroupid = "fgroupid";
  /**
   * Group id is a Long, while the group number further down is a string capped at 255.
   */
  @OrmColumnAnnotation("fgroupid")
  private Long groupidLong;

  public static final String bizctrlrangeid = "bizctrlrangeid";

  public static final String fbizctrlrangeid = "fbizctrlrangeid";
  @OrmColumnAnnotation("fbizctrlrangeid")
  private Long bizctrlrangeidLong;

  /**
   * The logical constant is the word "index"; its field is a String capped at 10 characters, not a
   * number.
   */
  public static final String index = "index";

  public static final String findex = "findex";
  @OrmColumnAnnotation("findex")
  @OrmColumnMaxLengthAnnotation(10)
  private String indexString;

  public static final String leftmemberid = "leftmemberid";

  public static final String fleftmemberid = "fleftmemberid";
  /**
   * Left member and main dimension ids are Long values stored as given, with no check against the
   * model in fmodel.
   */
  @OrmColumnAnnotation("fleftmemberid")
  private Long leftmemberidLong;

  public static final String maindimensionid = "maindimensionid";

  public static final String fmaindimensionid = "fmaindimensionid";
  @OrmColumnAnnotation("fmaindimensionid")
  private Long maindimensionidLong;

  public static final String bizmodels = "bizmodels";

  public static final String fbizmodels = "fbizmodels";
  /**
   * Business models are one string column; this bean keeps no reference to EbBusinessmodel
   * objects.
   */
  @OrmColumnAnnotation("fbizmodels")
  private String bizmodelsString;

  public static final String description = "description";

  public static final String fdescription = "fdescription";
  /**
   * Description has no declared cap here, whereas EbBusinessmodel caps its fdescription at 1000.
   */
  @OrmColumnAnnotation("fdescription")
  private String descriptionString;

  public static final String groupnum = "groupnum";

  public static final String fgroupnum = "fgroupnum";
  @OrmColumnAnnotation("fgroupnum")
  @OrmColumnMaxLengthAnnotation(255)
  private String groupnumString;

  public static final String formulastringforparse = "formulastringforparse";

  public static final String fformulastringforparse = "fformulastringforparse";
  /**
   * fformulastringforparse is stored apart from fformulastring; neither setter updates the other.
   */
  @OrmColumnAnnotation("fformulastringforparse")
  private String formulastringforparseString;

  public static final String syncstatus = "syncstatus";

  public static final String fsyncstatus = "fsyncstatus";
  /**
   * Capped at 50 characters, the same cap EbBusinessmodel declares for its own fsyncstatus.
   */
  @OrmColumnAnnotation("fsyncstatus")
  @OrmColumnMaxLengthAnnotation(50)
  private String syncstatusString;

  public static final String syncdate = "syncdate";

  public static final String fsyncdate = "fsyncdate";
  @OrmColumnAnnotation("fsyncdate")
  private Long syncdateLong;
  
  public static final String type = "type";

  public static final String ftype = "ftype";
  /**
   * ftype holds a Long; EbBizrulesetTypeEnum's constants carry no value of their own, so their
   * ordinals 0 and 1 are the only numbers they offer.
   */
  @OrmColumnAnnotation("ftype")
  private Long typeLong;
  public static final String associatedid = "associatedid";

  public static final String fassociatedid = "fassociatedid";
  /**
   * Associated id is a Long stored as given; nothing here checks that it names an existing row.
   */
  @OrmColumnAnnotation("fassociatedid")
  private Long associatedidLong;
  
  public static final String version = "version";
  public static final String fversion = "fversion";
  /**
   * Version and rule batch keep the same pairing as the columns above: logical name, then the
   * f-prefixed physical name.
   */
  @OrmColumnAnnotation("fversion")
  private Long versionLong;
  
  public static final String rulebatch = "rulebatch";
  public static final String frulebatch = "frulebatch";
  @OrmColumnAnnotation("frulebatch")
  private Long rulebatchLong;

  /**
   * Returns the stored boxed value; unboxing a null result into a primitive long throws
   * NullPointerException.
   */
  public Long getIdLong() {
    return idLong;
  }

  /**
   * Stores without checks and returns this, so new EbBizruleset().setIdLong(1L).setModelLong(2L)
   * leaves idLong 1 and modelLong 2 after one expression.
   */
  public EbBizruleset setIdLong(Long idLong) {
    this.idLong = idLong;
    return this;
  }

  public Long getModelLong() {
    return modelLong;
  }

  public EbBizruleset setModelLong(Long modelLong) {
    this.modelLong = modelLong;
    return this;
  }

  public String getNumberString() {
    return numberString;
  }

  /**
   * Does not enforce the 150-character cap; a longer string is stored unchanged.
   */
  public EbBizruleset setNumberString(String numberString) {
    this.numberString = numberString;
    return this;
  }

  public String getNameString() {
    return nameString;
  }

  /**
   * Likewise stores names past the 50-character cap unchanged.
   */
  public EbBizruleset setNameString(String nameString) {
    this.nameString = nameString;
    return this;
  }

  public Long getAccountidLong() {
    return accountidLong;
  }

  public EbBizruleset setAccountidLong(Long accountidLong) {
    this.accountidLong = accountidLong;
    return this;
  }

  public String getUsescopeString() {
    return usescopeString;
  }

  public EbBizruleset setUsescopeString(String usescopeString) {
    this.usescopeString = usescopeString;
    return this;
  }

  public String getFormulastringString() {
    return formulastringString;
  }

  public EbBizruleset setFormulastringString(String formulastringString) {
    this.formulastringString = formulastringString;
    return this;
  }

  public String getStatusString() {
    return statusString;
  }

  /**
   * Accepts any string; EbBizrulesetStatusEnum.ENABLE.getDbStatusString() yields "1", which fits
   * the one-character cap.
   */
  public EbBizruleset setStatusString(String statusString) {
    this.statusString = statusString;
    return this;
  }

  public Long getCreaterLong() {
    return createrLong;
  }

  public EbBizruleset setCreaterLong(Long createrLong) {
    this.createrLong = createrLong;
    return this;
  }

  public Long getModifierLong() {
    return modifierLong;
  }

  public EbBizruleset setModifierLong(Long modifierLong) {
    this.modifierLong = modifierLong;
    return this;
  }

  public Long getCreatedateLong() {
    return createdateLong;
  }

  /**
   * Takes the date as a Long; passing null clears a previously set value.
   */
  public EbBizruleset setCreatedateLong(Long createdateLong) {
    this.createdateLong = createdateLong;
    return this;
  }

  public Long getModifydateLong() {
    return modifydateLong;
  }

  public EbBizruleset setModifydateLong(Long modifydateLong) {
    this.modifydateLong = modifydateLong;
    return this;
  }

  public String getFormulashowString() {
    return formulashowString;
  }

  public EbBizruleset setFormulashowString(String formulashowString) {
    this.formulashowString = formulashowString;
    return this;
  }

  public Long getMetricidLong() {
    return metricidLong;
  }

  public EbBizruleset setMetricidLong(Long metricidLong) {
    this.metricidLong = metricidLong;
    return this;
  }

  public String getExecuterangeString() {
    return executerangeString;
  }

  public EbBizruleset setExecuterangeString(String executerangeString) {
    this.executerangeString = executerangeString;
    return this;
  }

  public String getMdxleftString() {
    return mdxleftString;
  }

  /**
   * Setting the left expression leaves mdxrightString as it was.
   */
  public EbBizruleset setMdxleftString(String mdxleftString) {
    this.mdxleftString = mdxleftString;
    return this;
  }

  public String getMdxrightString() {
    return mdxrightString;
  }

  public EbBizruleset setMdxrightString(String mdxrightString) {
    this.mdxrightString = mdxrightString;
    return this;
  }

  public String getPeriodoffsetString() {
    return periodoffsetString;
  }

  /**
   * The 2000-character cap is not checked here.
   */
  public EbBizruleset setPeriodoffsetString(String periodoffsetString) {
    this.periodoffsetString = periodoffsetString;
    return this;
  }

  public Long getApplicationscenarioLong() {
    return applicationscenarioLong;
  }

  public EbBizruleset setApplicationscenarioLong(Long applicationscenarioLong) {
    this.applicationscenarioLong = applicationscenarioLong;
    return this;
  }

  public String getBroadflagString() {
    return broadflagString;
  }

  /**
   * Any string is accepted, though the column is declared one character long.
   */
  public EbBizruleset setBroadflagString(String broadflagString) {
    this.broadflagString = broadflagString;
    return this;
  }

  public Long getBroadcaseLong() {
    return broadcaseLong;
  }

  public EbBizruleset setBroadcaseLong(Long broadcaseLong) {
    this.broadcaseLong = broadcaseLong;
    return this;
  }

  public Long getDatasetidLong() {
    return datasetidLong;
  }

  public EbBizruleset setDatasetidLong(Long datasetidLong) {
    this.datasetidLong = datasetidLong;
    return this;
  }

  public String getRuletypeString() {
    return ruletypeString;
  }

  /**
   * As with status, a rule type code longer than one character is stored but exceeds the declared
   * cap.
   */
  public EbBizruleset setRuletypeString(String ruletypeString) {
    this.ruletypeString = ruletypeString;
    return this;
  }

  public String getOptimizeString() {
    return optimizeString;
  }

  public EbBizruleset setOptimizeString(String optimizeString) {
    this.optimizeString = optimizeString;
    return this;
  }

  public String getSuccessorsString() {
    return successorsString;
  }

  public EbBizruleset setSuccessorsString(String successorsString) {
    this.successorsString = successorsString;
    return this;
  }

  public String getOffsetsuccessorsString() {
    return offsetsuccessorsString;
  }

  public EbBizruleset setOffsetsuccessorsString(String offsetsuccessorsString) {
    this.offsetsuccessorsString = offsetsuccessorsString;
    return this;
  }

  public Long getGroupidLong() {
    return groupidLong;
  }

  public EbBizruleset setGroupidLong(Long groupidLong) {
    this.groupidLong = groupidLong;
    return this;
  }

  public Long getBizctrlrangeidLong() {
    return bizctrlrangeidLong;
  }

  public EbBizruleset setBizctrlrangeidLong(Long bizctrlrangeidLong) {
    this.bizctrlrangeidLong = bizctrlrangeidLong;
    return this;
  }

  public String getIndexString() {
    return indexString;
  }

  /**
   * Takes the index as text, so a numeric position is turned into a String first, e.g. 3 becomes
   * "3".
   */
  public EbBizruleset setIndexString(String indexString) {
    this.indexString = indexString;
    return this;
  }

  public Long getLeftmemberidLong() {
    return leftmemberidLong;
  }

  public EbBizruleset setLeftmemberidLong(Long leftmemberidLong) {
    this.leftmemberidLong = leftmemberidLong;
    return this;
  }

  public Long getMaindimensionidLong() {
    return maindimensionidLong;
  }

  public EbBizruleset setMaindimensionidLong(Long maindimensionidLong) {
    this.maindimensionidLong = maindimensionidLong;
    return this;
  }

  public String getBizmodelsString() {
    return bizmodelsString;
  }

  public EbBizruleset setBizmodelsString(String bizmodelsString) {
    this.bizmodelsString = bizmodelsString;
    return this;
  }

  public String getDescriptionString() {
    return descriptionString;
  }

  public EbBizruleset setDescriptionString(String descriptionString) {
    this.descriptionString = descriptionString;
    return this;
  }

  public String getGroupnumString() {
    return groupnumString;
  }

  public EbBizruleset setGroupnumString(String groupnumString) {
    this.groupnumString = groupnumString;
    return this;
  }

  public String getFormulastringforparseString() {
    return formulastringforparseString;
  }

  public EbBizruleset setFormulastringforparseString(String formulastringforparseString) {
    this.formulastringforparseString = formulastringforparseString;
    return this;
  }

  public String getSyncstatusString() {
    return syncstatusString;
  }

  /**
   * Values past the 50-character cap are not rejected here.
   */
  public EbBizruleset setSyncstatusString(String syncstatusString) {
    this.syncstatusString = syncstatusString;
    return this;
  }

  public Long getSyncdateLong() {
    return syncdateLong;
  }

  public EbBizruleset setSyncdateLong(Long syncdateLong) {
    this.syncdateLong = syncdateLong;
    return this;
  }

public Long getTypeLong() {
	return typeLong;
}

/**
 * Stores the Long as given; no check ties it to EbBizrulesetTypeEnum.
 */
public EbBizruleset setTypeLong(Long typeLong) {
	this.typeLong = typeLong;
	return this;
}
public Long getAssociatedidLong() {
	return associatedidLong;
}

public EbBizruleset setAssociatedidLong(Long associatedidLong) {
	this.associatedidLong = associatedidLong;
	return this;
}

public Long getVersionLong() {
  return versionLong;
}

/**
 * Version is stored as given; the setter does not compare it with the previous value or increment
 * it.
 */
public EbBizruleset setVersionLong(Long versionLong) {
  this.versionLong = versionLong;
  return this;
}

public Long getRulebatchLong() {
  return rulebatchLong;
}

public EbBizruleset setRulebatchLong(Long rulebatchLong) {
  this.rulebatchLong = rulebatchLong;
  return this;
}

}
