/*
 * Releases the budget preoccupation that one business document made. beforeLock reads the
 * document's control records and reverses their amounts. It then builds a CalcBalance over the
 * affected budget cells. lockDo rechecks balances, then in one transaction saves the reversed
 * records and deletes the originals. lockDo only acts on the three-element array that beforeLock
 * returns, so the two run in that order, and stats must be set before beforeLock, which calls it
 * without a null check. getLockKeys works from the same bizModelMap to find the lock keys and
 * organisation ids involved, and it records each lock mapping's timestamp.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 退回计算
 * 
 * @see ControlLock
 */
public class ReturnCalc extends ControlLock {

	private final static Log log = LogFactory.getLog(ReturnCalc.class);

	/**
	 * Each call builds a new instance, so instances from here never share bizModelMap or
	 * lockTimestamps.
	 */
	public static ReturnCalc getInterface() {
		return new ReturnCalc();
	}

	/**
	 * key 模型ID，value 业务模型ID集合
	 */
	private Map<Long, Set<Long>> bizModelMap = new HashMap<>(10);

	/**
	 * Returns the live map, not a copy. Callers fill it, getLockKeys and lockDo both read it, and
	 * lockDo does nothing while it is empty.
	 */
	public Map<Long, Set<Long>> getBizModelMap() {
		return this.bizModelMap;
	}

	private LogStats stats = null;

	public void setStats(LogStats stats) {
		this.stats = stats;
	}

	@Override
	public LogStats getStats() {
		return this.stats;
	}

	/**
	 * Filled only by getLockKeys, and only for keys whose model locks organisation units.
	 */
	private Map<Long, Long> lockTimestamps = new HashMap<>(10);

	/**
	 * key 锁主键（模型ID或业务模型ID）
	 * value 锁映射的时间戳
	 */
	public Map<Long, Long> getLockTimestamps() {
		return this.lockTimestamps;
	}

	/**
	 * A model whose set is null or empty gets one key: the model id, using table
	 * t_eb_bgcontrolrecord and business model id 0. Otherwise each business model id is its own
	 * key with its own record table. For example, {1 -> {}, 2 -> {7, 8}} yields keys 1, 7 and 8. A
	 * key's value is null when its model does not lock organisation units.
	 */
	public Map<Long, Set<Long>> getLockKeys() {
		Map<Long, Set<Long>> lockKeys = new HashMap<>(10);
		Set<Long> orgIds = new HashSet<>(10);
		boolean isLockOrgUnit = false;
		Set<Long> bussModelIds = new HashSet<>(10);
		boolean isEb = false;
		String crTable = null;
		Long lockMainKey = null;
		for (Map.Entry<Long, Set<Long>> entry : getBizModelMap().entrySet()) {
			Long bizModelId = entry.getKey();
			isLockOrgUnit = ControlParamsSettingUtil.isLockOrgUnit(bizModelId);
			// Both sets are reused across iterations, so they are cleared to keep ids from the
			// previous model or business model out of the next lock set.
			bussModelIds.clear();
			// getValue为空表示预算模型，预算模型和业务模型分别锁
			isEb = entry.getValue() == null || entry.getValue().isEmpty();
			if (isEb) {
				bussModelIds.add(0L);
			} else {
				bussModelIds.addAll(entry.getValue());
			}
			for (Long bussModelId : bussModelIds) {
				orgIds.clear();
				if (isEb) {
					crTable = "t_eb_bgcontrolrecord";
					lockMainKey = bizModelId;
				} else {
					crTable = BizModel.getBgControlRecordTable(bussModelId);
					lockMainKey = bussModelId;
				}
				if (isLockOrgUnit) {
					queryOrgIds(crTable, orgIds);
					BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId,
							getStats());
					this.lockTimestamps.put(lockMainKey, mapping.getTime().getTime());
					// orgIds holds the raw ids from the record table, and the mapping turns them
					// into the ids that are actually locked.
					lockKeys.put(lockMainKey, mapping.getLockOrgIds(orgIds));
				} else {
					lockKeys.put(lockMainKey, null);
				}
			}
		}
		return lockKeys;
	}

	/**
	 * Gathers organisation ids from rows this document wrote (same entity number and biz id) or
	 * rows that point to it through frefbizid. When the member json holds the row's org id as a
	 * key, the mapped value is added too: org 100 with json {"100":"200"} adds 100 and 200.
	 * Conversion failures are ignored, so one bad value does not abort the lock set.
	 */
	private void queryOrgIds(String crTable, Set<Long> orgIds) {
		// 查询此业务单据做出的预占记录
		SqlBuilder sql = new SqlBuilder();
		// 检查控制记录表
		BgControlRecordUtils.checkExistOccTypeByRecord(crTable);
		sql.append("select forgunitid,fbgmemberjson from " + crTable
				+ " where (fentitynumber = ? and fbizid = ?) or frefbizid = ?",
				new Object[] { getParameter().getEntityNumber(), getParameter().getBizId(),
						getParameter().getBizId() });
		try (DataSet ds = DB.queryDataSet("querycrtableorgid", BgBaseConstant.epm, sql);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				orgIds.add(row.getLong("forgunitid"));
				String bgmemberjson = row.getString("fbgmemberjson");
				if (StringUtils.isNotEmpty(bgmemberjson)) {
					// 成员关联的自定义组织维度
					JSONObject bgMemberJson = JSONObject.parseObject(bgmemberjson);
					if (bgmemberjson != null && bgmemberjson.contains(String.valueOf(row.getLong("forgunitid")))) {
						try {
							orgIds.add(IDUtils.toLong(bgMemberJson.get(String.valueOf(row.getLong("forgunitid")))));
						} catch (Throwable e) {
							// do nothing
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null when the document has no records, and lockDo then stops at its instanceof check
	 * without touching any data.
	 */
	public Object beforeLock() {
		// 模型缓存
		Map<Long, BizModel> models = new HashMap<>();
		String bizId = getParameter().getBizId();
		stats.add("begin-query-record");
		// 根据业务单据id查询此业务单据做出的预占记录
		List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), getBizModelMap(), models);
		if (records == null || records.isEmpty()) {
			stats.addInfo("records size = 0");
			return null;
		}
		stats.add("end records size =" + records.size());
		// Upstream records are added to the copy and empty-json records are removed from it, while
		// records, the list lockDo saves, keeps only this document's rows.
		List<BgControlRecord> allRecords = new ArrayList<>(records);
		// 上游业务id
		Set<String> upstreamIds = new HashSet<>(10);
		// 将查询出来的记录金额反转
		for (BgControlRecord record : records) {
			// The objects are shared with allRecords, so the negation carries through to the saved
			// rows: an amount of 500 is stored as -500.
			record.setAmount(record.getAmount().negate());
			// A reference to the document's own biz id is not treated as upstream.
			if (StringUtils.isNotEmpty(record.getRefBizId()) && !bizId.equals(record.getRefBizId())) {
				upstreamIds.add(record.getRefBizId());
			}
		}
		if (!upstreamIds.isEmpty()) {
			// 如果上游id不为空，则查询出其上游业务记录
			List<BgControlRecord> upstreamRecords = BgControlRecordUtils.query(upstreamIds, models, false);
			if (upstreamRecords != null && !upstreamRecords.isEmpty()) {
				for (BgControlRecord record : upstreamRecords) {
					// 上游生成的预占不能退
					record.setAmount(BigDecimal.ZERO);
					allRecords.add(record);
				}
			}
		}
		Iterator<BgControlRecord> it = allRecords.iterator();
		while (it.hasNext()) {
			// getBgMemberJson returns "" when the key is absent, so records that never had member
			// json are dropped here.
			if (StringUtils.isEmpty(it.next().getBgMemberJson())) {
				it.remove();
			}
		}
		// 填充控制参数
		List<IControlParam> controlParams = BgControlRecord.createControlParam(getParameter(), allRecords);
		stats.add("end-createControlParam");
		BgControlData controlData = new BgControlData(true, null, null, stats);
		controlData.setBizModels(models);
		// A failure while filling members is only logged, and rule lookup and balance building
		// still run.
		try {
			Map<Long, List<IControlParam>> paramMap = BgControlUtils.buildParamMap(controlParams);
			for (List<IControlParam> controlParamList : paramMap.values()) {
				BgControlParamUtils.get().setParameter(getParameter()).fillMembers(controlData, controlParamList);
			}
		} catch (Throwable ex) {
			// 捕获异常并打印log
			log.info("fillMembers-error:", ex);
			stats.addInfo("records size =" + records.size());
		}
		stats.add("end-fillMembers");
		// 查询控制规则
		BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
		stats.add("end-queryControlRule");
		// Keeps only params that have an amount, a nonzero amend and a setting whose isBeyond is
		// true. Every kept param is marked as occupation before CalcBalance sees it.
		Iterator<IControlParam> paramIterator = controlParams.iterator();
		while (paramIterator.hasNext()) {
			IControlParam controlParam = paramIterator.next();
			((BudgetBalance) controlParam).setStats(getStats());
			controlParam.setControlType(ControlTypeEnum.OCCUPATION);
			if (controlParam.getAmount() == null || BigDecimal.ZERO.compareTo(controlParam.getAmend()) == 0
					|| controlParam.getSetting() == null || !controlParam.getSetting().isBeyond()) {
				paramIterator.remove();
			}
		}
		CalcBalance calcbalance = new CalcBalance(getParameter(), controlData, null);
		calcbalance.getControlParams().addAll(controlParams);
		calcbalance.builderMembersForReturn(models, controlParams);
		// lockDo casts these items by position: 0 is the CalcBalance, 1 is the records and 2 is
		// the models.
		return new Object[] { calcbalance, records, models };
	}

	public void handler() {
		Object obj = beforeLock();
		lockDo(obj);
	}

	public void lockDo(Object lockObject) {
		// An empty bizModelMap or a null result from beforeLock leaves everything untouched.
		if (getBizModelMap() == null || getBizModelMap().isEmpty() || !(lockObject instanceof Object[])) {
			return;
		}

		Object[] result = (Object[]) lockObject;
		if (result.length != 3) {
			stats.addInfo("lockObject error");
			return;
		}

		CalcBalance calcBalance = (CalcBalance) result[0];
		// check stays true on the PASS branch, so records are still saved and deleted when no
		// balance calculation is needed.
		boolean check = true;
		Map<Long, BizModel> models = (Map<Long, BizModel>) result[2];
		List<BgControlRecord> records = (List<BgControlRecord>) result[1];
		if (calcBalance.getControlParams() == null
				|| calcBalance.getControlParams().isEmpty()
				|| !getParameter().getControlManager().isCalcBalance()) {
			// 计算余额总开关
			getParameter().getResult().setResult(ControlResultEnum.PASS);
		} else {
			calcBalance.lockDo();
			// 校验余额
			BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats())
					.setParameter(getParameter())
					.setControlParams(calcBalance.getControlParams());
			balanceCheck.setNeedOccupation(false);
			check = balanceCheck.calc();
		}
		if (check) {
			// Saving and deleting share one transaction. Any throwable marks it for rollback and
			// is rethrown, so neither step persists alone.
			try (TXHandle tx = TX.required()) {
				try {
					Set<String> crTables = new HashSet<>(10);
					// Same table choice as getLockKeys: an empty set maps to t_eb_bgcontrolrecord,
					// otherwise each business model's table is used, and the set drops duplicate
					// tables.
					for (Map.Entry<Long, Set<Long>> entry : this.bizModelMap.entrySet()) {
						if (entry.getValue() != null && !entry.getValue().isEmpty()) {
							for (Long bussModelId : entry.getValue()) {
								crTables.add(BizModel.getBgControlRecordTable(bussModelId));
							}
						} else {
							crTables.add("t_eb_bgcontrolrecord");
						}
					}
					// 批量保存记录
					BgControlRecordUtils.batchSaveOlap(models.values(), records);
					// 删除预占记录
					BgControlRecordUtils.delete(getParameter().getEntityNumber(), getParameter().getBizId(),
							crTables);
				} catch (Throwable e) {
					tx.markRollback();
					throw e;
				}
			}
		} else {
			stats.addInfo("check false.");
		}
	}

}
