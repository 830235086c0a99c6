/*
 * Checks lines of an imported data-model JSON file and records what is wrong with them. When a
 * referenced id is missing, logValiadData builds a tip from the owning record's display name and
 * number plus a repair hint, and may flag the result as holding error data. For main tables in
 * SKIPTABLE, when the import skips error data, the line is marked skipped and the record id goes
 * into the current main table's error-id set. doDelErrMainTableDatas later maps those ids to
 * target ids and deletes them in one batch. checkJsonDataIsValid checks view-member lines field by
 * field against maps held in the global parameters.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubCheck;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubSpecial;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

public class DMDataCheckFile {

	private static final Log log = LogFactory.getLog(DMDataCheckFile.class);

	/**
	 * Main tables whose faulty records are treated as fixable by reselecting dimensions in the
	 * source model; only for these can lines be skipped and record ids collected for deletion.
	 */
	private static final Set<String> SKIPTABLE= Sets.newHashSet("t_eb_template",
			"t_eb_bizruleset",
			"t_eb_broadcase",
			"t_eb_examine",
			"t_eb_offsetrule",
			"t_eb_currencyconvertschem",
			"t_eb_dimensionrelation",
			"t_eb_customproperty",
			"t_eb_diffanalyzescheme",
			"t_eb_structofaccount");

	/**
	 * Holder idiom: the single instance is created when getInstance first loads this class, and
	 * the JVM's class initialisation makes that creation happen once.
	 */
	private static class InnerClass {
		private static DMDataCheckFile instance = new DMDataCheckFile();
	}

	public static DMDataCheckFile getInstance() {
		return DMDataCheckFile.InnerClass.instance;
	}

	private DMDataCheckFile() {
	}

	/**
	 * Marks the current line skipped for any table, but adds a mandatory tip only for a main-table
	 * line, naming the record by FNUMBER or, when that key is absent, by FNAME.
	 */
	public void logValiadData(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		innerParam.getCurrentLine().setSkip(true);
		if(DataModelUtil.isMainTable(innerParam.getCurrentLine().getTableName())) {
			String fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNUMBER");
			if(fnumber == null) {
				fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNAME"); //共享视图
			}
			fnumber = StringUtils.join(new String[] {getChineseName(innerParam),
					StringUtils.isEmpty(fnumber) ? "" : " 【",
					fnumber+"】"});
			String errorInfo = String.format( ResManager.loadKDString("%1$s,在json文件中重复或者是垃圾数据，自动跳过。","DMSpecialFeildImport_1", "epm-eb-formplugin"), fnumber);
			innerParam.getResult().getTipInfosMust().add(errorInfo);
		}

	}

	/**
	 * Reports a reference value missing from partTableName and returns the value as a Long so the
	 * caller can keep using it. Nothing is logged when the main/sub sync check says no update is
	 * needed. getRepairInfo and getMainTableNumber both have side effects: they may mark the line
	 * skipped, set the error flag and add the record id to the error-id set.
	 */
	public Long logValiadData(Long value, String partTableName, String curTableName, String fieldName, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams, boolean isRubish) {
		if(DMMainSubCheck.getInstance().isSyncNotNeedUpdate(value.toString(), innerParam)) {
			return IDUtils.toLong(value);
		}
		String rubish="";
		if(isRubish) {
			rubish = ResManager.loadKDString("在垃圾数据或重复数据中。","DMSpecialFeildImport_1", "epm-eb-formplugin");
		}
		String repairInfo = getRepairInfo(innerParam);
		String number = getMainTableNumber(innerParam,globlaParams);

		// A failure while formatting or storing the tip is only logged, so the value is still
		// returned.
		try {
			String errorInfo = ResManager.loadResFormat("%1 表 %2 的字段 %3 中的值 %4 ,不在表  %5 中.%6 %7","DMSpecialFeildImport_1", "epm-eb-formplugin",number,
					curTableName,fieldName, value, partTableName,rubish,repairInfo);
			innerParam.getResult().getTipInfos().add(errorInfo);
			DMMainSubSpecial.getInstance().setSyncLogInfo(errorInfo,innerParam,curTableName);
		} catch (Exception e) {
			log.error(ThrowableHelper.toString(e));
		}
		return IDUtils.toLong(value);
	}

	/**
	 * Picks the repair hint by the kind of data the line belongs to. Every branch sets the error
	 * flag except a SKIPTABLE table when skipping error data is on; there the line is marked
	 * skipped and the hint is prefixed with an offer to skip the record.
	 */
	private String getRepairInfo(DataModelInnerParam innerParam) {
		String mainTableName = innerParam.getCurrentLine().getMainTableName();
		if (SKIPTABLE.contains(mainTableName)) {
			setSkip(innerParam);
			String tipInfoHead = "";
			if (innerParam.getImportParam().isSkipErrData()) {
				// 主体数据--跳过错误数据
				tipInfoHead = ResManager.loadResFormat("本次跳过该 %1$s,或者", "DMSpecialFeildImport_1", "epm-eb-formplugin", getChineseName(innerParam));
			} else {
				// 主体数据--非跳过错误数据
				innerParam.getResult().setHasErrorData(true);
			}
			return ResManager.loadResFormat("【修复建议】：%1$s在源体系重新选择相应维度后保存。", "DMSpecialFeildImport_1", "epm-eb-formplugin", tipInfoHead);
		} else if("t_eb_viewmember".equalsIgnoreCase(mainTableName)){
			//视图成员对应的都是主体数据
			innerParam.getResult().setHasErrorData(true);
			return ResManager.loadKDString("【修复建议】：在源体系删除该视图下所有明细成员后重新添加","DMSpecialFeildImport_1", "epm-eb-formplugin");
		} else if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_membersaveselect")) {
			//视图成员对应的都是主体数据
			innerParam.getResult().setHasErrorData(true);
			return ResManager.loadKDString("【修复建议】：在源体系删除该视图下所有明细成员后重新添加","DMSpecialFeildImport_1", "epm-eb-formplugin");
		} else {
			//事务数据
			innerParam.getResult().setHasErrorData(true);
			return  ResManager.loadKDString("修复不了,需要新建体系","DMSpecialFeildImport_1", "epm-eb-formplugin");
		}
	}

	/**
	 * Builds the record label as the Chinese table name followed by the number in 【】; for example
	 * name X and number A01 give "X 【A01】", and an empty number gives just "X". A main-table line
	 * uses its own FNUMBER, a sub-table line under a SKIPTABLE table looks its number up by parent
	 * id, and other sub-table lines get no number.
	 */
	public String getMainTableNumber(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		String fnumber = "";
		if(DataModelUtil.isMainTable(innerParam.getCurrentLine().getTableName())) {
			fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNUMBER");
			if(SKIPTABLE.contains(innerParam.getCurrentLine().getMainTableName())) {
				addTableErrIds(innerParam,innerParam.getCurrentLine().getLineJsonObj().getLong("FID"));
			}
		}else {
			if(SKIPTABLE.contains(innerParam.getCurrentLine().getMainTableName())) {
				// The parent id column differs per sub table, so its name is resolved from the
				// current table.
				String fidField = DataModelTransEnum.getFIDName(innerParam.getCurrentLine().getTableName());
				Long fid = innerParam.getCurrentLine().getLineJsonObj().getLong(fidField);
				// A sub line whose parent was already recorded as faulty is skipped too, when
				// skipping is on.
				if(innerParam.getCurMainTableErrIds().contains(fid)) {
					setSkip(innerParam);
				}
				// Every case records the parent id. Template and the default case read the number
				// from the first special map keyed by the id. Business rule sets and broadcasts
				// read it from the second map keyed by the field's text.
				switch(innerParam.getCurrentLine().getMainTableName()) {
				case "t_eb_template":
					addTableErrIds(innerParam,fid);
					fnumber = globlaParams.getSpecialMapFromJson().get(0).get(fid.toString()).toString();
					break;
				case "t_eb_bizruleset":
					addTableErrIds(innerParam,fid);
					fnumber = getNumberFromSpecMap(fidField,innerParam,globlaParams);
					break;
				case "t_eb_broadcase":
					addTableErrIds(innerParam,fid);
					fnumber = getNumberFromSpecMap(fidField,innerParam,globlaParams);
					break;
				default:
					addTableErrIds(innerParam,fid);
					fnumber = globlaParams.getSpecialMapFromJson()==null?"":globlaParams.getSpecialMapFromJson().get(0).get(fid.toString()).toString();
					break;
				}
			}
		}
		fnumber = StringUtils.isEmpty(fnumber) ? "" : " 【" + fnumber + "】";
		return getChineseName(innerParam) + fnumber;
	}

	private String getChineseName(DataModelInnerParam innerParam) {
		String mainTableName = innerParam.getCurrentLine().getMainTableName();
		//实体相关的，都属于表 t_eb_structofent ,防止出现t_eb_entitynamerecord 找不到的情况
		if ("t_eb_entitynamerecord".equals(mainTableName)) {
			mainTableName = "t_eb_structofent";
		}
		// The entity-name record table is mapped to t_eb_structofent first, so both tables resolve
		// to the same display name.
		DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(mainTableName);
		if (enumByTableName == null) {
			//按表名找不到时按表单ID查找
			enumByTableName = DataModelTransEnum.getEnumByFormID(innerParam.getCurrentLine().getFormID());
		}
		return enumByTableName.getChineseName();
	}

	/**
	 * Returns the number from the second special map, keyed by the field value as a string. It
	 * returns an empty string when fewer than two maps exist or the key has no entry.
	 */
	private String getNumberFromSpecMap(String fieldName, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if(globlaParams.getSpecialMapFromJson().size()>1 && globlaParams.getSpecialMapFromJson().get(1).get(innerParam.getCurrentLine().getLineJsonObj().getString(fieldName))!=null) {
			return globlaParams.getSpecialMapFromJson().get(1).get(innerParam.getCurrentLine().getLineJsonObj().getString(fieldName)).toString();
		}else {
			return "";
		}
	}

	/**
	   * 处理被删除的主体数据
	 */
	public void doDelErrMainTableDatas(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		// Within this class, error ids are added only when skipping error data is on, so in the
		// other mode this usually returns at once.
		if(innerParam.getCurMainTableErrIds().size()==0) {
			return;
		}
		DataModelUtil.doLog("DMDataCheckFile.doDelErrDatas: ", log);
		// The table name is concatenated into the statement; only the record id is bound as a
		// parameter.
		String sqlDel = "delete from " + innerParam.getCurrentLine().getMainTableName() +" where fid = ? ";
		List<Object[]> valueDelLst = getDelIDs(innerParam, globlaParams);
		// The statement and its rows are recorded for the log before execution, even when the row
		// list is empty.
		logDeleteSql(innerParam, sqlDel, valueDelLst);
		DataModelImportJsonService jsonService = new DataModelImportJsonService(innerParam);
		if (null != valueDelLst && valueDelLst.size() > 0) {
			jsonService.doSaveBatch(sqlDel, valueDelLst);
		}
	}

	private void logDeleteSql(DataModelInnerParam innerParam, String sqlDel, List<Object[]> valueDelLst) {
		if (DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())) {
			//输出日志
			innerParam.getResult().getSqlValues().put(sqlDel, valueDelLst);
		}
	}

	private List<Object[]> getDelIDs(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		Set<Long> errDelIds = innerParam.getCurMainTableErrIds();
		List<Object[]> returns = new ArrayList<>(errDelIds.size());
		Set<Long> temps = new HashSet<>(errDelIds.size());
		for(Long errDelId : errDelIds) {
			// The error ids come from the JSON file, so each is translated into the id used in the
			// target table before it can be deleted.
			Long newId = DataModelImportGetNewValue.getInstance()
					.getTargetValue(errDelId.toString(),innerParam.getCurrentLine().getMainTableName(),globlaParams,innerParam);
			// Only ids that map to a non-null, non-zero target not seen before are collected.
			// temps records every lookup result, so a repeated target id yields at most one delete
			// row.
			if(newId != null && newId.compareTo(0L)!=0 && !temps.contains(newId)) {
				returns.add(new Object[] {newId});
			}
			temps.add(newId);
		}
		return returns;
	}

	/**
	 * 1、视图成员：所属模型，必须是 from模型
	 * 	视图、维度、 成员维度所选的 记录ID必须在数据库中
	 */
	public boolean checkJsonDataIsValid(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		String tableName = innerParam.getCurrentLine().getTableName();
		Set<String> columnNames = innerParam.getCurrentLine().getTableEntity().getColumns();
		JSONObject jsonbj = innerParam.getCurrentLine().getLineJsonObj();
		if ("t_eb_viewmember".equalsIgnoreCase(tableName)) {
			String fieldName = innerParam.getCurrentLine().getFieldName();
			Long jsonModelId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FMODELID", columnNames));
			if(fieldName.equalsIgnoreCase("FMODELID")) {
				//判断视图成员所属模型是否是From模型
				if(jsonModelId.compareTo(innerParam.getImportParam().getFromModelID())!=0) {
					innerParam.getResult().getTipInfos().add(ResManager.loadResFormat("json文件中的表 t_eb_viewmember 的体系  %1$s,不是源体系%2$s。",
							"DMSpecialFeildImport_1", "epm-eb-formplugin", jsonModelId, innerParam.getImportParam().getFromModelID()));
					innerParam.getResult().setHasErrorData(true);
					return false;
				}
			}
			Long jsonViewId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FVIEWID", columnNames));
			if(fieldName.equalsIgnoreCase("FVIEWID")) {
				//判断视图成员ViewId是否存在
				if(!globlaParams.getNumberJsonMap().get("t_eb_dimensionview").containsKey(jsonViewId)) {
					innerParam.getResult().setHasErrorData(true);
					logValiadData(jsonViewId, "t_eb_dimensionview", "t_eb_viewmember", "FViewId", innerParam,globlaParams,false);
					return false;
				}
			}
			// All ids are read on every call whatever field is checked; the member check below
			// depends on this dimension id.
			Long jsonDimensionlId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FDIMENSIONID", columnNames));
			//判断视图成员维度ID是否存在
			if(fieldName.equalsIgnoreCase("FDIMENSIONID")) {
				if(!globlaParams.getDimenstionMap().containsKey(jsonDimensionlId)) {
					innerParam.getResult().setHasErrorData(true);
					logValiadData(jsonDimensionlId, "t_eb_dimenstion", "t_eb_viewmember", "FDIMENSIONID", innerParam,globlaParams,false);
					return false;
				}
			}
			Long jsonMemberId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FMEMBERID", columnNames));
			//判断视图成员成员ID是否存在
			String memberTable = globlaParams.getDimenstionMap().get(jsonDimensionlId);
			if(fieldName.equalsIgnoreCase("FMEMBERID")) {
				if(globlaParams.getMemberJsonMap().get(memberTable) == null
						|| !globlaParams.getMemberJsonMap().get(memberTable).contains(jsonMemberId)) {
					innerParam.getResult().setHasErrorData(true);
					logValiadData(jsonMemberId, memberTable, "t_eb_viewmember", "FMEMBERID", innerParam,globlaParams,false);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Does nothing unless the import is set to skip error data.
	 */
	private void setSkip(DataModelInnerParam innerParam) {
		if(innerParam.getImportParam().isSkipErrData()) {
			innerParam.getCurrentLine().setSkip(true);
		}
	}

	/**
	 * Does nothing unless the import skips error data, so doDelErrMainTableDatas only has ids to
	 * delete in that mode.
	 */
	private void addTableErrIds(DataModelInnerParam innerParam,Long fid) {
		if(innerParam.getImportParam().isSkipErrData()) {
			innerParam.getCurMainTableErrIds().add(fid);
		}
	}
}
