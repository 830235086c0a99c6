/*
 * Closes the budget occupation of one business bill by writing offsetting ledger records. It first
 * gathers the ids of the bill and of its related bills: downstream bills from the BOTP tracker or
 * the control relation tables, vouchers from the ai tracker table, and ids from the parameter's
 * lowerid values. It then loads their control records and nets the Occupation amount per member
 * key. The key sums the bill's own records and the related records whose refBizId points to this
 * bill. For each key whose net is not negative, it creates CLSOCC records that negate what is
 * still occupied, and saves them in a new transaction.
 */
package kd.epm.eb.control.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.ControlOccRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 关闭预算
 */
public class CloseBudgetImpl extends AbstractCloseBudgetImpl {

	private static final Log log = LogFactory.getLog(CloseBudgetImpl.class);

	public CloseBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * 关闭预算
	 */
	public void closeBudget() {

		// Messages collect here and are logged once, at each of the three exits of this method.
		LogStats stats = new LogStats("budget-control-log : ");
		stats.addInfo("begin closeBudget.");
		stats.addInfo(getParameter().getEntityNumber());
		stats.addInfo(getParameter().getBizId());
		stats.addInfo(getParameter().getEntryId());

		checkParameter();

		// The set starts with this bill's own id, so its records are always queried; ids found
		// again by later lookups collapse into one.
		Set<String> bizIds = new HashSet<>();
		bizIds.add(getParameter().getBizId());

		// botp
		try {
			Map<String, HashSet<Long>> targetBills = null;
			// The BOTP tracker is asked only when the control manager is standard; otherwise
			// targetBills stays null and the control relation tables are used instead.
			if (getParameter().getControlManager().isStandard()) {
				targetBills = BFTrackerServiceHelper.findTargetBills(getParameter().getEntityNumber(),
						new Long[] { Long.valueOf(getParameter().getBizId()) });
			}

			if (targetBills == null || targetBills.isEmpty()) {
				// 没有下游单据时，从控制关系表中查询
				Set<String> tables = BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId());
				if (!tables.isEmpty()) {
					for (String table : tables) {
						bizIds.addAll(BgControlUtils.getBizIds(table, getParameter().getBizId()));
					}
				}
			} else {
				log.info("botp-bills:" + JSONObject.toJSONString(targetBills));
				for (HashSet<Long> _bills : targetBills.values()) {
					_bills.forEach(_billId -> bizIds.add(String.valueOf(_billId)));
				}
			}

		} catch (Exception ex) {
			log.error("close budget findDirtTargetBills error.", ex);
			ControlException.errorQueryTarget();
		}

		// 根据科目流水查询关联的凭证记录
		if (!("gl_voucher".equals(getParameter().getEntityNumber()))) {
			String sql = "select fvoucherid from t_ai_daptracker where fsourcebillid = ?";
			try {
				DataSet ds = DB.queryDataSet("query-GL-REF", DBRoute.of("ai"), sql,
						new Object[] { IDUtils.toLong(getParameter().getBizId()) });
				try {
					if (ds != null) {
						for (Row row : ds) {
							bizIds.add(row.getString("fvoucherid"));

						}
					}
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
			} catch (Throwable ex) {
				log.warn("query-gl-dap-error", ex);
			}
		}

		// 本参获取业务单据
		List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
		if (objMaps != null) {
			for (Map<String, Object> entry : objMaps) {
				String _lowerId = (String) entry.get("lowerid");
				if (StringUtils.isNotEmpty(_lowerId)) {
					// A lowerid may hold a comma-separated list, e.g. "11, 12" adds "11" and "12"
					// after trimming. A string with a comma only at index 0 takes the else branch
					// and is added whole.
					if (_lowerId.indexOf(",") > 0) {
						String[] tmpStr = _lowerId.split(",");
						if (tmpStr != null) {
							for (String tmpLowerId : tmpStr) {
								if (StringUtils.isNotEmpty(tmpLowerId)) {
									bizIds.add(tmpLowerId.trim());
								}
							}
						}
					} else {
						bizIds.add(_lowerId);
					}
				}
			}
		}
		// 查询单据相关控制记录(包含负数)，占用，预算，执行，释放，冻结，解冻，执行释放负数
		List<BgControlRecord> records = BgControlRecordUtils.query(bizIds);
		// With no records there is nothing to offset, so the method returns before any transaction
		// is opened.
		if (records == null || records.isEmpty()) {
			stats.add("end closeBudget.");
			log.info(stats.toString());
			return;
		}
		Map<String, Collection<BgControlRecord>> bgRecordMap = new HashMap<String, Collection<BgControlRecord>>();
		// 按单据分类
		Collection<BgControlRecord> bgRecords, reBgRecords = new ArrayList<BgControlRecord>();
		boolean hasOccPeriod = false;
		// Groups all records by bill id for the later passes. It also sets hasOccPeriod when any
		// record carries a non-zero occupation period id.
		for (BgControlRecord record : records) {
			// 按单据号分类后续用到
			bgRecords = bgRecordMap.computeIfAbsent(record.getBizId(), f -> new ArrayList<BgControlRecord>());
			bgRecords.add(record);
			if (record != null && record.getOccPeriodId() != null && record.getOccPeriodId().longValue() != 0L) {
				// 有数据时间维成员
				hasOccPeriod = true;
			}
		}
		// 没有引用本单的记录时，按时间维占用处理
		if (records.stream().noneMatch(k -> getParameter().getBizId().equals(k.getRefBizId()))) {
			hasOccPeriod = true;
		}
		// 通过单据获取返回中的本单据记录
		bgRecords = bgRecordMap.get(getParameter().getBizId());
		if (bgRecords == null || bgRecords.isEmpty()) {
			stats.add("end closeBudget.");
			log.info(stats.toString());
			return;
		}
		// 保存数据金额
		Map<String, Map<String, BigDecimal>> bgRecordValueMap = new HashMap<String, Map<String, BigDecimal>>(),
				tarRecordValueMap = new HashMap<String, Map<String, BigDecimal>>();

		Map<String, BigDecimal> dataKeyMap = null;
		Map<String, List<BgControlRecord>> recordMap = new HashMap<String, List<BgControlRecord>>(bgRecords.size());
		String ctNumber = null;
		BigDecimal sumValue = null;
		// 需要更新版本
		Map<Long, BizModel> bizModelMap = Maps.newHashMapWithExpectedSize(bgRecords.size());
		// 获取相应主键的key
		String memberKey = null;
		// Sums this bill's own amounts per member key and change type, e.g. Occupation records of
		// 100 and -30 with one key give Occupation 70. Records that reference another bill are
		// skipped. The biz model of every own record, skipped or not, is kept for the OLAP save.
		for (BgControlRecord record : bgRecords) {
			if (!bizModelMap.containsKey(record.getBizModel().getId())) {
				bizModelMap.put(record.getBizModel().getId(), record.getBizModel());
			}
			// 备查账的跳过
			if (StringUtils.isNotEmpty(record.getRefBizId())
					&& !(getParameter().getBizId().equals(record.getRefBizId()))) {
				continue;
			}
			// 获取相应主键的key
			memberKey = getMemberKey(hasOccPeriod, record);
			dataKeyMap = bgRecordValueMap.computeIfAbsent(memberKey, f -> Maps.newLinkedHashMap());
			// 获取分录的集合
			List<BgControlRecord> bgControlRecords = recordMap.computeIfAbsent(memberKey,
					f -> Lists.newArrayList());
			bgControlRecords.add(record);

			ctNumber = record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
			sumValue = dataKeyMap.computeIfAbsent(ctNumber, f -> BigDecimal.ZERO);
			sumValue = sumValue.add(record.getAmount());
			dataKeyMap.put(ctNumber, sumValue);
		}
		Map.Entry<String, Collection<BgControlRecord>> entry = null;
		// 下游单据金额--过滤掉本单数据
		for (Iterator<Map.Entry<String, Collection<BgControlRecord>>> iter = bgRecordMap.entrySet().iterator(); iter
				.hasNext();) {
			entry = iter.next();
			if (getParameter().getBizId().equals(entry.getKey())) {
				continue;
			}
			bgRecords = entry.getValue();
			for (BgControlRecord record : bgRecords) {
				if (StringUtils.isNotEmpty(record.getRefBizId())
						&& getParameter().getBizId().equals(record.getRefBizId())) {
					// 获取相应主键的key
					memberKey = getMemberKey(hasOccPeriod, record);
					dataKeyMap = tarRecordValueMap.computeIfAbsent(memberKey, f -> Maps.newLinkedHashMap());

					ctNumber = record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
					sumValue = dataKeyMap.computeIfAbsent(ctNumber, f -> BigDecimal.ZERO);
					sumValue = sumValue.add(record.getAmount());
					dataKeyMap.put(ctNumber, sumValue);
				}
			}
		}
		Date createTime = new Date();

		BigDecimal occValue = null, exeValue = null, _occValue = null, _exeValue = null;
		Map<String, BigDecimal> _changeTypeMap = null;
		Map<String, Map<String, Map<String, ControlOccValue>>> periodMap = new HashMap<String, Map<String, Map<String, ControlOccValue>>>(
				10);
		// 新增的备查账记录
		List<BgControlRecord> addnewRecords = new ArrayList<BgControlRecord>(10);
		List<ControlOccRecord> occRecords = new ArrayList<ControlOccRecord>(10);
		for (Map.Entry<String, Map<String, BigDecimal>> vEntry : bgRecordValueMap.entrySet()) {

			_changeTypeMap = vEntry.getValue();

			// 换算后的占用
			_occValue = _changeTypeMap.get("Occupation");
			// The net still occupied for a key is the bill's own Occupation plus the related
			// Occupation. For example, own 100 and downstream -60 leave 40 to release. A negative
			// net skips the key, while a zero net is still processed.
			occValue = _occValue != null ? _occValue : BigDecimal.ZERO;

			_changeTypeMap = tarRecordValueMap.get(vEntry.getKey());
			if (_changeTypeMap != null) {
				_occValue = _changeTypeMap.get("Occupation");
				if (_occValue != null) {
					occValue = occValue.add(_occValue);
				}
			}

			if (occValue.compareTo(BigDecimal.ZERO) >= 0) {
				addnewRecords.clear();
				List<BgControlRecord> bgControlRecords = recordMap.get(vEntry.getKey());
				// 指定分录id
				if (getParameter().getEntryId() != null) {
					List<BgControlRecord> collect = bgControlRecords.stream()
							.filter(rd -> getParameter().getEntryId().equals(String.valueOf(rd.getEntryId())))
							.collect(Collectors.toList());
					if (collect == null || collect.size() < 1) {
						continue;
					}
					BgControlRecord record = collect.get(0);
					if (occValue.compareTo(record.getAmount()) <= 0) {
						record.setAmount(occValue.negate());
					} else {
						record.setAmount(record.getAmount().negate());
					}
					addnewRecords.add(record);
				} else {
					// 重新核算原时间维占用
					periodMap.clear();
					// 多条分录不指定分录id，按时间维分
					periodMap = BgControlUtils.getRecordPeriod(bgControlRecords, null, false, bizIds,
							getParameter().getBizId(), periodMap);
					if (periodMap.get(getParameter().getBizId()) != null) {
						for (Map<String, ControlOccValue> pMap : periodMap.get(getParameter().getBizId()).values()) {
							// 只有一层
							for (ControlOccValue controlOcc : pMap.values()) {
								occRecords.clear();
								// 重新验证占用维度
								controlOcc.occupation(occRecords, occValue, null);
								// 取出占用的时间维
								for (ControlOccRecord r : occRecords) {
									if (BigDecimal.ZERO.compareTo(occValue) >= 0) {
										break;
									}
									if (BigDecimal.ZERO.compareTo(r.getCanOccValue()) < 0) {
										// 占用值不大于可占用值
										_occValue = occValue.compareTo(r.getCanOccValue()) > 0 ? r.getCanOccValue()
												: occValue;
										// 减去已经核算的占用
										occValue = occValue.subtract(_occValue);
										// The occupation record's getAmount holds the source
										// control record here. That record is reused and its
										// amount is overwritten with the negated share.
										BgControlRecord record = (BgControlRecord) r.getAmount();
										record.setAmount(_occValue.negate());
										addnewRecords.add(record);
									}
								}
							}
						}
					} else {
						// When no period data exists for this bill, the whole net goes onto the
						// first record of the key.
						BgControlRecord record = bgControlRecords.get(0);
						record.setAmount(occValue.negate());
						addnewRecords.add(record);
					}
				}
				// 生成控制数据
				for (int i = 0; i < addnewRecords.size(); i++) {
					BgControlRecord record = addnewRecords.get(i);
					BgControlRecord newRecord = BgControlRecord.createFromControlParam(record, createTime,
							getParameter().getOperation());
					if (getParameter().getEntryId() != null) {
						newRecord.setEntryId(IDUtils.toLong(getParameter().getEntryId()));
					}
					// 备查账：关闭关联单据的占用
					newRecord.setOccType(BgControlRecord.OccupationType.CLSOCC.getNumber());
					newRecord.setStatus("2");
					newRecord.setRequestId(RequestContext.get().getTraceId());
					reBgRecords.add(newRecord);

				}
			}
		}
		// A new transaction is opened, apart from any caller transaction, and the OLAP values are
		// written before the records. On failure the transaction is marked for rollback and
		// backOlap reverses the OLAP write with the same models and records. The error is then
		// rethrown.
		TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/closeBudget");
		try {
			// 保存备查账记录
			try {
				BgControlRecordUtils.batchSaveOlap(bizModelMap.values(), reBgRecords);
				BgControlRecordUtils.save(reBgRecords);
			} catch (Exception ex) {
				log.error("budget-control-log : closeBudget - save bgRecord error :", ex);
				tx.markRollback();
				BgControlRecordUtils.backOlap(bizModelMap.values(), reBgRecords);
				throw ex;
			}
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
		stats.add("end closeBudget.");
		log.info(stats.toString());
	}

	/**
	 * Builds the grouping key from the record's members without its change type, so all change
	 * types of one member set share a key. When hasOccPeriod is true, it appends "!" and a period.
	 * This is the occupation period when one is set, else the Period member for by-model biz
	 * models, else the BudgetPeriod member. For example, key K with period P becomes "K!P".
	 */
	private String getMemberKey(boolean hasOccPeriod, BgControlRecord record) {
		String memberKey;
		memberKey = record.getMemberKeyByIgnChangeType();
		if (hasOccPeriod) {
			if (record.getOccPeriod() != null) {
				memberKey += "!" + record.getOccPeriodNumber();
			} else {
				// 按模型区分使用期间或预算期间
				if (record.getBizModel().isEBByModel()) {
					memberKey += "!" + record.getMemberNumber(SysDimensionEnum.Period.getNumber());
				} else {
					memberKey += "!" + record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
				}
			}
		}
		return memberKey;
	}
}
