/*
 * Maintains per-model data lock records in eb_datalock. Each row ties a year, currency, version
 * and entity to an int whose binary digits, after a leading 1, mark which periods are locked.
 * buildCache decodes every row of a model into nested maps: key string, then entity number, then
 * period numbers. getDataLockMap and getDataLockData read those maps through DataLockCacheHelper
 * and expand parent periods into their leaves. saveDataLock replaces all rows of one key inside a
 * new transaction, writes lock and unlock entries to eb_datalocklog from a diff against the stored
 * rows, and then clears the model's cache; updatePeriods re-encodes stored masks when the period
 * list changes.
 */
package kd.epm.eb.common.datalock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.datalock.DataLockUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

public class DataLockService {

    /**
     * Shared by every method; the log-building helpers also send bean copy failures here instead
     * of rethrowing them.
     */
    private static final Log log = LogFactory.getLog(DataLockService.class);
    /**
     * Prefix for the error log written when getDataLockMap receives an incomplete filter.
     */
    private static final String LOGTAG = "DATALOCKLOG";
    /**
     * Eagerly created singleton; the class keeps no mutable fields, so the one instance can serve
     * all callers.
     */
    private static final DataLockService instance = new DataLockService();

    private DataLockService() {
    }

    /**
     * Only way to obtain the service, because the constructor is private.
     */
    public static DataLockService getInstance() {
        return instance;
    }

    /**
     * 查询数据库数据构造基础数据锁定缓存对象
     *
     * @param modelId
     * @return
     */
    public Map<String, Map<String, Set<String>>> buildCache(Long modelId) {

        // 存储数据锁定结果集 | 数据锁定KEY, 数据锁定Entity, 数据锁定明细期间集合 |
        Map<String, Map<String, Set<String>>> dataLockMap = new HashMap<>(16);

        // Entry point of buildCache: the leaf period list fetched next fixes the meaning of every
        // bit position in periodbinary, so it must be read before any row is decoded.
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        final List<String> leafPeriods = DataLockUtils.getPeriods(modelCache, false);

        // 1.查询模型下所有数据锁定数据
        QFilter qFilter = new QFilter("model", "=", modelId);

        // The sort by year, currency and version puts rows of the same key next to each other, and
        // the loop relies on that: a key that reappeared later would get a fresh map whose put
        // replaces the earlier one.
        DataSet dataSet = QueryServiceHelper.queryDataSet("buildDataLockCache", "eb_datalock",
                "id,year.number,currency.number,version.number,entity.number,periodbinary", qFilter.toArray(),
                "year,currency,version");

        // Tracks the key of the current run of rows, and cache is that key's entity map; both
        // change together whenever the key changes.
        DataLockKey dataLockKey = null;
        Map<String, Set<String>> cache = null;
        LogStats logStats = new LogStats("datalockbuildcache" + leafPeriods.toString());
        // The expected bit count: a valid row has periodSize digits plus the leading sentinel 1.
        int periodSize = leafPeriods.size();
        // Ids of rows whose mask length no longer matches the leaf period count; they are deleted
        // after the DataSet is closed.
        List<Long> needDelete = new ArrayList<>(16);
        try {
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String currYear = next.getString("year.number");
            String currCurrency = next.getString("currency.number");
            String currVersion = next.getString("version.number");
            // A new group starts on the first row or when any of the three numbers differs;
            // EqualsBuilder compares them null-safely.
            if (dataLockKey == null || !new EqualsBuilder()
                    .append(dataLockKey.getYear(), currYear)
                    .append(dataLockKey.getCurrency(), currCurrency)
                    .append(dataLockKey.getVersion(), currVersion).isEquals()) {
                // The map is registered before any entity is checked, so a key whose rows all lack
                // an entity still appears with an empty map.
                dataLockKey = new DataLockKey(currYear, currCurrency, currVersion);
                cache = new HashMap<>(16);
                dataLockMap.put(dataLockKey.toString(), cache);
            }
            String entityNumber = next.getString("entity.number");
            // Rows without an entity number add nothing to the group.
            if (StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            Integer periodbinary = next.getInteger("periodbinary");
            // toBinaryString drops leading zeros, which is why a 1 is always stored in front of
            // the period bits: it keeps the digit count equal to periodSize + 1.
            String binaryString = Integer.toBinaryString(periodbinary);
            Set<String> periods = new HashSet<>(16);
            char[] chars = binaryString.toCharArray();
            // Example: with 3 leaf periods a valid mask has 4 digits; a value of 6 ("110", 3
            // digits) would be queued for deletion here.
            if (chars.length != periodSize + 1) {
                //二进制位数与当前明细期间数量不一致，记为待删除的异常数据
                needDelete.add(next.getLong("id"));
                continue;
            }
            // Digit i + 1 belongs to leafPeriods.get(i). Example: periods P1, P2, P3 and value 13
            // ("1101") give {P1, P3}.
            for (int i = 0; i < periodSize; i++) {
                String period = leafPeriods.get(i);
                char aChar = chars[i + 1];
                if (aChar == '1') {
                    periods.add(period);
                }
            }
            if (cache != null) {
                cache.put(entityNumber, periods);
            }
            // Records key, entity, raw bits and decoded periods for the single info log line
            // written after the loop.
            logStats.addInfo(dataLockKey.toString() + ',' + entityNumber + ',' + binaryString + periods.toString());
        }
        } finally {
            // Closed in finally so the DataSet is released even if decoding throws.
            dataSet.close();
        }

        // The cleanup runs only after the loop has finished reading, so the rows being deleted are
        // not read during the scan.
        if (needDelete.size() > 0) {
            //异常数据清理掉
            DeleteServiceHelper.delete("eb_datalock", new QFilter("id", "in", needDelete).toArray());
        }
        log.info(logStats.toString());

        return dataLockMap;
    }

    /**
     * 期间变更, 变更被锁定日志需要转换成新期间需要勾选
     *
     * @param modelId
     * @param oldPeriods
     * @param newPeriods
     */
    public void updatePeriods(long modelId, List<String> oldPeriods, List<String> newPeriods) {
        // Loads every lock row of the model, with only periodbinary, re-encodes each in memory and
        // saves them all in one call; an empty result skips the save.
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_datalock", "periodbinary", qFilter.toArray());
        if (load != null && load.length > 0) {
            for (DynamicObject doj : load) {
                updatePeriod(oldPeriods, newPeriods, doj);
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * 期间变更, 变更被锁定日志需要转换成新期间需要勾选
     *
     * @param oldPeriods 旧期间
     * @param newPeriods 新期间
     * @param doj        eb_datalock 数据锁定数据
     */
    public void updatePeriod(List<String> oldPeriods, List<String> newPeriods, DynamicObject doj) {
        // Decodes the mask against oldPeriods and re-encodes it against newPeriods, keeping the
        // locked state of each period found in both lists by period number. The mask must have at
        // least oldPeriods.size() + 1 digits for the index below to stay in range.
        int periodbinary = doj.getInt("periodbinary");
        String binaryString = Integer.toBinaryString(periodbinary);
        Set<String> periods = new HashSet<>(16);
        char[] chars = binaryString.toCharArray();
        for (int i = 0; i < oldPeriods.size(); i++) {
            String period = oldPeriods.get(i);
            // Skips index 0, the sentinel digit; digit i + 1 is oldPeriods.get(i).
            char aChar = chars[i + 1];
            if (aChar == '1') {
                periods.add(period);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Restores the sentinel so the new mask again has newPeriods.size() + 1 digits. Example:
        // old [P1, P2, P3] with 13 gives {P1, P3}; new [P1, P3, P4] builds "1110", which is 14.
        sb.append('1');
        for (String newPeriod : newPeriods) {
            sb.append(periods.contains(newPeriod) ? '1' : '0');
        }
        // 二进制数值
        Integer periodInt = Integer.parseInt(sb.toString(), 2);
        // The value fits an int only while newPeriods has at most 30 entries, since the sentinel
        // takes one of the 31 usable bits.
        doj.set("periodbinary", periodInt);
    }

    /**
     * @param modelId         模型
     * @param dataLockKey     基础串 (年,币,版本)
     * @param dataLockEntitys 数据锁定实体明细
     */
    public void saveDataLock(long modelId, DataLockKey dataLockKey, List<DataLockEntry> dataLockEntitys) {
        // Each part of the key is parsed as a Long id here, so the key must carry numeric ids; a
        // non-numeric part throws NumberFormatException before anything is written.
        Long dataLockYear = Long.valueOf(dataLockKey.getYear());
        Long dataLockCurrency = Long.valueOf(dataLockKey.getCurrency());
        Long dataLockVersion = Long.valueOf(dataLockKey.getVersion());

        // One filter serves three steps: reading the old rows for the log diff, and deleting all
        // existing rows of this key before the new ones are inserted.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("year", "=", dataLockYear);
        qFilter.and("currency", "=", dataLockCurrency);
        qFilter.and("version", "=", dataLockVersion);

        // The log has to be computed before the delete below, because it compares the incoming
        // entries with the rows currently stored.
        List<DataLockLogEntry> dataLockLog = getDataLockLog(modelId, dataLockKey, dataLockEntitys, qFilter);

        List<DynamicObject> dataLockObjs = new ArrayList<>(16);

        // One new row per entry. The rows of the key are fully replaced, so an entity left out of
        // the list ends up with no row and is logged as unlocked.
        for (DataLockEntry entity : dataLockEntitys) {
            DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_datalock");
            doj.set("model", modelId);
            doj.set("year", dataLockYear);
            doj.set("currency", dataLockCurrency);
            doj.set("version", dataLockVersion);
            doj.set("entity", entity.getEntityId());
            doj.set("periodbinary", entity.getPeriodInt());
            dataLockObjs.add(doj);
        }

        // All log rows of one save share the same executor and timestamp.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> dataLockLogObjs = new ArrayList<>(16);
        for (DataLockLogEntry dataLockLogEntry : dataLockLog) {
            DynamicObject dataLockLogObj = BusinessDataServiceHelper.newDynamicObject("eb_datalocklog");
            dataLockLogObj.set("model", modelId);
            dataLockLogObj.set("year", dataLockYear);
            dataLockLogObj.set("currency", dataLockCurrency);
            dataLockLogObj.set("version", dataLockVersion);
            dataLockLogObj.set("entity", dataLockLogEntry.getEntity());
            dataLockLogObj.set("period", dataLockLogEntry.getPeriods());
            dataLockLogObj.set("executor", userId);
            dataLockLogObj.set("executeoperation", dataLockLogEntry.getType().getStatus());
            dataLockLogObj.set("executetime", now);
            dataLockLogObjs.add(dataLockLogObj);
        }

        // Delete and inserts run in a new transaction of their own. A failure marks it for
        // rollback and is rethrown as KDBizException carrying only the message. The model's data
        // lock cache is cleared only after the transaction closes.
        try (TXHandle tx = TX.requiresNew("saveDataLock")) {
            try {
                // 删除之前的数据
                DeleteServiceHelper.delete("eb_datalock", qFilter.toArray());

                // An empty entry list is valid: it just removes every lock row of the key.
                if (!dataLockObjs.isEmpty()) {
                    SaveServiceHelper.save(dataLockObjs.toArray(new DynamicObject[0]));
                }
                if (!dataLockLogObjs.isEmpty()) {
                    SaveServiceHelper.save(dataLockLogObjs.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                // Without markRollback, closing the handle would not undo a delete that already
                // ran.
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

        // 清除缓存
        DataLockCacheHelper.clearDataLock(modelId);
    }

    /**
     * @param modelId         模型
     * @param dataLockKey     基础串
     * @param entitys         数据锁定实体
     * @param qFilter
     * @return 数据锁定日志记录集合
     */
    private List<DataLockLogEntry> getDataLockLog(long modelId, DataLockKey dataLockKey, List<DataLockEntry> entitys,
                                                  QFilter qFilter) {

        // Diffs stored rows against incoming entries per entity id. Collectors.toMap throws
        // IllegalStateException if the stored rows repeat an entity.
        List<DataLockEntry> historyDatas = getDataLockHistoryData(qFilter);

        Map<Long, Integer> historyMap = historyDatas.stream().collect(
                Collectors.toMap(DataLockEntry::getEntityId, DataLockEntry::getPeriodInt));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Bit position i of a mask is read as periods.get(i - 1) in this sorted period member
        // list; only leaf members are ever named in a log.
        List<Member> periods = modelCacheHelper.getMemberSort(SysDimensionEnum.Period.getNumber(),
                "Period", RangeEnum.ALL_EXCLUDE.getIndex());
        List<DataLockLogEntry> dataLockLogEntries = new ArrayList<>(10);

        for (DataLockEntry entity : entitys) {
            // Removing the match leaves, after the loop, only entities that were stored but are
            // absent from the new list, which the later branch logs as deleted rows.
            Integer historyPeriodInt = historyMap.remove(entity.getEntityId());
            if (historyPeriodInt == null) {
                //此行数据为新增数据
                DataLockLogEntry dataLockLogEntry = appendDataLockLogWhileAddRow(dataLockKey, periods, entity);
                dataLockLogEntries.add(dataLockLogEntry);
                continue;
            }
            // Equal masks produce no log, so resaving unchanged rows writes nothing to
            // eb_datalocklog.
            if (!historyPeriodInt.equals(entity.getPeriodInt())) {
                //记录锁定和解锁所对应的日志
                appendDataLockLogWhileRowChange(dataLockKey, periods, dataLockLogEntries, entity, historyPeriodInt);
            }
        }
        // Each remaining entity gets an unlock entry for the leaf periods it had locked.
        if (!historyMap.isEmpty()) {
            //表示行被删除
            historyMap.forEach((entityId, periodInteger) ->
                    appendDataLockRowWhileRowDelete(dataLockKey, periods, dataLockLogEntries, entityId, periodInteger));
        }

        return dataLockLogEntries;
    }

    /**
     * 行删除产生的 数据锁定解锁日志
     *
     * @param dataLockKey
     * @param periods
     * @param dataLockLogEntries
     * @param entityId
     * @param periodInteger
     */
    private void appendDataLockRowWhileRowDelete(DataLockKey dataLockKey, List<Member> periods, List<DataLockLogEntry> dataLockLogEntries, Long entityId, Integer periodInteger) {
        // Copies same-named properties (the key fields) from dataLockKey; a copy failure is only
        // logged, and the entry continues without them.
        DataLockLogEntry dataLockLogEntry = new DataLockLogEntry();
        try {
            org.apache.commons.beanutils.BeanUtils.copyProperties(dataLockLogEntry, dataLockKey);
        } catch (Exception e) {
            log.error(e);
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Example: 5 is "101", so only digit 2 is set and periods.get(1) is named if it is a leaf.
        String binaryString = Integer.toBinaryString(periodInteger);
        char[] chars = binaryString.toCharArray();
        for (int i = 1; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == '1') {
                Member member = periods.get(i - 1);
                if (member.isLeaf()) {
                    stringBuilder.append(member.getName()).append(',');
                }
            }
        }
        // Drops the trailing comma; a row that locked no leaf period produces no entry.
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
            dataLockLogEntry.setEntity(entityId);
            dataLockLogEntry.setType(DataLockLogEntry.Type.unlock);
            dataLockLogEntry.setPeriods(stringBuilder.toString());
            dataLockLogEntries.add(dataLockLogEntry);
        }
    }

    /**
     * 锁定行变化产生的 数据锁定解锁日志
     *
     * @param dataLockKey
     * @param periods
     * @param dataLockLogEntries
     * @param entity
     * @param integer
     */
    private void appendDataLockLogWhileRowChange(DataLockKey dataLockKey, List<Member> periods, List<DataLockLogEntry> dataLockLogEntries, DataLockEntry entity, Integer integer) {
        // Compares old and new masks digit by digit, producing up to two entries: one naming newly
        // locked periods and one naming newly unlocked periods.
        DataLockLogEntry dataLockLogEntry = new DataLockLogEntry();
        try {
            org.apache.commons.beanutils.BeanUtils.copyProperties(dataLockLogEntry, dataLockKey);
        } catch (Exception e) {
            log.error(e);
        }
        StringBuilder lockSb = new StringBuilder();
        StringBuilder unlockSb = new StringBuilder();
        // oldChars is indexed with the same i, so both masks must have the same digit count, which
        // holds when both were built with the sentinel over the same period count.
        int periodInt = entity.getPeriodInt();
        String binaryString = Integer.toBinaryString(periodInt);
        char[] chars = binaryString.toCharArray();
        String oldBinaryString = Integer.toBinaryString(integer);
        char[] oldChars = oldBinaryString.toCharArray();
        for (int i = 1; i < chars.length; i++) {
            char aChar = chars[i];
            char oldChar = oldChars[i];
            // Example: old 13 "1101" and new 11 "1011": digit 1 went 1 to 0, unlocking
            // periods.get(0); digit 2 went 0 to 1, locking periods.get(1); digit 3 is unchanged.
            if (aChar != oldChar) {
                Member member = periods.get(i - 1);
                if (member.isLeaf()) {
                    if (aChar == '0') {
                        unlockSb.append(member.getName()).append(',');
                    } else {
                        lockSb.append(member.getName()).append(',');
                    }
                }
            }
        }
        // The lock entry reuses the object that already carries the copied key fields.
        if (lockSb.length() > 0) {
            // 有勾选日志
            lockSb.setLength(lockSb.length() - 1);
            dataLockLogEntry.setEntity(entity.getEntityId());
            dataLockLogEntry.setPeriods(lockSb.toString());
            dataLockLogEntry.setType(DataLockLogEntry.Type.lock);
            dataLockLogEntries.add(dataLockLogEntry);
        }

        if (unlockSb.length() > 0) {
            // 有解锁日志
            DataLockLogEntry dataLockLogEntry1 = new DataLockLogEntry();
            try {
                // Copies from the lock entry to pick up the key fields; entity, periods and type
                // are then overwritten, so this works whether or not a lock entry was filled.
                org.apache.commons.beanutils.BeanUtils.copyProperties(dataLockLogEntry1, dataLockLogEntry);
            } catch (Exception e) {
                log.error(e);
            }
            unlockSb.setLength(unlockSb.length() - 1);
            dataLockLogEntry1.setEntity(entity.getEntityId());
            dataLockLogEntry1.setPeriods(unlockSb.toString());
            dataLockLogEntry1.setType(DataLockLogEntry.Type.unlock);
            dataLockLogEntries.add(dataLockLogEntry1);
        }
    }

    /**
     * 获取新增行的 数据锁定解锁日志
     *
     * @param dataLockKey
     * @param periods
     * @param entity
     * @return
     */
    private DataLockLogEntry appendDataLockLogWhileAddRow(DataLockKey dataLockKey,
                                                          List<Member> periods, DataLockEntry entity) {
        // A new row yields exactly one entry: lock, naming its locked leaf periods, when at least
        // one leaf bit is set; otherwise unlock, naming every leaf period.
        DataLockLogEntry dataLockLogEntry = new DataLockLogEntry();
        try {
            org.apache.commons.beanutils.BeanUtils.copyProperties(dataLockLogEntry, dataLockKey);
        } catch (Exception e) {
            log.error(e);
        }
        StringBuilder lockSb = new StringBuilder();
        StringBuilder unlockSb = new StringBuilder();

        int periodInt = entity.getPeriodInt();
        String binaryString = Integer.toBinaryString(periodInt);
        char[] chars = binaryString.toCharArray();
        // Digit 0 is the sentinel, so digit i maps to periods.get(i - 1), as in the other helpers.
        for (int i = 1; i < chars.length; i++) {
            char aChar = chars[i];
            Member member = periods.get(i - 1);
            if (member.isLeaf()) {
                if (aChar == '1') {
                    lockSb.append(member.getName()).append(',');
                } else {
                    unlockSb.append(member.getName()).append(',');
                }
            }
        }

        // When locked periods exist, the unlock list is discarded rather than logged.
        if (lockSb.length() > 0) {
            lockSb.setLength(lockSb.length() - 1);
            dataLockLogEntry.setType(DataLockLogEntry.Type.lock);
            dataLockLogEntry.setPeriods(lockSb.toString());
        } else {
            // Reached only when no leaf bit is set, so here the unlock list holds every leaf
            // period.
            unlockSb.setLength(unlockSb.length() - 1);
            dataLockLogEntry.setType(DataLockLogEntry.Type.unlock);
            dataLockLogEntry.setPeriods(unlockSb.toString());
        }
        // The entity is set in both branches, after the type and periods.
        dataLockLogEntry.setEntity(entity.getEntityId());
        return dataLockLogEntry;
    }

    /**
     * 历史数据
     *
     * @param qFilter
     * @return
     */
    private List<DataLockEntry> getDataLockHistoryData(QFilter qFilter) {
        // Reads the entity id and mask of every row that matches the filter it is given;
        // saveDataLock passes its model and key filter. Try-with-resources closes the DataSet.
        List<DataLockEntry> dataLockEntitys = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getDataLockHistoryData", "eb_datalock",
                "entity,periodbinary", qFilter.toArray(), null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dataLockEntitys.add(new DataLockEntry(row.getLong("entity"), row.getInteger("periodbinary")));
            }
        }
        return dataLockEntitys;
    }

    /**
     * 获取数据锁定解锁信息
     *
     * @param modelId
     * @param filters 年,币,版本
     * @return
     */
    public Map<DataLockKey, Map<String, Set<String>>> getDataLockMap(Long modelId, Map<String, Set<String>> filters) {

        // 存储数据锁定结果集 | 数据锁定KEY, 数据锁定Entity, 数据锁定明细期间集合 |
        Map<String, Map<String, Set<String>>> dataLockMap = DataLockCacheHelper.getDataLock(modelId);

        // An empty cached map means the model has no lock data, so no filter validation is needed.
        if (dataLockMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // Filters are keyed by system dimension number; each of the three sets must be present and
        // non-empty, or the call is logged and rejected.
        Set<String> yearSet = filters.get(SysDimensionEnum.Year.getNumber());
        Set<String> currencySet = filters.get(SysDimensionEnum.Currency.getNumber());
        Set<String> versionSet = filters.get(SysDimensionEnum.Version.getNumber());

        if (CollectionUtils.isEmpty(yearSet) || CollectionUtils.isEmpty(currencySet)
                || CollectionUtils.isEmpty(versionSet)) {
            log.error(LOGTAG
                    + ResManager.loadResFormat("数据锁定接口调用失败，参数错误:%1", "DataLockService_1", "epm-eb-budget", filters));
            throw new KDBizException(
                    ResManager.loadResFormat("数据锁定接口调用失败，参数错误:%1", "DataLockService_1", "epm-eb-budget", filters));
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<DataLockKey, Map<String, Set<String>>> returnDataLockMap = new HashMap<>();

        // Looks up every combination of the filter values; 2 years, 1 currency and 2 versions make
        // 4 lookups.
        for (String year : yearSet) {
            for (String currency : currencySet) {
                for (String version : versionSet) {
                    // The lookup inside uses toString of this key, so it only hits if that string
                    // matches the one built from numbers in buildCache.
                    DataLockKey dataLockKey = new DataLockKey(year, currency, version);

                    Map<String, Set<String>> stringSetHashMap = fillEntityAndPeriod(
                            dataLockMap, modelCache, dataLockKey, true);
                    // Combinations with no lock data are left out of the result rather than mapped
                    // to empty maps.
                    if (stringSetHashMap == null) {
                        continue;
                    }
                    returnDataLockMap.put(dataLockKey, stringSetHashMap);
                }
            }
        }

        return returnDataLockMap;
    }

    /**
     * 获取数据锁定解锁信息
     *
     * @param modelId
     * @param dataLockKey 基础串
     * @return 需要锁定的主体及明细期间集合
     */
    public Map<String, Set<String>> getDataLockData(Long modelId, DataLockKey dataLockKey) {
        // 存储数据锁定结果集 | 数据锁定KEY, 数据锁定Entity, 数据锁定明细期间集合 |
        Map<String, Map<String, Set<String>>> dataLockMap = DataLockCacheHelper.getDataLock(modelId);

        // Single-key variant. Blank key parts return an empty map instead of throwing, and the
        // expansion keeps parent periods and the stored entity numbers.
        if (dataLockMap.isEmpty()) {
            return Collections.emptyMap();
        }

        if (StringUtils.isEmpty(dataLockKey.getYear()) || StringUtils.isEmpty(dataLockKey.getCurrency())
                || StringUtils.isEmpty(dataLockKey.getVersion())) {
            return Collections.emptyMap();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // false keeps non-leaf periods and keys the result by the stored entity numbers, without a
        // member lookup.
        Map<String, Set<String>> stringSetHashMap = fillEntityAndPeriod(dataLockMap, modelCache, dataLockKey, false);
        if (stringSetHashMap == null) {
            return Collections.emptyMap();
        }

        return stringSetHashMap;
    }

    /**
     * 初始快照中数据锁定的信息
     *
     * @param dataLockMap 快照对象
     * @param modelCache  缓存对象
     * @param dataLockKey 基础串,用来从快照中获取到实际操作中期间与主体集合
     * @param isOnlyLeaf  true - 只要叶子期间
     * @return
     */
    private Map<String, Set<String>> fillEntityAndPeriod(
            Map<String, Map<String, Set<String>>> dataLockMap,
            IModelCacheHelper modelCache,
            DataLockKey dataLockKey,
            boolean isOnlyLeaf) {
        // 数据锁定Entity, 数据锁定明细期间集合 |
        Map<String, Set<String>> stringSetMap = dataLockMap.get(dataLockKey.toString());

        // null lets callers tell "no data for this key" apart from a built result.
        if (MapUtils.isEmpty(stringSetMap)) {
            return null;
        }

        // Builds a new map on every call, so the cached maps are never changed here.
        Map<String, Set<String>> stringSetHashMap = new HashMap<>();
        // 拿到快照中项目下(年,币,版本)的需要锁定的主体与期间集合, 对期间集合进行处理拿到父下所有的叶子期间集合
        for (Map.Entry<String, Set<String>> entry : stringSetMap.entrySet()) {
            // Resolves the stored period numbers to Period members; each non-leaf member is then
            // expanded into its leaf numbers.
            List<Member> members = modelCache.getMembers(SysDimensionEnum.Period.getNumber(), entry.getValue());

            Set<String> periodMembers = new HashSet<>();
            for (Member member : members) {
                if (member.isLeaf()) {
                    periodMembers.add(member.getNumber());
                    continue;
                }
                // Example: a quarter with three leaf months yields those three months, plus the
                // quarter itself only when isOnlyLeaf is false.
                if (!isOnlyLeaf) {
                    // 添加非叶子期间
                    periodMembers.add(member.getNumber());
                }
                List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
                periodMembers.addAll(leafOfNumbers);
            }
            // Entities with no matching member are skipped, so they do not appear in the result.
            if (isOnlyLeaf) {
                //此处需要处理下 entity维度根据编码拿出来的Member可能存在多个（代理节点），这时应该将数据锁定信息赋值在代理节点下！
                List<Member> entityMembers = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                        entry.getKey(), RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
                if (CollectionUtils.isEmpty(entityMembers)) {
                    continue;
                }
                // Every matching member receives the same Set instance, so changing the set for
                // one of them changes it for all of them.
                for (Member entityMember : entityMembers) {
                    stringSetHashMap.put(entityMember.getNumber(), periodMembers);
                }

            } else {
                // The stored entity number is used as the key as it is.
                stringSetHashMap.put(entry.getKey(), periodMembers);
            }
        }
        return stringSetHashMap;

    }


}
