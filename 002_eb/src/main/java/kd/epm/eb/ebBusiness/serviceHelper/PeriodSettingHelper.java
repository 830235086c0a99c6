/*
 * Holds the field names and status codes used for period settings and period management.
 * getProperties builds the list of fields to load for the dimension member part, the
 * period-management part or both. checkPeriodStatus tells whether a given org, scenario, year and
 * period has a status field set to open. The two methods do not call each other.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <pre>
 * 期间设置和期间管理通用常量和方法
 * </pre>
 */
public class PeriodSettingHelper {
	/*****
	 * 
	 * 指标字段：
	 * 
	 */
	/** 维度成员内码 */
	public final static String COL_MEMBERID = "memberid";

	/** 维度成员编码 */
	public final static String COL_NUMBER = "number";

	/** 维度成员长编码 */
	public final static String COL_LONGNUMBER = "longnumber";

	/** 维度成员名称 */
	public final static String COL_NAME = "name";

	/** 维度成员层级 */
	public final static String COL_LEVEL = "level";

	/** 维度成员末级 */
	public final static String COL_ISLEAF = "isleaf";

	/** 维度成员汇率维度 */
	public final static String COL_ISEXCHANGERATE = "isexchangerate";

	/** 数据状态 */
	public final static String COL_DATASTATUS = "datastatus";

	/** 录入状态 */
	public final static String COL_ENTRYSTATUS = "entrystatus";
	
	/** 任务操作 */
	public final static String COL_EXECUTEACTION = "executeaction";

	/** 操作人 */
	public final static String COL_OPERATOR = "operator";

	/** 操作时间 */
	public final static String COL_OPTIME = "optime";

	

	/*****
	 * 
	 * 指标值：
	 * 
	 */

	/** 数据状态 打开状态 */
	public final static String STATUS_OPEN = "A";

	/** 数据状态 关闭状态 */
	public final static String STATUS_CLOSE = "B";

	/** 数据状态 无状态 */
	public final static String STATUS_UNTREATED = "C";
	
	/** 操作准则 关闭期间 */
	public final static String CLOSE_PERIOD = "D";
	
	/** 操作准则 未处理*/
	public final static String UNTREATED = "E";

	/*****
	 * 
	 * 实体字段：
	 * 
	 */

	public final static String COL_ID = "id";

	/**
	 * Also the entityType value that getProperties accepts for the dimension member fields.
	 */
	public final static String COL_ORG = "org";

	/**
	 * Also the entityType value that getProperties accepts for the period-management status
	 * fields.
	 */
	public final static String COL_PERIODSETTING = "periodsetting";
	
	public final static String OPENDATAPERIOD = "opendataperiod";
	
	public final static String CLOSEDATAPERIOD= "closedataperiod";
	
	public final static String OPENADJUSTPERIOD = "openadjustperiod";
	
	public final static String CLOSEADJUSTPERIOD = "closeadjustperiod";
	
	
	
	/**
	 * <pre>
	 * 方法功能: 获取期间任务字段列表
	 * 参数说明: entityType为空，说明需要获取所有信息；为"org"，说明需要维度字段；为"periodsetting"，说明需要期间管理实体字段。
	 * 方法返回: List<String>
	 *</pre>
	 */
	public static List<String> getProperties(final String entityType) {
		// 指标
		final List<String> properties = new ArrayList<String>(20);
		// A null entityType selects both groups. "org" gives 8 fields: id, number, longnumber,
		// name, memberid, level, isleaf and isexchangerate. Any other string selects neither group
		// and returns an empty list.
		if (entityType == null || PeriodSettingHelper.COL_ORG.equals(entityType)) {
			properties.add(PeriodSettingHelper.COL_ID);
			properties.add(PeriodSettingHelper.COL_NUMBER);
			properties.add(PeriodSettingHelper.COL_LONGNUMBER);
			properties.add(PeriodSettingHelper.COL_NAME);
			properties.add(PeriodSettingHelper.COL_MEMBERID);
			properties.add(PeriodSettingHelper.COL_LEVEL);
			properties.add(PeriodSettingHelper.COL_ISLEAF);
			properties.add(PeriodSettingHelper.COL_ISEXCHANGERATE);
		}

		// 实体
		if (entityType == null || PeriodSettingHelper.COL_PERIODSETTING.equals(entityType)) {
			// The status fields come after the member fields, so null gives 13 names in that
			// order.
			properties.add(PeriodSettingHelper.COL_DATASTATUS);
			properties.add(PeriodSettingHelper.COL_ENTRYSTATUS);
			properties.add(PeriodSettingHelper.COL_EXECUTEACTION);
			properties.add(PeriodSettingHelper.COL_OPTIME);
			properties.add(PeriodSettingHelper.COL_OPERATOR);

		}

		return properties;
	}
	
	
	/**
	 * <pre>
	 * 方法功能: 检查期间状态
	 * 参数说明: 第一个参数为模型id；第二个参数为组织id；第三个参数为情景id；第四个参数为年份id号；第五个参数为具体的期间值；第六个参数为状态字段。
	 * 方法返回: boolean
	 * </pre>
	 */
	public static boolean checkPeriodStatus(final long model,final long org,final long scenario,final long year,final long period,final String statusField) {
	    // Each argument becomes an equality filter on eb_periodmanageentity.
	    final QFilter qfModel = new QFilter("model", "=", model);
	    final QFilter qfOrg = new QFilter("org", "=", org);
	    final QFilter qfScenario = new QFilter("scenario", "=", scenario);
	    final QFilter qfYear = new QFilter("year", "=", year);
	    final QFilter qfPeriod = new QFilter("period", "=", period);
	    // statusField picks the column to test, such as datastatus or entrystatus, against
	    // STATUS_OPEN "A".
	    final QFilter qfStatus = new QFilter(statusField, "=", STATUS_OPEN);
        final DynamicObjectCollection doc = QueryServiceHelper.query("eb_periodmanageentity", "id, org, datastatus, entrystatus", 
                new QFilter[] {qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus });
        // Any matching row counts as open, so duplicates make no difference. With no
        // period-management row at all, the period reads as not open.
        return doc.size() == 0? false: true;
	}


}
