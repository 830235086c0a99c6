/*
 * Holds one row of table t_eb_businessmodel as a bean whose private fields each name their column
 * through @OrmColumnAnnotation, with every String field also declaring a length cap through
 * @OrmColumnMaxLengthAnnotation. Unlike EbBizruleset it defines only physical column constants
 * such as fnumber, with no logical-name twins and no entity-name constant. All fields are boxed
 * Long or String and start as null; each setter assigns without checks and returns this, so calls
 * chain.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The annotation and the t_eb_businessmodel constant below hold the same table name as separate
 * literals, so both change together.
 */
@OrmTableAnnotation("t_eb_businessmodel")
public class EbBusinessmodel {
  public static final String t_eb_businessmodel = "t_eb_businessmodel";

  public static final String fid = "fid";
  /**
   * Key as a boxed Long; an unset key reads as null, not 0.
   */
  @OrmColumnAnnotation("fid")
  private Long idLong;

  public static final String fnumber = "fnumber";
  /**
   * Capped at 50 characters here, while EbBizruleset declares 150 for its fnumber.
   */
  @OrmColumnAnnotation("fnumber")
  @OrmColumnMaxLengthAnnotation(50)
  private String numberString;

  public static final String fname = "fname";
  @OrmColumnAnnotation("fname")
  @OrmColumnMaxLengthAnnotation(50)
  private String nameString;

  public static final String fmodelid = "fmodelid";
  /**
   * Named fmodelid here but fmodel in EbBizruleset, so code reading both beans needs each name.
   */
  @OrmColumnAnnotation("fmodelid")
  private Long modelidLong;

  public static final String fissyspreset = "fissyspreset";
  @OrmColumnAnnotation("fissyspreset")
  @OrmColumnMaxLengthAnnotation(1)
  private String issyspresetString;

  public static final String fdescription = "fdescription";
  /**
   * The largest cap in this class, 1000 characters.
   */
  @OrmColumnAnnotation("fdescription")
  @OrmColumnMaxLengthAnnotation(1000)
  private String descriptionString;

  /**
   * Creator and modifier use fcreatorid and fmodifierid, and the times fcreatetime and
   * fmodifytime, where EbBizruleset uses fcreater, fmodifier, fcreatedate and fmodifydate.
   */
  public static final String fcreatorid = "fcreatorid";
  @OrmColumnAnnotation("fcreatorid")
  private Long creatoridLong;

  public static final String fmodifierid = "fmodifierid";
  @OrmColumnAnnotation("fmodifierid")
  private Long modifieridLong;

  public static final String fcreatetime = "fcreatetime";
  @OrmColumnAnnotation("fcreatetime")
  private Long createtimeLong;

  public static final String fmodifytime = "fmodifytime";
  @OrmColumnAnnotation("fmodifytime")
  private Long modifytimeLong;

  public static final String fviewshow1 = "fviewshow1";
  /**
   * Capped at 50, like number, name and the two status columns.
   */
  @OrmColumnAnnotation("fviewshow1")
  @OrmColumnMaxLengthAnnotation(50)
  private String viewshow1String;

  public static final String fsyncstatus = "fsyncstatus";
  /**
   * Sync status and sync date use the same column names and the same 50-character cap as in
   * EbBizruleset.
   */
  @OrmColumnAnnotation("fsyncstatus")
  @OrmColumnMaxLengthAnnotation(50)
  private String syncstatusString;

  public static final String fsyncdate = "fsyncdate";
  @OrmColumnAnnotation("fsyncdate")
  private Long syncdateLong;
  
  /**
   * Relation date and relation status form a second date/status pair shaped like the sync pair
   * above: a Long date and a string capped at 50.
   */
  public static final String frelationdate = "frelationdate";
  @OrmColumnAnnotation("frelationdate")
  private Long relationdateLong;
  
  public static final String frelationstatus = "frelationstatus";
  @OrmColumnAnnotation("frelationstatus")
  @OrmColumnMaxLengthAnnotation(50)
  private String relationstatusString;

  /**
   * Returns the stored boxed value; unboxing a null into a primitive long throws
   * NullPointerException.
   */
  public Long getIdLong() {
    return idLong;
  }

  /**
   * Stores without checks and returns this, e.g. new
   * EbBusinessmodel().setIdLong(7L).setNameString("a") sets both in one expression.
   */
  public EbBusinessmodel setIdLong(Long idLong) {
    this.idLong = idLong;
    return this;
  }

  public String getNumberString() {
    return numberString;
  }

  public EbBusinessmodel setNumberString(String numberString) {
    this.numberString = numberString;
    return this;
  }

  public String getNameString() {
    return nameString;
  }

  public EbBusinessmodel setNameString(String nameString) {
    this.nameString = nameString;
    return this;
  }

  public Long getModelidLong() {
    return modelidLong;
  }

  public EbBusinessmodel setModelidLong(Long modelidLong) {
    this.modelidLong = modelidLong;
    return this;
  }

  public String getIssyspresetString() {
    return issyspresetString;
  }

  /**
   * Any string is accepted even though the column is declared one character long.
   */
  public EbBusinessmodel setIssyspresetString(String issyspresetString) {
    this.issyspresetString = issyspresetString;
    return this;
  }

  public String getDescriptionString() {
    return descriptionString;
  }

  public EbBusinessmodel setDescriptionString(String descriptionString) {
    this.descriptionString = descriptionString;
    return this;
  }

  public Long getCreatoridLong() {
    return creatoridLong;
  }

  public EbBusinessmodel setCreatoridLong(Long creatoridLong) {
    this.creatoridLong = creatoridLong;
    return this;
  }

  public Long getModifieridLong() {
    return modifieridLong;
  }

  public EbBusinessmodel setModifieridLong(Long modifieridLong) {
    this.modifieridLong = modifieridLong;
    return this;
  }

  public Long getCreatetimeLong() {
    return createtimeLong;
  }

  public EbBusinessmodel setCreatetimeLong(Long createtimeLong) {
    this.createtimeLong = createtimeLong;
    return this;
  }

  public Long getModifytimeLong() {
    return modifytimeLong;
  }

  public EbBusinessmodel setModifytimeLong(Long modifytimeLong) {
    this.modifytimeLong = modifytimeLong;
    return this;
  }

  public String getViewshow1String() {
    return viewshow1String;
  }

  public EbBusinessmodel setViewshow1String(String viewshow1String) {
    this.viewshow1String = viewshow1String;
    return this;
  }

  public String getSyncstatusString() {
    return syncstatusString;
  }

  public EbBusinessmodel setSyncstatusString(String syncstatusString) {
    this.syncstatusString = syncstatusString;
    return this;
  }

  public Long getSyncdateLong() {
    return syncdateLong;
  }

  /**
   * Stores the sync date without relating it to the sync status; each setter touches one field
   * only.
   */
  public EbBusinessmodel setSyncdateLong(Long syncdateLong) {
    this.syncdateLong = syncdateLong;
    return this;
  }

public Long getRelationdateLong() {
	return relationdateLong;
}

public EbBusinessmodel setRelationdateLong(Long relationdateLong) {
	this.relationdateLong = relationdateLong;
	return this;
}

public String getRelationstatusString() {
	return relationstatusString;
}

/**
 * A relation status past the 50-character cap is stored as given.
 */
public EbBusinessmodel setRelationstatusString(String relationstatusString) {
	this.relationstatusString = relationstatusString;
	return this;
}
  
}
