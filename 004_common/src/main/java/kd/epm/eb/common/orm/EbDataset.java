/*
 * Maps one row of the t_eb_dataset table onto a plain Java bean: the class-level
 * OrmTableAnnotation names the table, and each private field carries an OrmColumnAnnotation naming
 * its column. Each column name is also exposed as a public String constant equal to the annotation
 * value, so queries or field lists can use constants instead of literals. Setters return the same
 * instance, so a row can be filled in one chained expression, and getters read back what was set.
 * All fields are boxed types, so an unset column reads as null rather than zero.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * Keep this annotation value and the t_eb_dataset constant identical, since both spell the same
 * table name.
 */
@OrmTableAnnotation("t_eb_dataset")
public class EbDataset {
   
	/**
	 * Table of "数据集"
	 */
    public static final String t_eb_dataset = "t_eb_dataset";
	/**
	 * fid
	 */
    public static final String fid = "fid";
	/**
	 * Each column name is written twice, once as a constant and once in an annotation, so renaming
	 * a column means changing both strings.
	 */
	@OrmColumnAnnotation("fid")
	private Long idLong;
	
    public Long getIdLong() {
		return this.idLong;
	}

	/**
	 * Setters do no validation and return this; for example, new
	 * EbDataset().setIdLong(1L).setNumberString("A") yields one instance with both fields set.
	 */
	public EbDataset setIdLong(Long idLong) {
		this.idLong = idLong;
		return this;
	}

	/**
	 * 编码 maxLength
	 */
    public static final String fnumber = "fnumber";
	/**
	 * The max-length annotation only records 50 characters as metadata, and setNumberString stores
	 * longer strings unchanged because this class never checks the length.
	 */
	@OrmColumnAnnotation("fnumber")
	@OrmColumnMaxLengthAnnotation(50)
	private String numberString;
	
    public String getNumberString() {
		return this.numberString;
	}

	public EbDataset setNumberString(String numberString) {
		this.numberString = numberString;
		return this;
	}

	/**
	 * 名称 maxLength
	 */
    public static final String fname = "fname";
	@OrmColumnAnnotation("fname")
	@OrmColumnMaxLengthAnnotation(50)
	private String nameString;
	
    public String getNameString() {
		return this.nameString;
	}

	public EbDataset setNameString(String nameString) {
		this.nameString = nameString;
		return this;
	}

	/**
	 * 描述 maxLength
	 */
    public static final String fdescription = "fdescription";
	/**
	 * Description is allowed 255 characters by annotation, five times the 50 allowed for number
	 * and name.
	 */
	@OrmColumnAnnotation("fdescription")
	@OrmColumnMaxLengthAnnotation(255)
	private String descriptionString;
	
    public String getDescriptionString() {
		return this.descriptionString;
	}

	public EbDataset setDescriptionString(String descriptionString) {
		this.descriptionString = descriptionString;
		return this;
	}

	/**
	 * 目录
	 */
    public static final String fcatalog = "fcatalog";
	@OrmColumnAnnotation("fcatalog")
	private Long catalogLong;
	
    public Long getCatalogLong() {
		return this.catalogLong;
	}

	public EbDataset setCatalogLong(Long catalogLong) {
		this.catalogLong = catalogLong;
		return this;
	}

	/**
	 * 模型
	 */
    public static final String fmodel = "fmodel";
	@OrmColumnAnnotation("fmodel")
	private Long modelLong;
	
    public Long getModelLong() {
		return this.modelLong;
	}

	public EbDataset setModelLong(Long modelLong) {
		this.modelLong = modelLong;
		return this;
	}

	/**
	 * 创建人
	 */
    public static final String fcreator = "fcreator";
	@OrmColumnAnnotation("fcreator")
	private Long creatorLong;
	
    public Long getCreatorLong() {
		return this.creatorLong;
	}

	public EbDataset setCreatorLong(Long creatorLong) {
		this.creatorLong = creatorLong;
		return this;
	}

	/**
	 * 创建日期
	 */
    public static final String fcreatedate = "fcreatedate";
	/**
	 * Create, modify and sync dates are held as Long rather than a date type, so every writer must
	 * use the same encoding for these columns.
	 */
	@OrmColumnAnnotation("fcreatedate")
	private Long createdateLong;
	
    public Long getCreatedateLong() {
		return this.createdateLong;
	}

	public EbDataset setCreatedateLong(Long createdateLong) {
		this.createdateLong = createdateLong;
		return this;
	}

	/**
	 * 修改人
	 */
    public static final String fmodifier = "fmodifier";
	@OrmColumnAnnotation("fmodifier")
	private Long modifierLong;
	
    public Long getModifierLong() {
		return this.modifierLong;
	}

	public EbDataset setModifierLong(Long modifierLong) {
		this.modifierLong = modifierLong;
		return this;
	}

	/**
	 * 修改时间
	 */
    public static final String fmodifydate = "fmodifydate";
	@OrmColumnAnnotation("fmodifydate")
	private Long modifydateLong;
	
    public Long getModifydateLong() {
		return this.modifydateLong;
	}

	public EbDataset setModifydateLong(Long modifydateLong) {
		this.modifydateLong = modifydateLong;
		return this;
	}

	/**
	 * 数据源名称 maxLength
	 */
    public static final String fbizmodname = "fbizmodname";
	/**
	 * fbizmodname and fbizmodelid are separate columns from fmodel, and setting one does not fill
	 * in the other.
	 */
	@OrmColumnAnnotation("fbizmodname")
	@OrmColumnMaxLengthAnnotation(255)
	private String bizmodnameString;
	
    public String getBizmodnameString() {
		return this.bizmodnameString;
	}

	public EbDataset setBizmodnameString(String bizmodnameString) {
		this.bizmodnameString = bizmodnameString;
		return this;
	}

	/**
	 * 模型ID
	 */
    public static final String fbizmodelid = "fbizmodelid";
	@OrmColumnAnnotation("fbizmodelid")
	private Long bizmodelidLong;
	
    public Long getBizmodelidLong() {
		return this.bizmodelidLong;
	}

	public EbDataset setBizmodelidLong(Long bizmodelidLong) {
		this.bizmodelidLong = bizmodelidLong;
		return this;
	}

	/**
	 * 状态 maxLength
	 */
    public static final String fsyncstatus = "fsyncstatus";
	/**
	 * Sync status is a free string of up to 50 characters by annotation, and no set of allowed
	 * values is enforced here.
	 */
	@OrmColumnAnnotation("fsyncstatus")
	@OrmColumnMaxLengthAnnotation(50)
	private String syncstatusString;
	
    public String getSyncstatusString() {
		return this.syncstatusString;
	}

	public EbDataset setSyncstatusString(String syncstatusString) {
		this.syncstatusString = syncstatusString;
		return this;
	}

	/**
	 * 时间戳
	 */
    public static final String fsyncdate = "fsyncdate";
	@OrmColumnAnnotation("fsyncdate")
	private Long syncdateLong;
	
    public Long getSyncdateLong() {
		return this.syncdateLong;
	}

	public EbDataset setSyncdateLong(Long syncdateLong) {
		this.syncdateLong = syncdateLong;
		return this;
	}

}
