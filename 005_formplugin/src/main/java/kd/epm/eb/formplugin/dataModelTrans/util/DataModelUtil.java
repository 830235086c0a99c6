/*
 * Helpers shared by the data-model import: they write timed or user-stamped info log lines under a
 * common prefix, normalise field text case, convert a raw value to the Java type matching a
 * database column type, map dimension text to its canonical system dimension number, and build an
 * error-log record for a failed import. All methods are static and keep no state between calls.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelUtil {

	
	/**
	 * Expects time to be a System.nanoTime() reading taken when the step started; the elapsed
	 * nanoseconds are cut to whole milliseconds, so a start 2,500,000 ns ago logs 2, followed by
	 * the current wall-clock time.
	 */
	public static void doLogTimeEnd(long time,String info,Log log) {
		String routine = StringUtils.join(new Serializable[]{"epm_dataModel_import:", info, ":",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-time),
                " || ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
		log.info(routine);
	}

	/**
	 * Reads the user name from the current RequestContext, so it must run on a thread that has
	 * one; the parts are joined in order: prefix, info, user name, time.
	 */
	public static void doLog(String info,Log log) {
		log.info(StringUtils.join(new String[] { "epm_dataModel_import:", info, RequestContext.get().getUserName(),new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) }));
	}


	/**
	 * 主表
	 */
	public static Boolean isMainTable(String table) {
		// includeTableName is checked first, so getEnumByTableName is only reached for a known
		// table name; unknown names give false.
		return DataModelTransEnum.includeTableName(table)&&DataModelTransEnum.getEnumByTableName(table).getIsMainTable()==1;
	}

	/**
	 * Because isCaseUpperOrLower returns false, values for the customproperty and
	 * custompropertyvalue forms come back unchanged while every other form's value is upper-cased,
	 * e.g. "ab1" becomes "AB1"; a null fieldValue for those other forms fails at toUpperCase.
	 */
	public static String getUpperOrLowerFieldValue(String formId,String fieldValue){
		if ((DataModelTransEnum.customproperty.getFormID().equalsIgnoreCase(formId)
				||DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId))&&!isCaseUpperOrLower()) {
			return fieldValue;
		}else if(!isCaseUpperOrLower()){
			return fieldValue.toUpperCase();
		}
		return fieldValue;
	}

	/**
	 * @return true 区分大小  false 全部转大写
	 *
	 * 默认全部转大写
	 *
	 */
	private static boolean isCaseUpperOrLower(){
		boolean flag=false;
		return flag;
	}

	public static Object getFieldByInfo(DataModelInnerParam innerParam,DataModelCurrentLine currentLine,FieldInfo info,Object field ) {

		String type = info.getDataType().toLowerCase(Locale.getDefault());

		// The size log sees the raw value before any conversion below.
		DataModelLogUtil.doSizeLog(innerParam,currentLine,info);
		if (type != null) {
			// The bigint, int8 and int16 tests must stay ahead of the plain int test, because
			// those names also start with "int"; so int16 yields a Long while int or integer
			// yields an Integer.
			if(type.startsWith("bigint")||type.startsWith("int8")||type.startsWith("int16")){
				return Convert.toLong(field);
			}else if(type.startsWith("char")||type.startsWith("varchar")||type.startsWith("bpchar")){
				return Convert.toStr(field);
			}else if(type.startsWith("int")||type.startsWith("tinyint")) {
				return Convert.toInt(field);
			}else if(type.startsWith("smallint")) {
				return Convert.toInt(field);
			}else if(type.startsWith("timestamp")) {
				// Timestamps pass through unchanged, as does any type that matches none of the
				// prefixes.
				return field;
			}else if(type.startsWith("numeric")||type.startsWith("decimal")||type.startsWith("number")) {
				return Convert.toBigDecimal(field);
			}else if(type.startsWith("text")) {
				return Convert.toStr(field);
			}
		}
		return field;
	}

	/**
	 * Compares case-insensitively against each of the twelve system dimension numbers and returns
	 * the enum's own spelling, so any casing of the Entity number returns the exact Entity number;
	 * text matching none gives null, and a null text fails on the first comparison.
	 */
	public static String getDimNumber(String text) {
		if(text.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber() )){
			return SysDimensionEnum.Entity.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.Account.getNumber())){
			return SysDimensionEnum.Account.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber())){
			return SysDimensionEnum.AuditTrail.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber())){
			return SysDimensionEnum.ChangeType.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber())){
			return SysDimensionEnum.InternalCompany.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.Scenario.getNumber())){
			return SysDimensionEnum.Scenario.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.Process.getNumber())){
			return SysDimensionEnum.Process.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber())){
			return SysDimensionEnum.DataType.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.Version.getNumber())){
			return SysDimensionEnum.Version.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.Currency.getNumber())){
			return SysDimensionEnum.Currency.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.Metric.getNumber())){
			return SysDimensionEnum.Metric.getNumber();
		}else if (text.equalsIgnoreCase(SysDimensionEnum.BudgetPeriod.getNumber())){
			return SysDimensionEnum.BudgetPeriod.getNumber();
		}
		return null;
	}


	/**
	 * Builds a new eb_tansmodelerrlogs record without saving it, so the caller decides when to
	 * persist it; a null target model id is stored as 0, and the creator is the current user.
	 */
	public static DynamicObject createErrLog(DataModelImportParam importParam,String metename,String basedata,String ExceptionString) {


		long modelid = importParam.getToModelID() == null ? 0L : importParam.getToModelID().longValue();
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_tansmodelerrlogs");
		log.set("tomodel", modelid);
		log.set("toModelNumber", importParam.getToModelNumber());
		log.set("info", getInfo(importParam));
		log.set("metename", metename);
		log.set("basedata", basedata);
		log.set("errinfo", ExceptionString);
		log.set("createtime", new Date());
		log.set("creator", UserUtils.getUserId());

		return log;
	}



	private static String  getInfo(DataModelImportParam importParam) {

		// Both flags come from the main/sub import parameter, which must be non-null here.
		boolean isMainSub = importParam.getMainSubImportParam().isMainSubModel();
		boolean isSync = importParam.getMainSubImportParam().getSubSync();

		// Each marker is added only when its flag is set, so a plain import yields just the import
		// type, and a synchronised main/sub import gets both markers after it.
		return StringUtils.join(new String[]{importParam.getImportType()
				,isMainSub?"!mainSub!":""
				,isSync?"!sync!":""
		});

	}


	
	
	
}
