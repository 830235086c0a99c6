/*
 * Handles reject bills and their logs: it derives reject bill numbers from an approval bill
 * number, reads reject bills (eb_bgapplybill) and reject logs (eb_billrejectlog) into entity
 * objects, and deletes both for given approval numbers. Entry rows are Object arrays: a leading
 * block of slots, sized by ApplyBillConstant.fixEntityTableKey, is followed by one slot per
 * column. setRowDataToMap turns each column slot into a one-key map, and the lookup, copy and
 * dimension-key helpers expect rows in that form. buildOldRowData and getOldRowData use this form
 * to rebuild original numeric values from adjusted rows, and the dimension-key methods match rows
 * against logged rows to report reject or handled status. getRejectUserList gathers possible
 * reject recipients from approval records, central approval schemes and the reject config, merges
 * them per user and node, and filters them by dimension read permission.
 */
package kd.epm.eb.business.rejectbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.CentralSchemeDto;
import kd.epm.eb.business.rejectbill.entity.RejectBill;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.business.rejectbill.entity.RejectMember;
import kd.epm.eb.business.rejectbill.entity.RejectUser;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 拒绝值处理服务
 *
 */
public  class RejectBillService {

	/**
	 * Holder-class idiom: the JVM initialises this nested class, and so the single instance, only
	 * on the first getInstance call. Class initialisation is serialised by the language, so
	 * concurrent first calls still share one object.
	 */
	private static class InnerClass {
		private static RejectBillService instance = new RejectBillService();
	}

	/**
	 * Every caller gets the same instance, and the private constructor leaves this as the only way
	 * to obtain one. The class has no instance fields, so the shared object carries no state
	 * between calls.
	 */
	public static RejectBillService getInstance() {
		return RejectBillService.InnerClass.instance;
	}

	private RejectBillService(){
	}

	/**
	 * Shared logger used by buildOldRowData, changeValueToBigDecimal and addLog. addLog writes
	 * through it only for keys that are enabled in the log-sign configuration.
	 */
	private final static Log log = LogFactory.getLog(RejectBillService.class);

    /**
     * 根据审批单号获取拒绝单号
     * @param spNumber
     * @return
     */
    public String getBhNumber(String spNumber){
        // Every "SP" in the approval number becomes "BH" and an underscore is appended, so
        // "SP0001" gives the prefix "BH0001_". The like filter with a trailing % then finds every
        // reject bill already issued under that prefix.
        String bhNumber = StringUtils.replace(spNumber, "SP", "BH")+"_";
        QFilter qf=new QFilter("billnumber", "like", bhNumber+"%");
        DynamicObjectCollection list = QueryServiceHelper.query("eb_bgapplybill", "billnumber", qf.toArray());
        // No reject bill exists yet for this approval bill, so the suffix starts at "01", giving
        // for example "BH0001_01".
        if(list.isEmpty()){
            bhNumber = bhNumber + "01";
        }else{
            // The text after the last underscore of each existing number is parsed as an integer
            // and the largest is kept. A suffix that is not a plain integer makes parseInt throw,
            // which aborts the whole call.
            Integer max = list.stream().map(e -> {
                String number = e.getString("billnumber");
                String last = StringUtils.substringAfterLast(number, "_");
                return Integer.parseInt(last);
            }).max(Integer::compareTo).get();
            // Padding to two digits applies only below 10: a maximum of 3 gives "04", a maximum of
            // 9 gives "10", and a maximum of 99 gives "100" with no further padding.
            if(max<9){
                bhNumber = bhNumber + "0" + (++max);
            }else{
                ++max;
                bhNumber = bhNumber + max;
            }
        }
        return bhNumber;
    }

	/**
	 * 根据当前拒绝单,获取下一拒绝单单号
	 * @param bhNumber
	 * @return
	 */
	public String getNextBhNumber(String bhNumber){
		// Unlike getBhNumber, this method does not query the database. It only increments the
		// suffix after the last underscore of the given number, so two callers starting from the
		// same number get the same result.
		String last = StringUtils.substringAfterLast(bhNumber, "_");
		int curNumber = Integer.parseInt(last);
		int next = curNumber +1;
		String nextStr = next+"";
		// Uses the same two-digit padding as getBhNumber: "BH0001_09" yields "BH0001_10", and
		// "BH0001_01" yields "BH0001_02".
		if(next < 10){
			 nextStr = "0" +next;
		}
		String pre = StringUtils.substringBeforeLast(bhNumber, "_");
		return pre+"_" +nextStr;
	}

    /**
     * 取录入范围即科目范围
     *
     * @param modelId
     * @return
     */
    public List<RejectUser> listRejectUser(Long modelId) {
        // Member expansion goes through the model cache, so every config row of the model is
        // resolved against the same cached dimension data.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QFilter qf = new QFilter("model", "=", modelId);
        // Each config row pairs one reject user with a JSON list of dimension members and their
        // ranges. The result holds one RejectUser per row, so a user configured in several rows
        // appears several times.
        DynamicObjectCollection list = QueryServiceHelper.query("eb_billrejectconfig", "memberjson,rejectuser.id", qf.toArray());
        List<RejectUser> rejectUsers = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            String memberjson = dy.getString("memberjson");
            long rejectUserId = dy.getLong("rejectuser.id");
            // Only members of the Entity and Account dimensions are used below; entries for any
            // other dimension in the JSON are ignored.
            List<RejectMember> rejectMembers = JSON.parseArray(memberjson, RejectMember.class);
            Set<String> entitySet = new HashSet<>(16);
            List<RejectMember> entityList = rejectMembers.stream().filter(e -> SysDimensionEnum.Entity.getNumber().equals(e.getDimNumber())).collect(Collectors.toList());
            for (RejectMember rm : entityList) {
                // Each configured member is expanded by its stored range into a list of members,
                // and only their numbers are kept. Entity and account scopes are therefore
                // compared later by member number, not by id.
                List<Member> members = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), rm.getMemberNumber(), rm.getMemberRange());
                entitySet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            Set<String> accountSet = new HashSet<>(16);
            List<RejectMember> accountList = rejectMembers.stream().filter(e -> SysDimensionEnum.Account.getNumber().equals(e.getDimNumber())).collect(Collectors.toList());
            for (RejectMember rm : accountList) {
                List<Member> members = modelCache.getMember(SysDimensionEnum.Account.getNumber(), rm.getMemberNumber(), rm.getMemberRange());
                accountSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            RejectUser ru = new RejectUser(rejectUserId, entitySet, accountSet);
            rejectUsers.add(ru);
        }


        return rejectUsers;
    }

	/**
	 * Looks the bill up by its exact number through the cache. The loaded object is used without a
	 * null check, so a bill with this number must exist. Only the id, creator, modifier and the
	 * two dates are filled; bill type and number stay unset, unlike in the filter-based overload.
	 */
	public RejectBill getRejectBill(String bhNumber,Long modelId){
		RejectBill rejectBill = new RejectBill();
		QFilter filter = new QFilter("billnumber", "=", bhNumber);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_bgapplybill", filter.toArray());
		rejectBill.setId(dynamicObject.getLong("id"));
		Date createdate = dynamicObject.getDate("createdate");
		Date modifydate = dynamicObject.getDate("modifydate");
		Long creater = dynamicObject.getLong("creater.id");
		Long modifier = dynamicObject.getLong("modifier.id");
		rejectBill.setCreateDate(createdate);
		rejectBill.setCreator(creater);
		rejectBill.setModifier(modifier);
		rejectBill.setModifyDate(modifydate);
		return rejectBill;
	}

	public List<RejectBill> getRejectBill(QFilter qFilter){
		List<RejectBill> rejectBillList = new ArrayList<>(16);
		// A null filter yields an empty list instead of loading bills without any restriction.
		if(qFilter == null){
			return rejectBillList;
		}
		// The map key is the bill's primary key, converted to a long for the id. The iteration
		// order of the returned map decides the order of the list.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", qFilter.toArray());
		for(Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()){
			RejectBill rejectBill = new RejectBill();
			Object key = entry.getKey();
			DynamicObject value = entry.getValue();
			rejectBill.setId(IDUtils.toLong(key));
			Date createdate = value.getDate("createdate");
			Date modifydate = value.getDate("modifydate");
			Long creater = value.getLong("creater.id");
			Long modifier = value.getLong("modifier.id");
			String billtype = value.getString("billtype");
			String billnumber = value.getString("billnumber");
			// The stored bill type text is resolved to the ApplyBillType enum through its number.
			ApplyBillType billTypeByNumber = ApplyBillType.getBillTypeByNumber(billtype);
			rejectBill.setBillType(billTypeByNumber);
			rejectBill.setCreateDate(createdate);
			rejectBill.setCreator(creater);
			rejectBill.setModifier(modifier);
			rejectBill.setModifyDate(modifydate);
			rejectBill.setNumber(billnumber);
			rejectBillList.add(rejectBill);
		}
		return rejectBillList;
	}

	/**
	 * Returns every log written for the approval bill, across all templates.
	 */
	public List<RejectLog> listRejectLogBySpnumber(String spNumber){
		QFilter qf = new QFilter("spbillnumber", "=", spNumber);
		List<RejectLog> rejectLogs = getRejectLogs(qf);
		return rejectLogs;
	}

	/**
	 * Works like the single-argument overload but keeps only logs of one template id.
	 */
	public List<RejectLog> listRejectLogBySpnumber(String spNumber, Long templateId) {
		QFilter qf = new QFilter("spbillnumber", "=", spNumber);
		qf.and("templateid", "=", templateId);
		List<RejectLog> rejectLogs = getRejectLogs(qf);
		return rejectLogs;
	}

	/**
	 * Several logs may point at the same reject bill, and the set keeps each reject bill number
	 * once.
	 */
	public Set<String> getBhNumbersBySpNumber(String spNumber){
		Set<String> result = new HashSet<>(16);
		QFilter qf = new QFilter("spbillnumber", "=", spNumber);
		List<RejectLog> rejectLogs = getRejectLogs(qf);
		for(RejectLog rejectLog : rejectLogs){
			String bhbillNumber = rejectLog.getBhbillNumber();
			result.add(bhbillNumber);
		}
		return result;
	}

	/**
	 * Groups reject bill numbers by approval number in one query. An approval number with no log
	 * gets no entry in the map, so callers must handle a missing key rather than an empty set.
	 */
	public Map<String,Set<String>> getBhNumbersBySpNumbers(Set<String> spNumbers){
		Map<String,Set<String>> result = new HashMap<>(16);
		QFilter qf = new QFilter("spbillnumber", "in", spNumbers);
		List<RejectLog> rejectLogs = getRejectLogs(qf);
		for(RejectLog rejectLog : rejectLogs){
			String bhbillNumber = rejectLog.getBhbillNumber();
			String spbillNumber = rejectLog.getSpbillNumber();
			Set<String> numbers = result.computeIfAbsent(spbillNumber, t -> new HashSet<>(16));
			numbers.add(bhbillNumber);
		}
		return result;
	}

	/**
	 * A flat query of header fields only: rejectuser and creater are read as raw ids, and no entry
	 * rows are loaded. getRejectLogsByFilter is the variant that also returns the per-row detail
	 * entries.
	 */
	private static List<RejectLog> getRejectLogs(QFilter qf) {
		String fields = "id,spbillnumber,bhbillnumber,templateid,datajson,"
				+ "afterdatajson,summarydatajson,rejectstatus,rejecttxt,rejectuser,"
				+ "modifyrowdatajson,aftermodifyrowdatajson,creater,createdate";
		DynamicObjectCollection list = QueryServiceHelper.query("eb_billrejectlog", fields, qf.toArray());
		List<RejectLog> logs = new ArrayList<>(list.size());
		for (DynamicObject dy : list) {
			RejectLog log = Builder.of(RejectLog::new)
					.with(RejectLog::setId, dy.getLong("id"))
					.with(RejectLog::setSpbillNumber, dy.getString("spbillnumber"))
					.with(RejectLog::setBhbillNumber, dy.getString("bhbillnumber"))
					.with(RejectLog::setTemplateId, dy.getLong("templateid"))
					.with(RejectLog::setDataJson, dy.getString("datajson"))
					.with(RejectLog::setAfterDataJson, dy.getString("afterdatajson"))
					.with(RejectLog::setSummaryDataJson, dy.getString("summarydatajson"))
					.with(RejectLog::setRejectStatus, dy.getString("rejectstatus"))
					.with(RejectLog::setRejectTxt, dy.getString("rejecttxt"))
					.with(RejectLog::setRejectuser, dy.getLong("rejectuser"))
					.with(RejectLog::setModifyrowdatajson, dy.getString("modifyrowdatajson"))
					.with(RejectLog::setAftermodifyrowdatajson, dy.getString("aftermodifyrowdatajson"))
					.with(RejectLog::setCreator, dy.getLong("creater"))
					.with(RejectLog::setCreatedate, dy.getDate("createdate")).build();
			logs.add(log);
		}
		return logs;
	}

	/**
	 * Combines the numeric values of two rows slot by slot. For each map slot of oldRowData it
	 * takes the first numeric column key that has a value, finds the first slot of newRowData with
	 * that key, and stores new plus old (isAdd) or new minus old as text with two decimals.
	 * Example: new {amount: 150} and old {amount: 100} with isAdd false give {amount: "50.00"}.
	 * The result has the length of newRowData, so oldRowData must not be longer.
	 */
	public Object[] buildOldRowData(Object[] newRowData,Object[] oldRowData,List<BaseColumn> baseColumns,boolean isAdd){
	    // Only measure, calculated, fixed-value and number columns take part in the arithmetic.
	    // All other slots are copied as they are.
	    List<String> bigDecimalKeys = baseColumns.stream().filter(t ->
            t instanceof MeasureColumn || t instanceof CalculateColumn || t instanceof FixedValueColumn
                    || t instanceof NumberColumn
        ).map(BaseColumn::getKey).collect(Collectors.toList());
        // Both rows are first brought into the one-key-per-slot map form, so values can be matched
        // by column key regardless of position.
        newRowData = setRowDataToMap(newRowData,baseColumns);
        oldRowData = setRowDataToMap(oldRowData,baseColumns);
	    Object[] beforeAdjData = new Object[newRowData.length];
	    for(int i = 0; i< oldRowData.length;i++){
	        Object oldData = oldRowData[i];
	        if(oldData instanceof Map){
	            Map<String,Object> oldDataValueMap = (Map<String, Object>) oldData;
	            // The search follows the order of baseColumns, so if a slot holds several numeric
	            // keys, the first column in the list wins. An empty key means the slot has no
	            // numeric value, and the slot is then copied as it is.
	            String oldKey = "";
                for(BaseColumn baseColumn : baseColumns){
                    String key =baseColumn.getKey();
                    if(!bigDecimalKeys.contains(key)){
                        continue;
                    }
                    Object o = oldDataValueMap.get(key);
                    if(o!=null){
                        oldKey = key;
                        break;
                    }
                }
                if(StringUtils.isEmpty(oldKey)){
                    beforeAdjData[i] = oldData;
                }else{
                    Object oldVal = oldDataValueMap.get(oldKey);
                    // The first new slot that carries the same key supplies the other operand;
                    // later slots with that key are not considered.
                    l1:for(Object newData : newRowData){
                        if(newData instanceof Map){
                            Map<String,Object> newDataValueMap = (Map<String, Object>) newData;
                            Object newVal = newDataValueMap.get(oldKey);
                            if(newVal!=null){
                                // The result slot is a new map that holds only this key, so any
                                // other keys of the old slot are not carried over.
                                Map<String,Object>map = new HashMap<>(16);
                                try {
                                    Object val;
                                    if(isAdd){
                                        // Both operands go through toString, so strings,
                                        // BigDecimals and other numbers are accepted.
                                        // String.format with %.2f rounds half up, so 12.345
                                        // becomes "12.35", and the stored result is text, not a
                                        // BigDecimal.
                                        val = new BigDecimal(newVal.toString()).add(new BigDecimal(oldVal.toString()));
                                    }else{
                                        val = new BigDecimal(newVal.toString()).subtract(new BigDecimal(oldVal.toString()));
                                    }
                                    String format = String.format("%." + 2 + "f",val);
                                    map.put(oldKey,format);
                                }catch (Exception exception){
                                    log.error(exception);
                                    log.info("newVal:"+newVal);
                                    log.info("oldVal:"+oldVal);
                                    map = oldDataValueMap;
                                }
                                beforeAdjData[i] = map;
                                break l1;
                            }
                        }
                    }
                    // No new slot had the key, so the old slot is kept unchanged.
                    if(beforeAdjData[i]==null){
                        beforeAdjData[i] = oldData;
                    }
                }
            }else{
	            // Slots of the leading block and any other non-map entries pass through unchanged.
	            beforeAdjData[i] = oldData;
            }
        }
        return beforeAdjData;
    }

    /**
     * Uses the same four column types that buildOldRowData treats as numeric.
     */
    public boolean isBigDecimalCol(BaseColumn column){
        return column instanceof MeasureColumn || column instanceof CalculateColumn|| column instanceof NumberColumn
                || column instanceof FixedValueColumn ;
    }

    /**
     * Returns the keys of the numeric columns; duplicate keys collapse into one entry in the set.
     */
    public Set<String> getBigDecimalKeys(List<BaseColumn> cols){
        Set<String> result = new HashSet<>(16);
        for(BaseColumn col : cols){
            if(isBigDecimalCol(col)){
                result.add(col.getKey());
            }
        }
        return result;
    }

    /**
     * Checks, per base-data entity, that each dimension member used by modifyRowData lies within
     * the members used by dataJson. From each map slot of dataJson it takes the first column that
     * has a base entity and a Long value, loads that base data, and records the member's ALL-range
     * members together with its own id. Each map slot of modifyRowData must then hold a Long id
     * inside the set for the same base entity, otherwise the result is false.
     */
    public boolean isDataJsonChildData(Object[] dataJson, Object[] modifyRowData, List<BaseColumn> baseColumns,
                                       IModelCacheHelper modelCacheHelper){
        Map<String,Set<Long>> allMemberMap = new HashMap<>(16);
        for(Object o : dataJson){
            if(o instanceof Map){
                baseColumnLoop:for(BaseColumn baseColumn : baseColumns){
                    String baseEntityId = baseColumn.getBaseEntityId();
                    String key = baseColumn.getKey();
                    if(StringUtils.isEmpty(baseEntityId)){
                        continue;
                    }
                    Map<String,Object> valueMap = (Map<String, Object>) o;
                    Object memberId = valueMap.get(key);
                    if(memberId instanceof Long){
                        // The base data record must exist, because its dimension is read directly
                        // to get the dimension number used for the cache lookup.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(memberId, baseEntityId);
                        String dimNum = dynamicObject.getDynamicObject("dimension").getString("number");
                        String memberNum = dynamicObject.getString("number");
                        // The expanded ids come from the model cache, and the original id is added
                        // as well, so the member itself always counts as contained.
                        List<Member> member = modelCacheHelper.getMember(dimNum, memberNum, RangeEnum.ALL.getIndex());
                        Set<Long> memberIdSet = member.stream().map(BaseCache::getId).collect(Collectors.toSet());
                        memberIdSet.add(IDUtils.toLong(memberId));
                        Set<Long>sets = allMemberMap.computeIfAbsent(baseEntityId, t->new HashSet<>(16));
                        sets.addAll(memberIdSet);
                        break baseColumnLoop;
                    }
                }
            }
        }
        // Both arrays are expected to be in map form already. Only values that are Long instances
        // are checked, so a slot holding another numeric type is skipped and never fails the
        // check. dataJson must use every base entity that modifyRowData uses, since a set is
        // looked up for each of them.
        for(Object o : modifyRowData){
            if(o instanceof Map){
                baseColumnLoop:for(BaseColumn baseColumn : baseColumns) {
                    String baseEntityId = baseColumn.getBaseEntityId();
                    String key = baseColumn.getKey();
                    if(StringUtils.isEmpty(baseEntityId)){
                        continue;
                    }
                    Map<String, Object> valueMap = (Map<String, Object>) o;
                    Object memberId = valueMap.get(key);
                    Set<Long> ids = allMemberMap.get(baseEntityId);
                    if (memberId instanceof Long) {
                        if (!ids.contains(IDUtils.toLong(memberId))) {
                            return false;
                        }
                        break baseColumnLoop;
                    }
                }
            }
        }
        // Returned when no slot of modifyRowData fell outside the collected sets, which is also
        // the case for an empty modifyRowData.
        return true;
    }

    /**
     * Loads full objects, including the entry rows, so each log carries its RejectLogDetail list.
     * Unlike getRejectLogs, it reads the user fields through their id and leaves the after,
     * summary and modify-row JSON headers and the reject text unset.
     */
    public List<RejectLog> getRejectLogsByFilter(QFilter qf){
        DynamicObject [] load = BusinessDataServiceHelper.load("eb_billrejectlog",
                "id, model, spbillnumber, bhbillnumber, templateid, datajson, "
                        + "summarydatajson, afterdatajson, modifyrowdatajson, aftermodifyrowdatajson, "
                        + "rejectstatus, rejecttxt, rejectuser, creater, createdate,"
                        + "entryentity, entryentity.fmodifyrowdatajson, entryentity.fmodifyrowdatajsonnew,"
                        + " entryentity.faftermodifyrowdatajson, isupdate",
                qf.toArray());
        List<RejectLog> logs = new ArrayList<>(16);
        for(DynamicObject value : load){
            RejectLog rejectLog = new RejectLog();
            rejectLog.setId(value.getLong("id"));
            rejectLog.setSpbillNumber(value.getString("spbillnumber"));
            rejectLog.setBhbillNumber(value.getString("bhbillnumber"));
            rejectLog.setTemplateId(value.getLong("templateid"));
            rejectLog.setDataJson(value.getString("datajson"));
            rejectLog.setRejectStatus(value.getString("rejectstatus"));
            rejectLog.setRejectuser(value.getLong("rejectuser.id"));
            rejectLog.setCreatedate(value.getDate("createdate"));
            rejectLog.setCreator(value.getLong("creater.id"));
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
            // Each entry row becomes one detail, in entry order. A log without entry rows gets no
            // details added.
            if(CollectionUtils.isNotEmpty(entryentity)){
                for(DynamicObject dynamicObject : entryentity){
                    String fmodifyrowdatajson = dynamicObject.getString("fmodifyrowdatajson");
                    String fmodifyrowdatajsonnew = dynamicObject.getString("fmodifyrowdatajsonnew");
                    String faftermodifyrowdatajson = dynamicObject.getString("faftermodifyrowdatajson");
                    String isupdate = dynamicObject.getString("isupdate");
                    RejectLogDetail rejectLogDetail = new RejectLogDetail();
                    rejectLogDetail.setFmodifyrowdatajson(fmodifyrowdatajson);
                    rejectLogDetail.setFmodifyrowdatajsonnew(fmodifyrowdatajsonnew);
                    rejectLogDetail.setFaftermodifyrowdatajson(faftermodifyrowdatajson);
                    rejectLogDetail.setIsUpdate(isupdate);
                    rejectLog.addRejectLogDetail(rejectLogDetail);
                }
            }
            logs.add(rejectLog);
        }
        return logs;
    }

    /**
     * Returns the status description for a row whose dimension member ids are given as a
     * comma-joined string. A log matches when every id of the row occurs in the log row's
     * dimension key, regardless of order, so "11,22" matches a log key "22,11,33". Logs in reject
     * status are checked before handled ones, so a row covered by both reports reject, and an
     * empty string means no log covers the row.
     */
    public String getRejectStatusTxtByRowDimKey(String rowDimKeys, EntryTemplateConfig entryTemplateConfig, List<RejectLog> allLog) {
        String[] rowDimMemberIds = rowDimKeys.split(",");
        List<RejectLog> rejectLogs = allLog.stream()
                .filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus()))
                .collect(Collectors.toList());
        // Each log's dataJson is parsed as one row array in the positional entry-row layout before
        // its dimension key is built.
        List<Object[]> rejectLogArrayList = rejectLogs.stream().map( e -> JSON.parseArray(e.getDataJson(), Object.class))
                .map(List::toArray).collect(Collectors.toList());
        List<String> rejectDimKeyList = getDimKeyByData(rejectLogArrayList, entryTemplateConfig);

        List<RejectLog> handleLog = allLog.stream()
                .filter(e -> RejectStatusEnum.handled.getCode().equals(e.getRejectStatus()))
                .collect(Collectors.toList());
        List<Object[]> handleLogArrayList = handleLog.stream().map( e -> JSON.parseArray(e.getDataJson(), Object.class))
                .map(List::toArray).collect(Collectors.toList());
        List<String> handleDimKeyList = getDimKeyByData(handleLogArrayList, entryTemplateConfig);

        for(String s : rejectDimKeyList){
            String[] split = s.split(",");
            List<String> ids = Arrays.asList(split);
            boolean flag = true;
            for(String rowDimMemberId : rowDimMemberIds){
                if(!ids.contains(rowDimMemberId)){
                    flag = false;
                    break;
                }
            }
            if(flag){
                return RejectStatusEnum.reject.getDesc();
            }
        }
        for(String s : handleDimKeyList){
            String[] split = s.split(",");
            List<String> ids = Arrays.asList(split);
            boolean flag = true;
            for(String rowDimMemberId : rowDimMemberIds){
                if(!ids.contains(rowDimMemberId)){
                    flag = false;
                    break;
                }
            }
            if(flag){
                return RejectStatusEnum.handled.getDesc();
            }
        }
        return "";
    }

    /**
     * Collects, over all logs of each status, every dimension member id in their rows plus the ids
     * of all members returned for the ALL range of each, stored as strings. The map always holds
     * both keys, "reject" and "handle", possibly with empty sets.
     */
    public Map<String,Set<String>> getAllDimChildCombination(EntryTemplateConfig entryTemplateConfig, List<RejectLog> allLog,
                                                             IModelCacheHelper modelCacheHelper){
        Map<String,Set<String>> result = new HashMap<>(16);
        Set<String> reject = result.computeIfAbsent("reject", t -> new HashSet<>(16));
        Set<String> handle = result.computeIfAbsent("handle", t -> new HashSet<>(16));
        List<RejectLog> rejectLogs = allLog.stream().filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus()))
                .collect(Collectors.toList());
        List<Object[]> rejectLogArrayList = rejectLogs.stream().map( e -> JSON.parseArray(e.getDataJson(), Object.class))
                .map(List::toArray).collect(Collectors.toList());
        for(Object[] row : rejectLogArrayList){
            reject.addAll(getAllDimKeyByData(row,entryTemplateConfig,modelCacheHelper));
        }
        List<RejectLog> handleLog = allLog.stream().filter(e -> RejectStatusEnum.handled.getCode().equals(e.getRejectStatus()))
                .collect(Collectors.toList());
        List<Object[]> handleLogArrayList = handleLog.stream().map( e -> JSON.parseArray(e.getDataJson(), Object.class))
                .map(List::toArray).collect(Collectors.toList());
        for(Object[] row : handleLogArrayList){
            handle.addAll(getAllDimKeyByData(row,entryTemplateConfig,modelCacheHelper));
        }
        return result;
    }

    /**
     * Maps each row's dimension key to the entry id held in slot 0 of the row, which must be a
     * Long. When two rows share a dimension key, the later row's id wins.
     */
    public Map<String,Long> getDimEntryMap(List<Object[]> modifyData,EntryTemplateConfig entryTemplateConfig){
        Map<String,Long> dimEntryMap = new HashMap<>(16);
        for(Object[] row : modifyData){
            Long entryId = (Long) row[0];
            String dimKey = getDimKeyByData(row, entryTemplateConfig);
            dimEntryMap.put(dimKey,entryId);
        }
        return dimEntryMap;
    }

    /**
     * Produces one key per row, in row order, with duplicates kept.
     */
    public List<String> getDimKeyByData(List<Object[]> modifyData, EntryTemplateConfig entryTemplateConfig) {
        List<String> dimKeyList = new ArrayList<>(10);
        for (Object[] row : modifyData) {
            String dimKey = getDimKeyByData(row, entryTemplateConfig);
            dimKeyList.add(dimKey);
        }
        return dimKeyList;
    }

    /**
     * Builds the comma-joined member ids of the row's dimension columns in entry-column order, so
     * members 11 and 22 give "11,22". Columns whose key ends in "_text" are dropped before the row
     * is mapped, so the row's positional values must follow that filtered column list. Each
     * dimension value must be a Long; a missing value is joined as an empty string.
     */
    public String getDimKeyByData(Object[] rowData, EntryTemplateConfig templateConfig) {
        List<BaseColumn> mainColumns = templateConfig.getEntryColumns().stream().filter(ee
                -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Object[] objects = setRowDataToMap(rowData, mainColumns);
        List<Long> dimMemberIdList = new ArrayList<>(10);
        for (BaseColumn column : mainColumns) {
            if (dimKeysList.contains(column.getKey())) {
                Object value = this.getValueFromRowDataArray(objects, column.getKey());
                dimMemberIdList.add((Long) value);
            }
        }
        return StringUtils.join(dimMemberIdList, ",");
    }

    /**
     * Unlike getDimKeyByData, the result is an unordered set of id strings: each dimension value
     * itself plus the ids of every member returned for the ALL range of that member. Columns
     * without a base entity are skipped, and each dimension value must be present, since toString
     * is called on it.
     */
    public Set<String> getAllDimKeyByData(Object[] rowData, EntryTemplateConfig templateConfig,IModelCacheHelper modelCacheHelper) {
	    Set<String> result = new HashSet<>(16);
        List<BaseColumn> mainColumns = templateConfig.getEntryColumns().stream().filter(ee
                -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Object[] objects = setRowDataToMap(rowData,mainColumns);
        for (BaseColumn column : mainColumns) {
            String baseEntityId = column.getBaseEntityId();
            if(StringUtils.isEmpty(baseEntityId)){
                continue;
            }
            if(!dimKeysList.contains(column.getKey())){
                continue;
            }
            Object value = this.getValueFromRowDataArray(objects,column.getKey());
            result.add(value.toString());
            // If the base data record is not found, only the raw id is kept for this column.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(value, baseEntityId);
            if(dynamicObject == null){
                continue;
            }
            String dimNum = dynamicObject.getString("dimension.number");
            String memberNum = dynamicObject.getString("number");
            List<Member> member = modelCacheHelper.getMember(dimNum, memberNum, RangeEnum.ALL.getIndex());
            result.addAll(member.stream().map(t->t.getId()+"").collect(Collectors.toSet()));
        }
        return result;
    }

    /**
     * Rescales currency values by ten to the power chosen by unitData, dividing when isDivide is
     * true. Example: unit code "2" gives a factor of 1000, and dividing turns 12345.678 into
     * 12.35. Within each map slot only the first matching column is converted, and only when its
     * value is a BigDecimal and its key is in currencyColumnKeys. Maps already present in the
     * input are the same objects, so they are changed in place.
     */
    public Object[] changeRowMapValueByUnit(Object[] rowData,String unitData,List<BaseColumn> baseColumns,
                                            Set<String> currencyColumnKeys,boolean isDivide){
        rowData = setRowDataToMap(rowData,baseColumns);
        BigDecimal unit = getUnitData(unitData);
        if(isDivide){
            // One divided by a power of ten is exact (1/1000 = 0.001), so BigDecimal.divide
            // without a rounding mode does not throw here.
            unit = BigDecimal.ONE.divide(unit);
        }else{
            unit = BigDecimal.ONE.multiply(unit);
        }
        l1:
        for(int i =0 ;i < rowData.length;i++){
            Object o = rowData[i];
            if(o instanceof Map){
                for(BaseColumn baseColumn : baseColumns){
                    String key = baseColumn.getKey();
                    Map<String,Object> valMap = (Map<String, Object>) o;
                    Object o1 = valMap.get(key);
                    if(o1!=null && !StringUtils.isEmpty(o1.toString())
                            && o1 instanceof BigDecimal && currencyColumnKeys.contains(key)){
                        // The scaled value, rounded to two decimals, replaces the old one in the
                        // same map, and the loop then moves to the next slot.
                        valMap.put(key,changeValByUnit(o1,unit));
                        rowData[i] = valMap;
                        continue l1;
                    }
                }
            }
        }
        return rowData;
    }

    /**
     * Finds the column by key, and a key absent from baseColumns makes Optional.get throw. For
     * numeric column types the value's text is parsed; any failure there, including a null value,
     * is logged and yields zero. Every other column type also yields zero.
     */
    public BigDecimal changeValueToBigDecimal(List<BaseColumn> baseColumns,String key,Object value){
        BaseColumn baseColumn =baseColumns.stream().filter(t->t.getKey().equals(key)).findFirst().get();
        if(baseColumn instanceof MeasureColumn || baseColumn instanceof CalculateColumn
                || baseColumn instanceof NumberColumn || baseColumn instanceof FixedValueColumn){
            try {
                return new BigDecimal(value.toString());
            }catch (Exception exception){
                log.error(this.getClass().getName()+":changeValueToBigDecimal:exception:"+ThrowableHelper.toString(exception));
                log.error(this.getClass().getName()+":changeValueToBigDecimal:value:"+SerializationUtils.toJsonString(value));
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * The factor is 10 raised to the exponent from getUnit, so code "5" gives 10^6.
     */
    private BigDecimal getUnitData(String unitStr){
        int unit = getUnit(unitStr);
        return BigDecimal.TEN.pow(unit);
    }

    /**
     * Codes "1" to "7" map to exponents 0, 3, 4, 5, 6, 7 and 8. Any other code keeps exponent 0,
     * so the factor is 1 and values change only by rounding.
     */
    private int getUnit(String val){
        int unit = 0 ;
        switch (val){
            case "1":{
                unit = 0;
                break;
            }
            case "2":{
                unit = 3;
                break;
            }
            case "3":{
                unit = 4;
                break;
            }
            case "4":{
                unit = 5;
                break;
            }
            case "5":{
                unit = 6;
                break;
            }
            case "6":{
                unit = 7;
                break;
            }
            case "7":{
                unit = 8;
                break;
            }
            default:
        }
        return unit;
    }

    /**
     * Returns the first non-null value stored under the key in any map slot, or null when nothing
     * is found. A stored null is treated the same as a missing key.
     */
    public Object getValueFromRowDataArray(Object[] rowData,String key){
        for(Object data : rowData){
            if(data instanceof Map){
                Map<String,Object> map = (Map<String, Object>) data;
                Object o = map.get(key);
                if (o != null) {
                    return o;
                }
            }
        }
        return null;

    }

    /**
     * For each column, the whole source slot that holds a non-null value for the key overwrites
     * the destination slot holding that key. Columns that are missing or null in either row are
     * skipped, and after the copy both arrays share the same slot object.
     */
    public void copyColValue(Object[] srcRowData,Object[] desRowData,List<BaseColumn> baseColumns){
        for(BaseColumn baseColumn : baseColumns){
            String key = baseColumn.getKey();
            int index1 = this.getColIndexFromRowDataByKey(srcRowData,key);
            int index2 = this.getColIndexFromRowDataByKey(desRowData,key);
            if(index1==-1 || index2==-1){
                continue;
            }
            desRowData[index2]=srcRowData[index1];
        }
    }
    /**
     * For each dimension key in order, adds every non-null value found in any map slot. A key
     * found in several slots adds several values and a missing key adds none, so positions in the
     * result need not line up with dimKeyList.
     */
    public List<Object> getDimColValueFromRowData(Object[] rowData,List<String> dimKeyList){
        List<Object>result = new ArrayList<>(16);
        for(String dimKey : dimKeyList){
            for(Object data : rowData){
                if(data instanceof Map){
                    Map<String,Object> map = (Map<String, Object>) data;
                    Object o = map.get(dimKey);
                    if(o != null) {
                        result.add(o);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Replaces a value only if it already exists and is non-null, and only in the first slot
     * holding it. When the key is absent or null, nothing is written; the map itself is changed in
     * place.
     */
    public void setValueToRowDataByKey(Object[] rowData,String key,Object value){
        a:
        for(int i = 0;i < rowData.length;i++){
            Object data = rowData[i];
            if(data instanceof Map){
                Map<String,Object> map = (Map<String, Object>) data;
                Object o = map.get(key);
                if(o!=null){
                    map.put(key,value);
                    rowData[i] = map;
                    break a;
                }
            }
        }
    }

    /**
     * Returns the index of the first map slot holding a non-null value for the key, or -1 when
     * there is none. copyColValue relies on -1 to skip columns.
     */
    public int getColIndexFromRowDataByKey(Object[] rowData,String key){
        int result = -1;
        a:
        for(int i = 0;i < rowData.length;i++){
            Object data = rowData[i];
            if(data instanceof Map){
                Map<String,Object> map = (Map<String, Object>) data;
                Object o = map.get(key);
                if(o!=null){
                   result = i;
                   break a;
                }
            }
        }
        return result;
    }

    /**
     * Arrays of different length never match. Otherwise the first Long dimension id of each map
     * slot of the first row is collected, and every such id of the second row must be in that set.
     * The check runs only in that direction, so ids present only in the first row do not make it
     * fail.
     */
    public boolean compareTowRowDataDim(Object[] objects1,Object[] objects2,List<String> dimKeysList){
        if(objects1.length != objects2.length){
            return false;
        }
        Set<Long> memberIds = new HashSet<>(16);
        for(Object o : objects1){
            if(o instanceof Map){
                for(String dimKey : dimKeysList){
                    Map<String,Object> map = (Map<String, Object>) o;
                    Object memberId = map.get(dimKey);
                    if(memberId instanceof Long){
                        memberIds.add(IDUtils.toLong(memberId));
                        break;
                    }
                }
            }
        }
        for(Object o : objects2){
            if(o instanceof Map){
                for(String dimKey : dimKeysList){
                    Map<String,Object> map = (Map<String, Object>) o;
                    Object memberId = map.get(dimKey);
                    if(memberId instanceof Long){
                        if(!memberIds.contains(IDUtils.toLong(memberId))){
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Turns positional values into one-key maps. Slots inside the leading block sized by
     * ApplyBillConstant.fixEntityTableKey, and slots that already are maps, are copied by
     * reference. A slot at prefix length plus k becomes {key of column k: value}, null values
     * included. Slots beyond the column list stay null, and the input array itself is not changed.
     */
    public Object[] setRowDataToMap(Object[] rowData, List<BaseColumn> baseColumns){
        Object[] newRowData = new Object[rowData.length];
        int fixLen = ApplyBillConstant.fixEntityTableKey.length;
        for(int i = 0; i < rowData.length; i++){
            Object data = rowData[i];
            if(i < fixLen || data instanceof Map){
                newRowData[i] = rowData[i];
            }else{
                Map<String,Object> map = new HashMap<>(4);
                if(i -fixLen < baseColumns.size()) {
                    BaseColumn baseColumn = baseColumns.get(i - fixLen);
                    map.put(baseColumn.getKey(),data);
                    newRowData[i] = map;
                }
            }
        }
        return newRowData;
    }

    /**
     * The reference comparison only catches the shared BigDecimal.ZERO constant. Any other zero
     * goes through the multiplication, which also ends as 0.00. Either way the result is rounded
     * half up to two decimals.
     */
    private Object changeValByUnit(Object oldVal,BigDecimal unit){
        if(oldVal instanceof BigDecimal){
            if(oldVal == BigDecimal.ZERO){
                return new BigDecimal(String.format("%." + 2 + "f",oldVal));
            }
            oldVal = ((BigDecimal) oldVal).multiply(unit);
        }
        return new BigDecimal(String.format("%." + 2 + "f",oldVal));
    }

    /**
     * Collects the users who may receive the rejection. Approvers from the bill's approval records
     * are matched against both the rejected rows and their lower-level rows, and users from the
     * reject config are matched against the rejected rows only. Entries are merged per user and
     * approval node, and only users with read permission on every rejected dimension member are
     * kept.
     */
    public List<RejectUserDto> getRejectUserList(String billNo, List<Map<String, String>> rejectDataList
            , List<Map<String, String>> rejectDataAllLowLevelList, Long modelId,Long datasetId) {
        List<RejectUserDto> result = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, String>> all = new ArrayList<>(16);
        all.addAll(rejectDataList);
        if(CollectionUtils.isNotEmpty(rejectDataAllLowLevelList)){
            all.addAll(rejectDataAllLowLevelList);
        }
        List<RejectUserDto> rejectUserListFromAuditRecord = getRejectUserListFromAuditRecord(billNo, all, modelId, modelCacheHelper);
        result.addAll(rejectUserListFromAuditRecord);

        List<RejectUserDto> rejectUserListFromCfg = getRejectUserListFromCfg(modelId, rejectDataList);
        result.addAll(rejectUserListFromCfg);
        //合并审批编码为列表
        Map<String, RejectUserDto> resultMap = new HashMap<>(16);
        // The merge key is the user id plus the node name. Config users have no node name set, so
        // they merge only with other entries that lack one. The plan codes of duplicates are added
        // to the first DTO seen for the key, and the final order is that of the hash map.
        for (RejectUserDto rejectUserDto : result) {
            Long userId = rejectUserDto.getUserId();
            String approveNodeName = rejectUserDto.getApproveNodeName();
            String key = userId + "#" + approveNodeName;
            RejectUserDto rejectUserDto1 = resultMap.get(key);
            if (rejectUserDto1 != null) {
                rejectUserDto1.addaAllPlanCodeSet(rejectUserDto.getPlanCodeSet());
                resultMap.put(key, rejectUserDto1);
            }else{
                resultMap.put(key,rejectUserDto);
            }
        }
        result = new ArrayList<>(resultMap.values());
        //需要过滤:拒绝按钮 无数据权限的用户
        return filterDimMemberPerm(result, modelId, modelCacheHelper, rejectDataList, datasetId);
    }

    /**
     * Writes a log entry only when logKey belongs to the log signs configured for the
     * "RejectBillService" group, and serializes the value to JSON only in that case. The keys used
     * in this class end in a colon, as in "billno:".
     */
    public void addLog(String logKey, Object logValue) {
        Set<String> logSignsFromForm = LogSignHelper.getLogSignByGropNum("RejectBillService");
        if (logSignsFromForm.contains(logKey)) {
            CommonServiceHelper.handleLog(log, logKey, SerializationUtils.toJsonString(logValue));
        }
    }

    /**
     * Reads the approval records of the bill and, for each plan code in their entries, gathers the
     * approvers, the approval node names and the record's bill number. Each loaded plan then
     * yields its users: from its central schemes when it is a central approval plan, otherwise
     * from the recorded approvers. Every user is copied once per node name of that plan, with that
     * node's record bill number attached.
     */
    public List<RejectUserDto> getRejectUserListFromAuditRecord(String billNo
            , List<Map<String, String>> rejectDataList, Long modelId, IModelCacheHelper modelCacheHelper) {
        List<RejectUserDto> result = new ArrayList<>(16);
        Set<ApproveRecord> approveRecordSet = ApproveRecordUtil.getInstance().getApproveRecord(billNo, modelId);
        if (CollectionUtils.isEmpty(approveRecordSet)) {
            return result;
        }

        // planCodeListMap holds lists, so a node that appears in several entries of the same plan
        // is repeated and produces repeated DTOs, which getRejectUserList merges again.
        Map<String, List<String>> planCodeListMap = new HashMap<>(16);
        Set<String> planCodes = new HashSet<>(16);
        Map<String, Set<Long>> approveUserIdMap = new HashMap<>(16);
        addLog("billno:", billNo);
        addLog("approveRecordSet:", approveRecordSet);

        Map<String, String> billNoPlanCodeMap = new HashMap<>(16);
        for (ApproveRecord approveRecord : approveRecordSet) {
            String recordBillNo = approveRecord.getBillNo();
            List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();
            //根据审批编码找到审批人
            for (ApproveRecordEntry approveRecordEntry : approveRecordEntries) {
                // An entry's plans field may hold several comma-separated codes. Entries with no
                // code are skipped, and each code is indexed separately.
                String planCode = approveRecordEntry.getPlans();
                if (StringUtils.isEmpty(planCode)) {
                    continue;
                }
                String[] codes = planCode.split(",");
                String approveNodeName = approveRecordEntry.getApproveNode();
                Long approver = approveRecordEntry.getApprover();

                for (String code : codes) {
                    Set<Long> approveUsers = approveUserIdMap.computeIfAbsent(code, t -> new HashSet<>(16));
                    approveUsers.add(approver);

                    List<String> approveNodeSet = planCodeListMap.computeIfAbsent(code, t -> new ArrayList<>(16));
                    approveNodeSet.add(approveNodeName);

                    // When several records share a plan code and node name, the bill number of the
                    // last record iterated wins.
                    billNoPlanCodeMap.put(code + "#" + approveNodeName, recordBillNo);
                }
                Set<String> codeSet = new HashSet<>(Arrays.asList(codes));
                planCodes.addAll(codeSet);
            }
        }
        List<ApprovePlan> approvePlans = getApprovePlanByNumber(planCodes, modelId);
        addLog("planCodeListMap:", planCodeListMap);
        for (ApprovePlan approvePlan : approvePlans) {
            String planNumber = approvePlan.getNumber();
            String name = approvePlan.getName();
            List<String> approveNodeNames = planCodeListMap.get(planNumber);
            Set<Long> userIds = approveUserIdMap.get(planNumber);
            addLog("userIds:", userIds);

            String classifyName = ApprovePlanUtil.getInstance().getApprovePlanClassifyName(approvePlan);
            Boolean cenApprove = approvePlan.isCenApprove();
            List<RejectUserDto> rejectUsersFromPlan = new ArrayList<>(16);
            // For a central approval plan the recorded approvers are not used. The users come from
            // the plan's central schemes whose entity and account ranges cover every rejected row.
            if (cenApprove) {
                rejectUsersFromPlan = getRejectUsersFromCentralApprovePlan(approvePlan, rejectDataList, modelCacheHelper);
                for (RejectUserDto rejectUserDto : rejectUsersFromPlan) {
                    rejectUserDto.addPlanCodeSet(planNumber);
                }
            } else {
                // A non-central plan with no recorded approver contributes no users.
                if (CollectionUtils.isEmpty(userIds)) {
                    continue;
                }
                for (Long userId : userIds) {
                    RejectUserDto rejectUserDto = new RejectUserDto();
                    rejectUserDto.setUserId(userId);
                    if (StringUtils.isNotEmpty(classifyName)) {
                        rejectUserDto.setApproveClassify(classifyName);
                    }
                    rejectUserDto.setApproveOrg(name);
                    rejectUserDto.addPlanCodeSet(planNumber);
                    rejectUsersFromPlan.add(rejectUserDto);
                }
            }
            // The node names collected under this plan code drive the copies, so a plan seen at
            // two nodes yields each of its users twice, once per node.
            for (String approveNodeName : approveNodeNames) {
                String billNoFromRecord = billNoPlanCodeMap.get(planNumber + "#" + approveNodeName);
                for (RejectUserDto rejectUserDto : rejectUsersFromPlan) {
                    RejectUserDto rejectUserDto1 = new RejectUserDto();
                    rejectUserDto1.setApproveNodeName(approveNodeName);
                    rejectUserDto1.setUserId(rejectUserDto.getUserId());
                    rejectUserDto1.setApproveOrg(rejectUserDto.getApproveOrg());
                    rejectUserDto1.setApproveClassify(rejectUserDto.getApproveClassify());
                    rejectUserDto1.addaAllPlanCodeSet(rejectUserDto.getPlanCodeSet());
                    rejectUserDto1.setBillNo(billNoFromRecord);
                    result.add(rejectUserDto1);
                }
            }
        }
        addLog("result:", result);
        return result;
    }

    /**
     * Groups entries by user and checks each distinct user once against the rejected rows. All
     * entries of a user with permission are kept, and the entries of other users are dropped
     * entirely. The dataset's business model serves as the control range, and an empty
     * rejectDataList leaves no user.
     */
    public List<RejectUserDto> filterDimMemberPerm(List<RejectUserDto> result, Long modelId, IModelCacheHelper modelCacheHelper
            , List<Map<String, String>> rejectDataList, Long datasetId) {

        Long busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        List<RejectUserDto> resultUsers = new ArrayList<>(16);
        Set<Long> userIds = new HashSet<>(16);
        Map<Long, List<RejectUserDto>> rejectUserDtoMap = new HashMap<>(16);
        for (RejectUserDto rejectUserDto : result) {
            userIds.add(rejectUserDto.getUserId());
            List<RejectUserDto> rejectUserDtos = rejectUserDtoMap.computeIfAbsent(rejectUserDto.getUserId(), t -> new ArrayList<>(16));
            rejectUserDtos.add(rejectUserDto);
        }
        for (Long userId : userIds) {
            boolean isPerm = checkDimMemberCombinationIsPerm(rejectDataList
                    , userId, modelId, modelCacheHelper, busModelId);
            if (!isPerm) {
                continue;
            }
            resultUsers.addAll(rejectUserDtoMap.get(userId));
        }
        return resultUsers;
    }

    /**
     * Produces the "old" and "new" row arrays for one reject detail, or an empty map when the new
     * modify-row JSON is empty. For non-detail rows the original values are recalculated from the
     * adjusted ones, while detail rows return the stored old and new rows as they are.
     */
    public Map<String,Object[]> getOldRowData(RejectLogDetail rejectLogDetail,List<BaseColumn> baseColumns) {
        Map<String,Object[]> result = new HashMap<>(16);
        String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
        String fmodifyrowdatajsonnew = rejectLogDetail.getFmodifyrowdatajsonnew();
        String faftermodifyrowdatajson = rejectLogDetail.getFaftermodifyrowdatajson();
        if(StringUtils.isEmpty(fmodifyrowdatajsonnew)){
            return result;
        }

        List<Object> newRowModifyDataList = SerializationUtils.fromJsonString(fmodifyrowdatajsonnew, List.class);
        if(StringUtils.isNotEmpty(fmodifyrowdatajson)){
            List<Object> oldRowModifyDataList = SerializationUtils.fromJsonString(fmodifyrowdatajson, List.class);
            // Slot 3 of the serialized row holds the row data type, so the stored row must have at
            // least four slots.
            String dataType = oldRowModifyDataList.get(3).toString();
            //非明细行需根据调整后的数据反算原值
            if ((StringUtils.equals(dataType, EntityRowDataType.NEW_NOTDETAIL.getNumber()))
                    || StringUtils.equals(dataType, EntityRowDataType.EDIT_NOTDETAIL.getNumber())) {
                if(StringUtils.isNotEmpty(faftermodifyrowdatajson)){
                    List<Object> afterRowModifyDataList = SerializationUtils.fromJsonString(faftermodifyrowdatajson, List.class);
                    // Two passes of buildOldRowData: the first computes old minus new for each
                    // numeric column, and the second adds that to the after-modify value. Example:
                    // old 100, new 130 and after 200 give 200 + (100 - 130) = "170.00". Without
                    // after-modify JSON a non-detail row yields an empty map.
                    Object[] objects1 = buildOldRowData(oldRowModifyDataList.toArray(), newRowModifyDataList.toArray(), baseColumns, false);
                    Object[] objects = buildOldRowData(afterRowModifyDataList.toArray(), objects1,baseColumns,true);
                    result.put("old",objects);
                    result.put("new",afterRowModifyDataList.toArray());
                }
            }else{
                result.put("old",oldRowModifyDataList.toArray());
                result.put("new",newRowModifyDataList.toArray());
            }
        }else{
            if(StringUtils.isNotEmpty(faftermodifyrowdatajson)){
                List<Object> afterRowModifyDataList = SerializationUtils.fromJsonString(faftermodifyrowdatajson, List.class);
                // Without stored old JSON, the original is after minus new, so after 200 and new
                // 30 give "170.00". With neither old nor after JSON the map stays empty.
                Object[] objects = buildOldRowData(afterRowModifyDataList.toArray(), newRowModifyDataList.toArray(),baseColumns,false);
                result.put("old",objects);
                result.put("new",afterRowModifyDataList.toArray());
            }
        }
        return result;
    }

    /**
     * A config user qualifies only when every rejected row's entity and account numbers lie within
     * that user's scopes, so with an empty rejectDataList every configured user qualifies. Users
     * are deduplicated by id, users whose id IDUtils.isEmptyLong reports as empty are skipped, and
     * the DTOs carry only the user id.
     */
    public List<RejectUserDto> getRejectUserListFromCfg(Long modelId, List<Map<String, String>> rejectDataList) {
        List<RejectUserDto> result = new ArrayList<>(16);
        List<RejectUser> rejectUsers = listRejectUser(modelId);
        Set<Long> userIds = new HashSet<>(16);
        for (RejectUser rejectUser : rejectUsers) {
            Set<String> accountSet = rejectUser.getAccountSet();
            Set<String> entitySet = rejectUser.getEntitySet();
            Long userId = rejectUser.getUserId();
            boolean flag = true;
            for (Map<String, String> rowScope : rejectDataList) {
                String entityMemberNumber = rowScope.get(SysDimensionEnum.Entity.getNumber());
                String accountMemberNumber = rowScope.get(SysDimensionEnum.Account.getNumber());
                // Each row must contain both an Entity and an Account entry, because
                // isInAccountAndEntity splits both values.
                flag = isInAccountAndEntity(entityMemberNumber, accountMemberNumber, entitySet, accountSet);
                if (!flag) {
                    break;
                }
            }
            if (flag && !IDUtils.isEmptyLong(userId)) {
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                    RejectUserDto rejectUserDto = new RejectUserDto();
                    rejectUserDto.setUserId(userId);
                    result.add(rejectUserDto);
                }
            }
        }
        return result;
    }

    /**
     * 判断维度组合是否有数据权限
     * 如果维度没有分配权限,则默认有权限
     *
     * @param combination
     * @param userId
     * @param modelId
     * @param modelCacheHelper
     * @param bizCtrlRangeId
     * @return
     */
    private boolean checkDimMemberCombinationIsPerm(List<Map<String, String>> combination, Long userId, Long modelId
            , IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId) {
        // With no rows to check, the user is treated as having no permission.
        if (CollectionUtils.isEmpty(combination)) {
            return false;
        }
        // Rows are collapsed into a map from dimension number to the set of member values, so each
        // dimension's permissions are fetched once however many rows share it.
        Map<String, Set<String>> toCheckPermDimMemberMap = new HashMap<>(16);
        for (Map<String, String> map : combination) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Set<String> numberSet = toCheckPermDimMemberMap.computeIfAbsent(key, t -> new HashSet<>(16));
                numberSet.add(value);
            }
        }

        for (Map.Entry<String, Set<String>> entry : toCheckPermDimMemberMap.entrySet()) {
            String key = entry.getKey();
            Set<String> memberNumbers = entry.getValue();
            // A null permission set means the dimension is not restricted and every member passes;
            // an empty set rejects every member.
            Set<String> permMemberNumbers = getPermMemberNumbers(userId, key, modelId, modelCacheHelper
                    , bizCtrlRangeId, DataPermTypeEnum.READ, true);
            for (String memberNumber : memberNumbers) {
                // A value may list several comma-separated members, as in "E1,E2", and each of
                // them must be permitted. A single value is checked directly.
                String[] split = memberNumber.split(",");
                if (split.length > 1) {
                    for (String s : split) {
                        if (permMemberNumbers == null || permMemberNumbers.contains(s)) {
                            continue;
                        }
                        return false;
                    }
                } else {
                    if (permMemberNumbers == null || permMemberNumbers.contains(memberNumber)) {
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取成员的有权限编码(如果全部放开,则为null)
     *
     * @param userId
     * @param dimensionNumber
     * @param modelId
     * @param modelCacheHelper
     * @return
     */

    private Set<String> getPermMemberNumbers(Long userId, String dimensionNumber, Long modelId
            , IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId, DataPermTypeEnum permTypeEnum
            , boolean needHasPerm) {
        // Converts permitted member ids into member numbers so they can be compared with the
        // numbers in the rejected rows. A null result is passed through to mean unrestricted, and
        // an empty id set gives an empty number set without reading the cache.
        Set<Long> memberIds = DimMembPermHelper.getPermMembIds(userId, dimensionNumber, modelId, bizCtrlRangeId
                , permTypeEnum, needHasPerm);
        if (memberIds == null) {
            return null;
        }
        Set<String> memberNumbers = new HashSet<>(16);
        if (memberIds.size() == 0) {
            return memberNumbers;
        }
        List<Member> members = modelCacheHelper.getMembers(null, dimensionNumber, needHasPerm);
        for (Member member : members) {
            if (memberIds.contains(member.getId())) {
                memberNumbers.add(member.getNumber());
            }
        }
        return memberNumbers;
    }

    /**
     * Passes a copy of the codes, so the caller's set is not handed to the plan service.
     */
    private List<ApprovePlan> getApprovePlanByNumber(Set<String> codes, Long modelId) {
        Set<String> planCodeSet = new HashSet<>(16);
        planCodeSet.addAll(codes);
        return CentralApprovePlanService.getInstance().getApprovePlanCfgByNumbers(planCodeSet, modelId);
    }

    /**
     * 获取中心审批集合 中的审批人
     *
     * @param approvePlan
     * @param rejectDataList
     * @param modelCacheHelper
     * @return
     */
    private List<RejectUserDto> getRejectUsersFromCentralApprovePlan(ApprovePlan approvePlan
            , List<Map<String, String>> rejectDataList, IModelCacheHelper modelCacheHelper) {
        // Users come from the plan's central schemes: within each scheme, every entity group whose
        // entity set, together with the scheme's account set, covers all rejected rows contributes
        // its checkers. A null plan or an empty list of rejected rows yields no users.
        List<RejectUserDto> result = new ArrayList<>(16);
        if (approvePlan == null) {
            return result;
        }
        String classifyName = ApprovePlanUtil.getInstance().getApprovePlanClassifyName(approvePlan);
        if (CollectionUtils.isEmpty(rejectDataList)) {
            return result;
        }
        List<Long> centralPlans = approvePlan.getCentralPlans();
        List<CentralSchemeDto> centralSchemes = getCentralSchemes(centralPlans, modelCacheHelper);
        for (CentralSchemeDto centralScheme : centralSchemes) {
            Map<Set<String>, List<Long>> entitySetMap = centralScheme.getEntitySetMap();
            Set<String> accountSetRange = centralScheme.getAccountSet();
            // Users are deduplicated within one scheme only. A user found in two schemes yields
            // two DTOs, each named after that scheme's central entity as the approving
            // organisation.
            Set<Long> userIdTemps = new HashSet<>(16);
            for (Map.Entry<Set<String>, List<Long>> entry : entitySetMap.entrySet()) {
                List<Long> userIds = entry.getValue();
                Set<String> entityNums = entry.getKey();
                boolean flag = true;
                for (Map<String, String> map : rejectDataList) {
                    String entityMemberNumber = map.get(SysDimensionEnum.Entity.getNumber());
                    String accountMemberNumber = map.get(SysDimensionEnum.Account.getNumber());
                    flag = isInAccountAndEntity(entityMemberNumber, accountMemberNumber, entityNums, accountSetRange);
                    if (!flag) {
                        break;
                    }
                }
                // All rows must fit a single entity group; rows spread over two groups do not add
                // up to a match.
                if (flag) {
                    userIdTemps.addAll(userIds);
                }
            }
            for (Long userId : userIdTemps) {
                RejectUserDto rejectUserDto = new RejectUserDto();
                rejectUserDto.setUserId(userId);
                rejectUserDto.setApproveOrg(centralScheme.getCentralEntity().getString("name"));

                if (StringUtils.isNotEmpty(classifyName)) {
                    rejectUserDto.setApproveClassify(classifyName);
                }
                result.add(rejectUserDto);
            }
        }
        return result;
    }

    /**
     * Checks the account first, then the entity, and either value may list several comma-separated
     * members that must each be in range. Example: account "A1,A2" against the range {A1} gives
     * false without looking at the entity. Both values must be non-null.
     */
    private boolean isInAccountAndEntity(String entityMemberNumber, String accountMemberNumber
            , Set<String> entityNums, Set<String> accountSetRange) {
        boolean flag = true;
        String[] entityArray = entityMemberNumber.split(",");
        String[] accountArray = accountMemberNumber.split(",");
        if (accountArray.length > 1) {
            for (String s : accountArray) {
                if (!accountSetRange.contains(s)) {
                    flag = false;
                    break;
                }
            }
        } else {
            if (!accountSetRange.contains(accountMemberNumber)) {
                flag = false;
            }
        }
        if (!flag) {
            return false;
        }
        if (entityArray.length > 1) {
            for (String s : entityArray) {
                if (!entityNums.contains(s)) {
                    flag = false;
                    return flag;
                }
            }
        } else {
            if (!entityNums.contains(entityMemberNumber)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Loads the central schemes by id and precomputes their ranges. Account rows are expanded by
     * their stored scope code and entity rows by the ALL range, and each entity row's expanded set
     * of member numbers is mapped to the user ids of its checkers.
     */
    private List<CentralSchemeDto> getCentralSchemes(List<Long> centralSchemeIds, IModelCacheHelper modelCacheHelper) {
        List<CentralSchemeDto> result = new ArrayList<>(16);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(centralSchemeIds.toArray(), "eb_centralscheme");
        for (DynamicObject value : dynamicObjectMap.values()) {
            CentralSchemeDto centralSchemeDto = new CentralSchemeDto();
            String number = value.getString("number");
            String name = value.getString("name");
            DynamicObject bizrange = value.getDynamicObject("bizrange");
            DynamicObject entitynumber = value.getDynamicObject("entitynumber");
            DynamicObjectCollection accountList = value.getDynamicObjectCollection("entryentity1");
            DynamicObjectCollection entityList = value.getDynamicObjectCollection("entryentity2");
            centralSchemeDto.setName(name);
            centralSchemeDto.setNumber(number);
            centralSchemeDto.setCentralEntity(entitynumber);
            centralSchemeDto.setBizRangeObj(bizrange);
            centralSchemeDto.setAccountList(accountList);
            centralSchemeDto.setEntityList(entityList);
            //科目
            Set<String> accountSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : accountList) {
                DynamicObject account = dynamicObject.getDynamicObject("accountnumber");
                String accountscope = dynamicObject.getString("accountscope");
                String accountNumber = account.getString("number");
                // The account scope is stored as text and parsed as the range index, so a
                // non-numeric scope throws.
                List<Member> accountMembers = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber, Integer.parseInt(accountscope));
                accountSet.addAll(accountMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            centralSchemeDto.setAccountSet(accountSet);

            Map<Set<String>, List<Long>> entitySetMap = new HashMap<>(16);
            //主体,审批人
            for (DynamicObject dynamicObject : entityList) {
                DynamicObjectCollection checker = dynamicObject.getDynamicObjectCollection("checker");
                List<Long> userIds = new ArrayList<>(16);
                // Entity rows without any checker add no entry, so no user can be found for their
                // entities.
                if (CollectionUtils.isEmpty(checker)) {
                    continue;
                }
                for (DynamicObject object : checker) {
                    userIds.add(object.getDynamicObject("fbasedataid").getLong("id"));
                }
                Set<String> entitySet = new HashSet<>(16);
                DynamicObject entity = dynamicObject.getDynamicObject("entitynumber1");
                String entityNumber = entity.getString("number");
                List<Member> entityMembers = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber, RangeEnum.ALL.getIndex());
                entitySet.addAll(entityMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                // The key is the whole expanded set of member numbers, so a later row with an
                // equal set replaces the earlier user list.
                entitySetMap.put(entitySet, userIds);
            }
            centralSchemeDto.setEntitySetMap(entitySetMap);
            result.add(centralSchemeDto);
        }
        return result;
    }

    /**
     * 根据审批单单号 删除 历史拒绝单和拒绝记录
     * @param spNumbers
     * @param modelId
     */
    public void deleteRejectDataBySpNumbers(Set<String> spNumbers,Long modelId){
        // Reject bills are matched by their source bill number and reject logs by the approval
        // number, both within the model. The two deletes are separate calls, bills first and logs
        // second.
        QFilter filter = new QFilter("srcbillnumber", "in", spNumbers);
        filter.and("model","=",modelId);
        DeleteServiceHelper.delete("eb_bgapplybill",filter.toArray());

        QFilter filter11 = new QFilter("spbillnumber", "in", spNumbers);
        filter11.and("model","=",modelId);
        DeleteServiceHelper.delete("eb_billrejectlog",filter11.toArray());
    }
}
