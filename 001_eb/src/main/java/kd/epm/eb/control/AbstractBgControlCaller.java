/*
 * Supplies budget-control callers with input checks and a control-log writer. The checkBizParam
 * overloads test entity numbers, ids, operations, objects and map lists, passing each failure to a
 * ControlException helper. The two protected writeControlLog overloads take the entity number,
 * business id and bill number from a parameter object or from the first map of a list. They hand
 * these to the private overload, which inserts one row into t_eb_bgcontroloperlog and returns its
 * id.
 */
package kd.epm.eb.control;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 预算控制模块，前端调用抽象父类
 */
public abstract class AbstractBgControlCaller implements IBgControlCaller{

	protected void checkBizParam(String entityNumber, String bizId){
		if (StringUtils.isEmpty(entityNumber)){
			ControlException.errorBizEntityNumber();
		}
		if (StringUtils.isEmpty(bizId)){
			ControlException.errorBizId();
		}
	}


	protected void checkBizParam(DynamicObject bizObj){
		if (bizObj == null || bizObj.getDataEntityType() == null){
			ControlException.errorDynamicObject();
		}
		
	}

	protected void checkBizParam(DynamicObject[] bizObjs){
		if (bizObjs == null || bizObjs.length == 0){
			ControlException.errorDynamicObject();
		}
		
		for(DynamicObject bizObj : bizObjs) {
			checkBizParam(bizObj);
		}
		
	}

	protected void checkBizParam(String operation){
		if (StringUtils.isEmpty(operation)){
			ControlException.errorOperation();
		}
	}

	/**
	 * Only key presence is tested, so a map holding a null id still passes. The bill number may
	 * sit under either number or billno, matching the lookup order in the list overload of
	 * writeControlLog.
	 */
	protected void checkBizParam(List<Map<String, Object>> bizObjMaps){
		if (bizObjMaps == null || bizObjMaps.isEmpty()) {
			ControlException.errorDynamicObject();
		}
		for (Map<String, Object> bizObjMap : bizObjMaps) {
			if (!bizObjMap.containsKey("id")){
				ControlException.errorBizId();
			}
			if (!bizObjMap.containsKey("number") && !bizObjMap.containsKey("billno")){
				ControlException.errorBizNumber();
			}
			if (!bizObjMap.containsKey("bostype")){
				ControlException.errorBizEntityNumber();
			}
		}
	}

	/**
	 * Returns 0 and writes nothing when controlParm is null. A null operation falls back to the
	 * parameter's own, but an empty string is kept and then makes the private overload skip the
	 * log.
	 */
	protected long writeControlLog(IControlParameter controlParm, String operation) {
		if (controlParm == null) {
			return 0;
		}
		String entityNumber = controlParm.getEntityNumber();
		String bizId = controlParm.getBizId();
		String billNumber = controlParm.getBizNumber();
		if (operation == null) {
			operation = controlParm.getOperation();
		}
		return writeControlLog(controlParm, entityNumber, bizId, billNumber, operation);
	}

	protected long writeControlLog(IControlParameter controlParm,
			List<Map<String, Object>> bizObjMaps, String operation) {
		if (bizObjMaps == null || bizObjMaps.isEmpty()) {
			ControlException.errorDynamicObject();
			return 0;
		}
		// Only the first map names the logged bill. Unlike the other overload, a null operation is
		// not filled from controlParm here, and controlParm itself may be null.
		Map<String, Object> bizObjMap = bizObjMaps.get(0);
		String entityNumber = (String) bizObjMap.get("bostype");
		String bizId = (String) bizObjMap.get("id");
		String billNumber = (String) bizObjMap.get("number");
		if (StringUtils.isEmpty(billNumber)) {
			billNumber = (String) bizObjMap.get("billno");
		}
		return writeControlLog(controlParm, entityNumber, bizId, billNumber, operation);
	}

	/**
	 * Returns the new log id, or 0 when nothing is written: a blank entity number or business id,
	 * a blank operation, or no log table.
	 */
	private long writeControlLog(IControlParameter controlParm, String entityNumber, String bizId, String billNumber, String operation) {
		long id = 0;
		if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)){
			ControlException.errorDynamicObject();
			return 0;
		}
		// 操作未定义则不写控制日志
		if (StringUtils.isEmpty(operation)) {
			return 0;
		}

		// 如果没有控制日志表就不写控制日志
		boolean hasControlLog = DB.exitsTable(BgBaseConstant.epm, "t_eb_bgcontroloperlog");
		// 如果为空根据 billId查询log表得到最新的billNumber
		if (hasControlLog && StringUtils.isEmpty(billNumber)) {
			SqlBuilder querybillnumber = new SqlBuilder();
			querybillnumber.append("select fbillnumber from t_eb_bgcontroloperlog ");
			// The fbillid <> fbillnumber filter skips rows whose number was only the business-id
			// fallback. The descending date order makes the first row the newest real number; e.g.
			// rows (id 9, number 9) and (id 9, number A01) yield A01.
			querybillnumber.append("where fentitynumber = ? and fbillid = ? and fbillid <> fbillnumber order by fcreatedate desc", entityNumber, bizId);
			try (DataSet ds = DB.queryDataSet("querybillnumber", BgBaseConstant.epm, querybillnumber)) {
				if (ds.hasNext()) {
					Row row = ds.next();
					billNumber = row.getString("fbillnumber");
				}
			}
		}
		// Also reached when the log table is missing; the value then goes unused because no row is
		// inserted.
		if (StringUtils.isEmpty(billNumber)) {
			// 不知道就用bizid
			billNumber = bizId;
		}

		if (hasControlLog) {
			id = DBServiceHelper.genGlobalLongId();
			// The insert runs in a new transaction, so the log row is committed or rolled back
			// apart from the caller's work. A failure marks it for rollback and is rethrown, and
			// the handle is closed either way.
			TXHandle childtx = TX.requiresNew("eb/AbstractBgControlCaller/writeControlLog");
			try {
				DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog (fid, fentitynumber, fbillid, fbillnumber, fcreatedate, foperation, fparams, fisshow) values (?,?,?,?,?,?,?,?)",
						id, entityNumber, bizId, billNumber, new Date(System.currentTimeMillis()), operation, '0', '1');
				// id赋值给参数，供后续控制过程使用
				if (controlParm != null) {
					controlParm.setGlobalId(id);
				}
			} catch (Exception e) {
				childtx.markRollback();
				throw e;
			} finally {
				if (childtx != null) {
					childtx.close();
				}
			}
		}
		return id;
	}
}
