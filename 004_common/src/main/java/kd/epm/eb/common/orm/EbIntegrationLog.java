/*
 * Maps one row of t_eb_integration_log onto a bean, binding each private field to a column through
 * OrmColumnAnnotation, with chaining setters that return the instance. Every column has two public
 * constants: an f-prefixed one equal to the column annotation value, and an unprefixed one. In the
 * same way, an entity name eb_integration_log sits beside the table name t_eb_integration_log. The
 * count, creator, create date and modify date fields are Long, while the delete flag, info, delete
 * info and scope are strings, three of which carry a max-length annotation.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * <p>
 * eb_integration_log
 * </P>
 */
@OrmTableAnnotation("t_eb_integration_log")
public class EbIntegrationLog {
   
	/**
	 * Entity of "更新日志"
	 */
    public static final String eb_integration_log = "eb_integration_log";
	
	/**
	 * Table of "更新日志"
	 */
    public static final String t_eb_integration_log = "t_eb_integration_log";
	/**
	 * id
	 * PK
	 */
    public static final String id = "id";
	/**
	 * fid
	 * PK
	 */
    public static final String fid = "fid";
	/**
	 * The annotation binds fid, matching the fid constant; the unprefixed id constant above is a
	 * different string and is not what this annotation uses.
	 */
	@OrmColumnAnnotation("fid")
	private Long idLong;
	
    public Long getIdLong() {
		return this.idLong;
	}

	public EbIntegrationLog setIdLong(Long idLong) {
		this.idLong = idLong;
		return this;
	}

	/**
	 * 环境变量id
	 */
    public static final String integrationid = "integrationid";
	
	/**
	 * 环境变量id
	 */
    public static final String fintegrationid = "fintegrationid";
	/**
	 * The integration id is a plain Long, with no check here that a matching record exists.
	 */
	@OrmColumnAnnotation("fintegrationid")
	private Long integrationidLong;
	
    public Long getIntegrationidLong() {
		return this.integrationidLong;
	}

	public EbIntegrationLog setIntegrationidLong(Long integrationidLong) {
		this.integrationidLong = integrationidLong;
		return this;
	}

	/**
	 * 数据总量
	 */
    public static final String isynccount = "isynccount";
	
	/**
	 * 数据总量
	 */
    public static final String fisynccount = "fisynccount";
	/**
	 * Total, success and fail counts are three independent columns, and nothing here checks that
	 * success plus fail equals the total; for example, 10, 7 and 2 are stored as given.
	 */
	@OrmColumnAnnotation("fisynccount")
	private Long isynccountLong;
	
    public Long getIsynccountLong() {
		return this.isynccountLong;
	}

	public EbIntegrationLog setIsynccountLong(Long isynccountLong) {
		this.isynccountLong = isynccountLong;
		return this;
	}

	/**
	 * 同步成功数量
	 */
    public static final String successcount = "successcount";
	
	/**
	 * 同步成功数量
	 */
    public static final String fsuccesscount = "fsuccesscount";
	@OrmColumnAnnotation("fsuccesscount")
	private Long successcountLong;
	
    public Long getSuccesscountLong() {
		return this.successcountLong;
	}

	public EbIntegrationLog setSuccesscountLong(Long successcountLong) {
		this.successcountLong = successcountLong;
		return this;
	}

	/**
	 * 同步失败数量
	 */
    public static final String failcount = "failcount";
	
	/**
	 * 同步失败数量
	 */
    public static final String ffailcount = "ffailcount";
	@OrmColumnAnnotation("ffailcount")
	private Long failcountLong;
	
    public Long getFailcountLong() {
		return this.failcountLong;
	}

	public EbIntegrationLog setFailcountLong(Long failcountLong) {
		this.failcountLong = failcountLong;
		return this;
	}

	/**
	 * 创建人字段
	 */
    public static final String createrfield = "createrfield";
	
	/**
	 * 创建人字段
	 */
    public static final String fcreaterfield = "fcreaterfield";
	/**
	 * Creator, create date and modify date are held as Long, and the setters store any value,
	 * including null, unchanged.
	 */
	@OrmColumnAnnotation("fcreaterfield")
	private Long createrfieldLong;
	
    public Long getCreaterfieldLong() {
		return this.createrfieldLong;
	}

	public EbIntegrationLog setCreaterfieldLong(Long createrfieldLong) {
		this.createrfieldLong = createrfieldLong;
		return this;
	}

	/**
	 * 创建时间字段
	 */
    public static final String createdatefield = "createdatefield";
	
	/**
	 * 创建时间字段
	 */
    public static final String fcreatedatefield = "fcreatedatefield";
	@OrmColumnAnnotation("fcreatedatefield")
	private Long createdatefieldLong;
	
    public Long getCreatedatefieldLong() {
		return this.createdatefieldLong;
	}

	public EbIntegrationLog setCreatedatefieldLong(Long createdatefieldLong) {
		this.createdatefieldLong = createdatefieldLong;
		return this;
	}

	/**
	 * 修改时间字段
	 */
    public static final String modifydatefield = "modifydatefield";
	
	/**
	 * 修改时间字段
	 */
    public static final String fmodifydatefield = "fmodifydatefield";
	@OrmColumnAnnotation("fmodifydatefield")
	private Long modifydatefieldLong;
	
    public Long getModifydatefieldLong() {
		return this.modifydatefieldLong;
	}

	public EbIntegrationLog setModifydatefieldLong(Long modifydatefieldLong) {
		this.modifydatefieldLong = modifydatefieldLong;
		return this;
	}

	/**
	 * 是否删除数据 maxLength
	 */
    public static final String deletedata = "deletedata";
	
	/**
	 * 是否删除数据 maxLength
	 */
    public static final String fdeletedata = "fdeletedata";
	/**
	 * The delete flag is a string rather than a boolean, limited to 49 characters by annotation,
	 * so every writer must use the same text. This class does not check the length.
	 */
	@OrmColumnAnnotation("fdeletedata")
	@OrmColumnMaxLengthAnnotation(49)
	private String deletedataString;
	
    public String getDeletedataString() {
		return this.deletedataString;
	}

	public EbIntegrationLog setDeletedataString(String deletedataString) {
		this.deletedataString = deletedataString;
		return this;
	}

	/**
	 * 执行日志 maxLength
	 */
    public static final String info = "info";
	
	/**
	 * 执行日志 maxLength
	 */
    public static final String finfo = "finfo";
	/**
	 * The info column is annotated with a 2000-character limit, but setInfoString stores longer
	 * text unchanged; the limit is only metadata on the field.
	 */
	@OrmColumnAnnotation("finfo")
	@OrmColumnMaxLengthAnnotation(2000)
	private String infoString;
	
    public String getInfoString() {
		return this.infoString;
	}

	public EbIntegrationLog setInfoString(String infoString) {
		this.infoString = infoString;
		return this;
	}

	/**
	 * 数据删除日志
	 */
    public static final String deletedatainfo = "deletedatainfo";
	
	/**
	 * 数据删除日志
	 */
    public static final String fdeletedatainfo = "fdeletedatainfo";
	/**
	 * Unlike info and scope, the delete-data log column has no max-length annotation.
	 */
	@OrmColumnAnnotation("fdeletedatainfo")
	private String deletedatainfoString;
	
    public String getDeletedatainfoString() {
		return this.deletedatainfoString;
	}

	public EbIntegrationLog setDeletedatainfoString(String deletedatainfoString) {
		this.deletedatainfoString = deletedatainfoString;
		return this;
	}

	/**
	 * 影响维度 maxLength
	 */
    public static final String scope = "scope";
	
	/**
	 * 影响维度 maxLength
	 */
    public static final String fscope = "fscope";
	/**
	 * Scope shares the 2000-character limit of info and, like every setter in this class, returns
	 * this for chaining.
	 */
	@OrmColumnAnnotation("fscope")
	@OrmColumnMaxLengthAnnotation(2000)
	private String scopeString;
	
    public String getScopeString() {
		return this.scopeString;
	}

	public EbIntegrationLog setScopeString(String scopeString) {
		this.scopeString = scopeString;
		return this;
	}

}
