/*
 * Holds the settings and running state of one data-model import, and can be serialized. The
 * constructor sets the overwrite flag, the import mode and the import type. The other fields start
 * with defaults: a batch size of 6000, stop on error, do not skip error data, use the new sync,
 * and an empty main-sub parameter. Later steps read and change these fields while the import runs.
 * For example, DataModelImportDetail.reSetModelID fills the source and target model IDs, and the
 * import loop adds to the set of excluded form IDs.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportParam;

public class DataModelImportParam implements Serializable {
	
	private boolean onlyCheckDataValiad = false;
	
	/**
	 * 导入时，数据模型如果已经存在了，是否覆盖
	 */
	private boolean isExist;
	
	/**
	 * 导入模式
	 */
	private String importType;
	
	/**
	 * 导入类型
	 */
	private ImportModelTypeEnum importModelTypeEnum;
	
	/**
	 * sql批量操作大小
	 */
	private int sqlBatch = 6000;
	
	/**
	 * 出错时是否中断导入
	 */
	private boolean isBreakImport = true;
	
	/**
	 * 是否跳过错误数据
	 */
	private boolean isSkipErrData = false;
	
	/**
	 * 导入时使用的数据模型编码
	 */
	private String toModelNumber;
	
	/**
	 * 上传时生成的文件路径
	 */
	private String fileUrl;
	
	/**
	 * 上传时的文件名称
	 */
	private String fileName;
	
	/**
	 * 源数据模型ID<br>
	 */
	private Long fromModelID;
	/**
	 * 生成的数据模型ID<br>
	 */
	private Long toModelID;
	
	private Long datasourceId;
	
	/**
	 * 导入文件读取到的json数据
	 */
	private JSONObject jsonAllObject = null;
	
	/**
	 * 指定从文件中需要同步的引用单据或子模型数据到数据库
	 */
	private DMMainSubImportParam mainSubImportParam = new DMMainSubImportParam();
	
	/**
	 * 是否使用新版的同步数据
	 */
	private boolean useSync = true;
	
	/**
	 * Only the overwrite flag, mode and type are set here. Every other field keeps its initializer
	 * or stays null until a setter is called.
	 */
	public DataModelImportParam(boolean isExist,String importType,ImportModelTypeEnum importModelTypeEnum) {
		 this.isExist = isExist;
		 this.importType = importType;
		 this.importModelTypeEnum = importModelTypeEnum;
	}
	
	public ImportModelTypeEnum getImportModelTypeEnum() {
		return importModelTypeEnum;
	}

	/**
	 * The main-sub parameter is created for each instance, so this returns a non-null object
	 * unless null was passed to the setter.
	 */
	public DMMainSubImportParam getMainSubImportParam() {
		return mainSubImportParam;
	}

	/**
	 * The import loop adds companion form IDs to the exclude set of whatever object is stored
	 * here. A caller that shares this object will see those additions.
	 */
	public void setMainSubImportParam(DMMainSubImportParam mainSubImportParam) {
		this.mainSubImportParam = mainSubImportParam;
	}

	public boolean isOnlyCheckDataValiad() {
		return onlyCheckDataValiad;
	}

	public void setOnlyCheckDataValiad(boolean onlyCheckDataValiad) {
		this.onlyCheckDataValiad = onlyCheckDataValiad;
	}

	/**
	 * When this is false, DataModelImportDetail.reSetModelID may replace fromModelID and toModelID
	 * with IDs taken from the PKID map.
	 */
	public boolean isExist() {
		return isExist;
	}

	public void setExist(boolean isExist) {
		this.isExist = isExist;
	}

	public String getImportType() {
		return importType;
	}

	public void setImportType(String importType) {
		this.importType = importType;
	}

	public int getSqlBatch() {
		return sqlBatch;
	}

	/**
	 * There is no range check here, so zero or negative values are stored as given.
	 */
	public void setSqlBatch(int sqlBatch) {
		this.sqlBatch = sqlBatch;
	}

	public boolean isBreakImport() {
		return isBreakImport;
	}

	/**
	 * DataModelCommon.isBreakImport receives this whole object, together with the result, when it
	 * decides whether to roll back the import.
	 */
	public void setBreakImport(boolean isBreakImport) {
		this.isBreakImport = isBreakImport;
	}
	
	public boolean isSkipErrData() {
		return isSkipErrData;
	}

	public void setSkipErrData(boolean isSkipErrData) {
		this.isSkipErrData = isSkipErrData;
	}

	public String getToModelNumber() {
		return toModelNumber;
	}

	public void setToModelNumber(String toModelNumber) {
		this.toModelNumber = toModelNumber;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFromModelID() {
		return fromModelID;
	}

	public void setFromModelID(Long fromModelID) {
		this.fromModelID = fromModelID;
	}


	public Long getToModelID() {
		return toModelID;
	}

	/**
	 * A new import sets this to the newly generated model ID, which is the value mapped to the
	 * source ID in the t_eb_model PKID entry.
	 */
	public void setToModelID(Long toModelID) {
		this.toModelID = toModelID;
	}

	public Long getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(Long datasourceId) {
		this.datasourceId = datasourceId;
	}


	public JSONObject getJsonAllObject() {
		return jsonAllObject;
	}

	public void setJsonAllObject(JSONObject jsonAllObject) {
		this.jsonAllObject = jsonAllObject;
	}

	public boolean isUseSync() {
		return useSync;
	}

	public void setUseSync(boolean useSync) {
		this.useSync = useSync;
	}

}
