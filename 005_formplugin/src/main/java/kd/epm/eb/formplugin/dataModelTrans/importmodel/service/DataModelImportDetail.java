/*
 * Imports a data model from a JSON file into the matching t_eb_ database tables. The public entry
 * reads the file, builds table entities, prepares global parameters and primary-key mappings, may
 * switch the model IDs for a new model, checks dimensions already in use, and then runs the
 * transactional loop. The loop walks the form IDs from DataModelTransEnum in the order returned.
 * For each table's rows it sets the current line on a shared inner parameter and passes the rows
 * to DataModelImportJsonService. Subclasses can hook in after each form ID and before commit, and
 * can supply their own service.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildModel;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 导入子类,真正执行导入时调用这个类
 */
public class DataModelImportDetail {
	
	private static final Log log = LogFactory.getLog(DataModelImportDetail.class);
	
	/**
	 * key:从表
	 * value:主表
	 */
	private Map<String, String> mainSecondTableRelates;
	
	/**
	 * 将hdm文件里的json数据循环导入到正式表中（t_eb_xxxx格式的表）
	 * @param importParam  导入参数
	 * @return 导入结果
	 */
	public DataModelImportResult importDataLoop(final DataModelImportParam importParam) {
		
		// The doLog markers record each stage, so a log shows how far an import got before it
		// failed.
		DataModelUtil.doLog("import_From_before_readJsonFile",log);
		
		JSONObject jsonAllObject = DataModelReadJsonFile.getInstance()
				.readJsonFile(importParam,null);
		// If the file could not be read, the import stops before anything else runs, so callers
		// must handle a null result.
		if(jsonAllObject == null) {
			return null;
		}
		
		DataModelUtil.doLog("import_From_before_getTableEntitys",log);
		
		//获取所有表相关实体
		Map<String, TableEntity> tableEntitys = DataModelThread.getInstance().getTableEntitys(jsonAllObject);
		
		DataModelUtil.doLog("import_From_before_prepareData",log);
		
		//准备导入的全局参数
		DataModelGlobalParam globlaParams =  DataModelImportPrepare.getInstance()
				.prepareData(importParam,jsonAllObject, tableEntitys);
		
		DataModelUtil.doLog("import_From_before_preparePKIDData",log);
		
		//准备PKID数据
		DataModelThread.getInstance().preparePKIDData(importParam,jsonAllObject, globlaParams, tableEntitys);
		
		//如果是新增，在这里，我们需要设定一个新的数据模型PKID了
		reSetModelID(globlaParams,importParam);
		
		DataModelUtil.doLog("import_From_before_checkGlobalVarForAlreadyUsedDimen",log);
		
		//检查已被使用的维度
		DataModelOlapCheck.getInstance().checkAlreadyUsedDimen(importParam,globlaParams);
		
		DataModelUtil.doLog("import_From_before_save_importDataLoop",log);
		
		// Hands the prepared data to the overridable loop, which does all the database writes
		// inside one transaction.
		return importDataLoop(importParam, jsonAllObject, tableEntitys, globlaParams);
	}
	
	/**
	 * Returns lowercased t_eb_ table names, leaving out the log, rows and tmp tables. For example,
	 * "T_EB_MODEL" is kept as "t_eb_model", while "t_eb_log_x" is dropped. The import uses this
	 * set to reject JSON tables that do not exist in the database.
	 */
	private Set<String> getDBTableNames() {
		List<String> dbTables = DB.getTables(BgFormConstant.DBROUTE);
		Set<String> returns = new HashSet<>(dbTables.size()/2);
		for(String dbTable:dbTables) {
			String dbTmp = dbTable.toLowerCase(Locale.getDefault());
			if(!dbTmp.startsWith("t_eb_") || dbTmp.startsWith("t_eb_log") || dbTmp.startsWith("t_eb_rows")
					|| dbTmp.startsWith("t_eb_tmp_")) {
				continue;
			}
			returns.add(dbTmp);
		}
		return returns;
	}
	/**
	 * Every write happens in one transaction. A break condition rolls it back but still returns
	 * the result with its tips. Any Throwable rolls it back and is rethrown as a KDBizException
	 * that carries the trace id.
	 */
	protected DataModelImportResult importDataLoop(final DataModelImportParam importParam,final JSONObject jsonAllObject,
			final Map<String, TableEntity> tableEntitys,final DataModelGlobalParam globlaParams) {
		
		// The service gets this same inner parameter object, so the current line set later for
		// each table is the one the service sees.
		DataModelInnerParam innerParam = iniInnerParam(importParam);
		
		DataModelImportJsonService importJsonService = getImportJsonService(innerParam);
		
		List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());// 所有前台模型的formid
		
		Set<String> dbTableNames = getDBTableNames();
		
		// Reset on every call, so child-to-top-table links never carry over from an earlier import
		// run on this instance.
		mainSecondTableRelates = new HashMap<>(16);
		
		// The try-with-resources closes the handle, which ends the transaction according to any
		// markRollback call.
		try(TXHandle tx = TX.required()){
			try {
			
				// This adds to the caller's own set. Every matching rule applies, so
				// excluding both templateentity and examine adds templatecatalog and
				// examinecategory.
				Set<String> excludeImportFormIds = importParam.getMainSubImportParam().getExcludeImportFormIds();
				if(CollectionUtils.isNotEmpty(excludeImportFormIds)) {
					if(excludeImportFormIds.contains(DataModelTransEnum.templateentity.getFormID())) {
						excludeImportFormIds.add(DataModelTransEnum.templatecatalog.getFormID());
					}
					if(excludeImportFormIds.contains(DataModelTransEnum.examine.getFormID())) {
						excludeImportFormIds.add(DataModelTransEnum.examinecategory.getFormID());
					}
					if(excludeImportFormIds.contains(DataModelTransEnum.bizruleset.getFormID())) {
						excludeImportFormIds.add(DataModelTransEnum.bizrulesetacc.getFormID());
					}
				}
				
				for (String strEntityName : dimFromId) {
					
					// An excluded form ID, including one added just above, is skipped with all of
					// its tables.
					if(CollectionUtils.isNotEmpty(excludeImportFormIds) && excludeImportFormIds.contains(strEntityName)) {
						continue;
					}
					
					DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(strEntityName);
					// During a sub-model sync, only forms whose enum marks them as main-sub models
					// (value 1) are imported, and form IDs with no enum are skipped.
					if(importParam.getMainSubImportParam().getSubSync() && (enumByFormID == null || enumByFormID.getIsMainSubModel() != 1)) {
						continue;
					}
					// A form ID the file does not contain is simply skipped.
					JSONObject entityData = jsonAllObject.getJSONObject(strEntityName);
					if(entityData == null){
						continue;
					}
					// Error IDs are cleared for each form ID, so they only cover the main table
					// currently being imported.
					innerParam.getCurMainTableErrIds().clear();
					
					String mainTableThisTime = null;
					for (Map.Entry<String, Object> entry : entityData.entrySet()) {
						String table = entry.getKey();
						DataModelUtil.doLog("import_From_before_importDataSingleTable:"+table,log);
						
						// A single unknown table aborts the whole import, because the catch below
						// rolls everything back.
						if(!dbTableNames.contains(table.toLowerCase(Locale.getDefault()))) {
							throw new KDBizException(table+" does not exist.");
						}
						
						JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
						// Empty tables are skipped before any link or current line is recorded for
						// them.
						if(jsonCurTableAllDatas == null || jsonCurTableAllDatas.size() == 0) {
							continue;
						}
						
						if (DataModelUtil.isMainTable(table)) {
							mainTableThisTime = table;
						}else {
							// A child table takes its parent from the "fathertable" field of its
							// first row, so all of its rows are expected to share that parent.
							mainTableThisTime = ((JSONObject) jsonCurTableAllDatas.get(0)).getString("fathertable");
						}
						addMainSecondTableRelates(mainTableThisTime, table);
						
						// The current line must be set before setGlobalParams, which receives
						// innerParam. The special map is rebuilt for every table.
						innerParam.setCurrentLine(iniCurrentLineObj(mainTableThisTime, strEntityName, table, tableEntitys));
						setGlobalParams (globlaParams, innerParam, jsonAllObject);
						
						importJsonService.importDataSingleTable(globlaParams, jsonCurTableAllDatas);
						
						DataModelUtil.doLog("import_From_after_importDataSingleTable:"+table,log);
						
					}
					
					afterFormIdLoop(importParam,globlaParams,jsonAllObject,strEntityName);
					
				}
				
				// Must-show tips are merged in before the break check, so they appear in the
				// result whether the import commits or rolls back.
				innerParam.getResult().getTipInfos().addAll(innerParam.getResult().getTipInfosMust());
				if(DataModelCommon.getInstance().isBreakImport(innerParam.getResult(), importParam)) {
					tx.markRollback();
					// On this path createSuc stays false and nothing is committed.
					return innerParam.getResult();
				}else {
					
					DMSpecialFeildModel.getInstance().updateModelError(innerParam);
					
					beforeCommitTrans(importParam);
					
				}
				
				// Reached only when the import did not break and nothing was thrown.
				innerParam.getResult().setCreateSuc(true);
	            
			}catch(Throwable e) {
				
				log.error(e);
				
				// The original exception is not attached to the thrown one, so its details exist
				// only in the log written here.
				tx.markRollback();
				
				DataModelUtil.doLog(e.getMessage()+DataModelCommon.getInstance().getStackTraceStr(e),log);
				throw new KDBizException(ResManager.loadResFormat("发生异常，请联系管理员查看日志[%1]。", "DataModelImportDetail_01", "epm-eb-formplugin",
						RequestContext.get().getTraceId()));
			}
		}
		
		return innerParam.getResult();
		
	}
	
	/**
	 * Empty hook that runs after all tables of one form ID are imported, inside the transaction.
	 */
	protected void afterFormIdLoop(DataModelImportParam importParam,DataModelGlobalParam globalParam,JSONObject jsonAllObject,String formId) {
		
	}
	
	/**
	 * Empty hook that runs inside the transaction just before it commits, and only when the import
	 * did not break.
	 */
	protected void beforeCommitTrans(DataModelImportParam importParam) {
		
	}
	
	/**
	 * Links a child table to the top main table. Suppose t_eb_a is a main table, t_eb_b has
	 * fathertable t_eb_a and t_eb_c has fathertable t_eb_b. For b nothing is stored. For c, (c, b)
	 * is stored first, and because b maps to nothing yet the link stays b. Grandchild links
	 * therefore work only after the parent's own link exists.
	 */
	private void addMainSecondTableRelates(String mainTableThisTime,String secondTable) {
		if(!DataModelUtil.isMainTable(mainTableThisTime)) {
			mainSecondTableRelates.put(secondTable,mainTableThisTime);
		}
		String mainSecondTableRalatesValue = mainSecondTableRelates.get(mainTableThisTime);
		if(mainSecondTableRalatesValue != null) {
			mainSecondTableRelates.put(secondTable,mainSecondTableRalatesValue);
		}
	}
	
	/**
	 * Each loop call starts with a fresh result and an empty error-ID set.
	 */
	private DataModelInnerParam iniInnerParam(DataModelImportParam importParam) {
		DataModelInnerParam innerParam = new DataModelInnerParam();
		innerParam.setImportParam(importParam);
		innerParam.setResult(iniVar());
		innerParam.setCurMainTableErrIds(new HashSet<>(16));
		return innerParam;
	}
	
	private void setGlobalParams(DataModelGlobalParam globlaParams,DataModelInnerParam innerParam,JSONObject jsonAllObject) {
		globlaParams.setSpecialMapFromJson(
				DMSpecialFeildImport.getInstance().prepareSpecialMapFromJson(innerParam,jsonAllObject));
	}
	
	protected void reSetModelID(DataModelGlobalParam globlaParams,DataModelImportParam importParam) {
		Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
		// Applies only to a new model with mapped keys. It expects a t_eb_model entry and takes
		// its first old ID as the source model and that ID's new value as the target.
		if(!importParam.isExist() && needUpdatePKIDMap.size() > 0) {
			importParam.setFromModelID(needUpdatePKIDMap.get("t_eb_model").keySet().iterator().next());
			importParam.setToModelID(needUpdatePKIDMap.get("t_eb_model").get(importParam.getFromModelID()));
		}
	}
	
	private DataModelCurrentLine iniCurrentLineObj(String mainTableThisTime,String strEntityName,
			String table,Map<String, TableEntity> tableEntitys) {
		
		// 预先设定一些本次导入时的固定字段信息
		DataModelCurrentLine currentLine = new DataModelCurrentLine();
		currentLine.setFormID(strEntityName);
		// 设置主表，当前json文件的主表标识
		currentLine.setMainTableName(mainTableThisTime);
		currentLine.setTableName(table);
		
		TableEntity tableEntity = getTableEntitysByTableName(tableEntitys, table);
		
		currentLine.setTableEntity(tableEntity);
		currentLine.setFieldAndTypeMap(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(table));
		// 如果是分录类型，也要获取主表字段信息
		if (!mainTableThisTime.equalsIgnoreCase(table)) {// 主表跟从表不相同，说明是分录类型
			currentLine.getFieldAndTypeMap().putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainTableThisTime));
			if(mainSecondTableRelates.get(table) != null) {
				currentLine.getFieldAndTypeMap().putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainSecondTableRelates.get(table)));
			}
		}
		
		return currentLine;
		
	}
	
	private TableEntity getTableEntitysByTableName(Map<String, TableEntity> tableEntitys,String tableName) {
		if(tableEntitys == null) {
			return null;
		}
		// Lookups use the lowercased name, and a missing map or key gives a null entity.
		return tableEntitys.get(tableName.toLowerCase(Locale.getDefault()));
	}
	
	private DataModelImportResult iniVar() {
		DataModelImportResult result = new DataModelImportResult();
		// Linked collections keep counts, SQL values and tips in the order in which tables were
		// processed.
		Map<String, Integer> addMap = new LinkedHashMap<String, Integer>(16);
		Map<String, Integer> updateMap = new LinkedHashMap<String, Integer>(16);
		Map<String, List<Object[]>> sqlValues = new LinkedHashMap<String, List<Object[]>>(16);
		Set<Object> tipInfos = new LinkedHashSet<Object>(16);
		Set<Object> tipInfosMust = new LinkedHashSet<Object>(16);
		result.setAddMap(addMap);
		result.setUpdateMap(updateMap);
		result.setSqlValues(sqlValues);
		result.setTipInfos(tipInfos);
		result.setTipInfosMust(tipInfosMust);
		return result;
	}
	
	/**
	 * Overridable factory, so subclasses can swap in their own service that is built on the same
	 * inner parameter.
	 */
	protected DataModelImportJsonService getImportJsonService(DataModelInnerParam innerParam) {
		return new DataModelImportJsonService(innerParam);
	}
	
}
