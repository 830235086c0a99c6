/*
 * Moves spreadsheet values between a SpreadManager model and an OLAP cube. save walks each area
 * position, gathers changed cells and deleted dynamic-area values, and builds cell keys in this
 * order: row dimensions, then column dimensions, then an entity taken from view or page. Each key
 * is checked against data locks, and each position is written with its own saveData call. query
 * builds one select per position from view, page, row and column members, widens the entity,
 * period and currency filters where related members apply, and merges the results into one map.
 * updateCellValues writes that map back into the sheet cells, and genTuples and genDimKeySet
 * supply dimension/member pairs and dimension order to both paths.
 */
package kd.epm.eb.ebSpread.model.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.datalock.DataLockCache;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.ebBusiness.olap.IRelaMembSupplier;
import kd.epm.eb.ebBusiness.olap.OrgRelaMembSupplier;
import kd.epm.eb.ebBusiness.olap.OrgRelaProcessMembPool;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.Domain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.Book;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.util.FillDataUtils;

public final class MDDataHandleService {
    private final static Log log = LogFactory.getLog(MDDataHandleService.class);

    /**
     * Prefix that doLog puts before every logged query and result.
     */
    private static final String logStr = "ebReportCellSets:";

    /**
     * Linear scan for the Currency dimension number. It returns 10000 when that dimension is
     * absent, so the later check `currency_index < dest.length` fails for any realistic key length
     * and no currency replacement happens.
     */
    private static int getCurrencyIndex(String[] dimKey){
        for (int i =0; i < dimKey.length; i++) {
            if(StringUtil.equals(SysDimensionEnum.Currency.getNumber(),dimKey[i]) ){
                return i;
            }
        }

        return 10000;
    }

    /**
     * Maps the codes "EC" and "PC" to the first and second entries of virtualCurr, and returns any
     * other number unchanged. When either code appears, the list must hold at least two entries.
     */
    private static String replaceVirCurr(String virtualCurrNum, List<DimMember> virtualCurr){
        if(StringUtil.equals(virtualCurrNum,"EC")){
            return virtualCurr.get(0).getNumber();
        }else if(StringUtil.equals(virtualCurrNum,"PC")){
            return virtualCurr.get(1).getNumber();
        }
        return virtualCurrNum;
    }
    /**
     * Saves and then clears the deleted dynamic values held by the area manager.
     */
    public static void save(SpreadManager sm, Long modelId, String cubecatalog, IRelaMembSupplier<String, String> s) {
        save(sm, modelId, cubecatalog, s, true);
    }

    /**
     * 根据sm保存
     * @param sm
     */
    public static void save(SpreadManager sm, Long modelId, String cubecatalog, IRelaMembSupplier<String, String> s,
                            boolean needClearDynaDelVals) {
        // With no area positions there is nothing to save, and the deleted dynamic values are left
        // uncleared.
        if (sm.getAreaManager().getPositionSize() <= 0) {
            return;
        }

        List<Tuple<String, String>> viewTuples = genTuples(sm.getFilter().getViewPointDomain());
        List<Tuple<String, String>> pageTuples = genTuples(sm.getFilter().getPageDomain());

        // The entity tuple is removed from view/page, so it is not registered as a fixed
        // dimension. Its member is instead appended as the last slot of every cell key, matching
        // the entity number that is added last to dimKeySet below.
        Tuple<String, String> entityTuple = rejectEntityDim(viewTuples, pageTuples); //实体维不参与维度顺序排序
        boolean hasRelaProcessOnViewOrPageDim = hasRelaProcessOnViewOrPageDim(viewTuples, pageTuples); //实体关联单据

        // Must run before getDelDynaValsByPos is read below, because it prunes deleted values
        // whose key still exists as a cell in the sheet.
        HashMultimap<PositionInfo, Tuple<String[], Object>> kvMaps = genCellSetParams(sm);

        // Shared across all positions and cells. It is seeded with the fixed view/page members,
        // and each cell then overwrites its own dimension entries before the lock check.
        Map<String, String> memberMap = new HashMap<>(16);
        SaveCommandInfo info = new SaveCommandInfo();

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-ebBatchSave-open");
        ShrekIdCodeUtils.setTraceInfo(info, ShrekIdCodeUtils.getDefaultIdCodes(stats));
        stats.addInfo("end-ebBatchSave-open");
        log.info(stats.toString());
        // info is created once, so fixed dimensions are added once. Only setDimensions changes per
        // position.
        addFiexdDimension(info, memberMap, viewTuples);
        addFiexdDimension(info, memberMap, pageTuples);

        info.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> tuple = entry.getValue();
            List<Tuple<String, String>> rowTuples = genTuples(tuple.k);
            List<Tuple<String, String>> colTuples = genTuples(tuple.v);

            // A position without row or column members cannot form a full key and is skipped.
            if (rowTuples.isEmpty() || colTuples.isEmpty()) {
                continue;
            }

            List<String> dimKeySet = genDimKeySet(rowTuples, colTuples);
            // Copy taken before the entity is appended, so the process/entity index lookups find
            // those dimensions only when they sit on rows or columns.
            List<String> originalDimKeySet = new ArrayList<>(dimKeySet);

            if (entityTuple != null) {
                dimKeySet.add(entityTuple.k);
            }
            // 找出行列单据维度索引
            int process_index = getDimIndexOnRowColDim(originalDimKeySet, DimTypesEnum.PROCESS);
            int entity_index = getDimIndexOnRowColDim(originalDimKeySet, DimTypesEnum.ENTITY);
            String[] dimKey = dimKeySet.toArray(new String[0]);

            int currency_index = getCurrencyIndex(dimKey);
            // Requires the supplier to be an OrgRelaMembSupplier; any other implementation fails
            // with ClassCastException here.
            List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(((OrgRelaMembSupplier)s).get_mainOrgId());

            info.setDimensions(dimKey);

            // Guava's removeAll returns the changed values for this position (empty, not null,
            // when there are none) and drops them from kvMaps.
            Set<Tuple<String[], Object>> kvSets = kvMaps.removeAll(entry.getKey());
            Set<Tuple<String[], Object>> dynaDelKvSets = sm.getAreaManager().getDelDynaValsByPos(entry.getKey());

            // Filters dynaDelKvSets in place before the merge, so deleted values that fail the
            // member check are never written.
            checkMemberExit(entry,dimKeySet,dynaDelKvSets,cubecatalog);

            // Skips the save call entirely when a position has neither changed nor deleted values.
            if ((kvSets == null || kvSets.isEmpty()) && (dynaDelKvSets == null || dynaDelKvSets.isEmpty())) {
                continue;
            }
            //合并修改值和删除值
            if (kvSets != null && !kvSets.isEmpty()) {
                if (dynaDelKvSets != null && !dynaDelKvSets.isEmpty()) {
                    if (kvSets != null && !kvSets.isEmpty()) {
                        Map<String, Tuple<String[], Object>> snapshot = new HashMap<>();
                        Map<String, Tuple<String[], Object>> dynaSnapshot = new HashMap<>();
                        kvSets.forEach(t -> snapshot.put(Joiner.on("|").join(t.k), t));
                        dynaDelKvSets.forEach(t -> dynaSnapshot.put(Joiner.on("|").join(t.k), t));
                        dynaSnapshot.entrySet().forEach(e -> snapshot.putIfAbsent(e.getKey(), e.getValue()));
                        kvSets = new HashSet<>(snapshot.values());
                    }
                }
            } else {
                kvSets = dynaDelKvSets;
            }

            CellSet cellSets = new CellSet(dimKey, new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            // Lock cache is built per position from the model and consulted with the full member
            // map of each cell.
            DataLockCache dataLockCache = DataLockCache.init(modelId);

            // Four key shapes: entity from view/page with or without a related process, and entity
            // on row/column with or without one. In the related cases the entity member is mapped
            // through s.access.
            for (Tuple<String[], Object> t : kvSets) {
                if (entityTuple != null) {
                    // A related process on view/page, or one found in this cell's process slot,
                    // means the entity member is replaced by its related member before being
                    // appended.
                    if (hasRelaProcessOnViewOrPageDim || (process_index != -1 && OrgRelaProcessMembPool.isRelaProcess(t.k[process_index]))) {//视图或页面有关联单据
                        String[] dest = appendOrgMemb(t.k, s.access(entityTuple.v));
                        if(currency_index < dest.length){
                            dest[currency_index] = replaceVirCurr(dest[currency_index],virtualCurr);
                        }
                        appendInMemberMap(dimKey, dest, memberMap);
                        if (!dataLockCache.checkLock(memberMap)) {
                            cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
                        }else{
                            log.info("datalock_"+memberMap);
                            // The first locked cell aborts the whole save. Positions handled in
                            // earlier iterations have already been passed to saveData.
                            throw new KDBizException(ResManager.loadKDString("变更的数据中有数据锁定的数据，本次操作无效", "", "", new Object[0]));
                        }
                    }else {
                        // Plain case: the view/page entity member is appended unchanged.
                        String[] dest = appendOrgMemb(t.k, entityTuple.v);
                        if(currency_index < dest.length){
                            dest[currency_index] = replaceVirCurr(dest[currency_index],virtualCurr);
                        }
                        appendInMemberMap(dimKey, dest, memberMap);
                        if (!dataLockCache.checkLock(memberMap)) {
                            cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
                        }else{
                            log.info("datalock_"+memberMap);
                            throw new KDBizException(ResManager.loadKDString("变更的数据中有数据锁定的数据，本次操作无效", "", "", new Object[0]));
                        }
                    }
                } else {
                    // Entity is already inside t.k here, so the key is used as is.
                    if(!hasRelaProcessOnViewOrPageDim && (process_index == -1 || !OrgRelaProcessMembPool.isRelaProcess(t.k[process_index]))) {
                        appendInMemberMap(dimKey, t.k, memberMap);
                        if (!dataLockCache.checkLock(memberMap)) {
                            //兼容实体作为行或列维度情况
                            cellSets.set(t.k, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
                        }else{
                            log.info("datalock_"+memberMap);
                            throw new KDBizException(ResManager.loadKDString("变更的数据中有数据锁定的数据，本次操作无效", "", "", new Object[0]));
                        }
                    }else{
                        // Writes the mapped entity into the tuple's own array rather than a copy.
                        // entity_index refers to the row/column entity slot.
                        String[] dest = t.k;
                        dest[entity_index] = s.access(dest[entity_index]);
                        appendInMemberMap(dimKey, dest, memberMap);
                        if (!dataLockCache.checkLock(memberMap)) {
                            cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
                        }else{
                            log.info("datalock_"+memberMap);
                            throw new KDBizException(ResManager.loadKDString("变更的数据中有数据锁定的数据，本次操作无效", "", "", new Object[0]));
                        }
                    }
                }
            }

            OlapServiceHelper.saveData(info, cellSets, cubecatalog,true, false);
        }
        //清空已删除维度值
        if (needClearDynaDelVals) {
            // Runs once after every position has been saved. Passing false keeps the deleted
            // values for a later call.
            sm.getAreaManager().clearDynaDelVals();
        }

    }

    /**
     * Pairs dimension numbers with key members by index. dest must be at least as long as dimKey.
     */
    private static void appendInMemberMap(String[] dimKey, String[] dest, Map<String, String> memberMap) {
        for (int i = 0; i < dimKey.length; i++) {
            String dimNumber = dimKey[i];
            memberMap.put(dimNumber, dest[i]);
        }
    }

    /**
     * For each floated dimension of the position's base points, collects the members used by the
     * deleted values and checks them in one batch call per dimension. Every deleted tuple holding
     * any member returned by that check is then removed from dynaDelKvSets.
     */
    private static void checkMemberExit(Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry, List<String> dimKeySet, Set<Tuple<String[], Object>> dynaDelKvSets, String cubecatalog) {
        if (dynaDelKvSets == null) {
            return;
        }
        // Maps a slot in dimKeySet to the dimension number of a floated inner line.
        Map<Integer, String> indexmap = new HashMap<>();
        for (BasePointInfo bp : entry.getKey().getBasePoints()) {
            for (BasePointInnerLineInfo bin : bp.getBasePointInnerLineInfo()) {
                if (bin.isFloated()) {
                    int index = dimKeySet.indexOf(bin.getDimension().getNumber());
                    indexmap.put(index, bin.getDimension().getNumber());
                }
            }
        }

        // Gathers, per slot, the distinct members found across all deleted tuples so that each
        // dimension needs only one OLAP call.
        HashMultimap multimap = HashMultimap.create();
        for (Tuple<String[], Object> tt : dynaDelKvSets) {
            for (Integer integer : indexmap.keySet()) {
                int i = integer.intValue();
                multimap.put(i, tt.k[i]);
            }
        }
        Map<Integer, List<String>> unExit = new HashMap<>(indexmap.size());
        for (Entry<Integer, String> tempEntry : indexmap.entrySet()) {
            int index = tempEntry.getKey().intValue();
            // The returned members are the ones that mark a deleted tuple for removal below.
            Object[] un = OlapServiceHelper.batCheckMemberIsExistOlap(tempEntry.getValue(), (String[]) multimap.get(index).toArray(new String[]{}), cubecatalog);
            String[] unString = Arrays.asList(un).toArray(new String[]{});
            unExit.put(index, Arrays.asList(unString));
        }

        Set<Tuple<String[], Object>> dels = new HashSet<>();
        for (Tuple<String[], Object> tt : dynaDelKvSets) {
            for (Integer integer : indexmap.keySet()) {
                int i = integer.intValue();
                // One matching slot is enough to drop the tuple, hence the break.
                boolean del = unExit.get(i).contains(tt.k[i]);
                if (del) {
                    dels.add(tt);
                    break;
                }
            }
        }
        dynaDelKvSets.removeAll(dels);
    }

    /**
     * Returns a new array one slot longer, with orgMember last. src is left untouched.
     */
    private static String[] appendOrgMemb(String[] src, String orgMember) {
        String[] dest = new String[src.length + 1];
        System.arraycopy(src, 0, dest, 0, src.length);
        dest[dest.length - 1] = orgMember;
        return dest;
    }

    /**
     * Index of the first exact match of the dimension number, or -1 when absent.
     */
    private static int getDimIndexOnRowColDim(List<String> crossKeySet, DimTypesEnum dimTypesEnum) {
        int size = crossKeySet.size();
        for (int i = 0; i < size; i++) {
            if (crossKeySet.get(i).equals(dimTypesEnum.getNumber())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Registers each view/page pair as a fixed dimension of the save command and records it in
     * memberMap for lock checks.
     */
    private static void addFiexdDimension(SaveCommandInfo info,
        Map<String, String> memberMap, List<Tuple<String, String>> tuples) {
        for (Tuple<String, String> t : tuples) {
            info.addfixedDimension(new String[]{t.k, t.v});
            memberMap.put(t.k, t.v);
        }
    }

    /**
     * remove the entity dimension tuple from the view tuples, or else from the page tuples, and return it
     * @param viewTuples
     * @param pageTuples
     * @return
     */
    private static Tuple<String, String> rejectEntityDim(List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
        // Mutates the given lists: the matched tuple is removed so it does not become a fixed
        // dimension.
        Tuple<String, String> entityTuple = null;

        //实体维不参与维度顺序排序，然后放在最后
        for (int i = viewTuples.size() - 1; i >= 0; i--) {
            if (viewTuples.get(i).k.equals(DimTypesEnum.ENTITY.getNumber())) {
                entityTuple = viewTuples.remove(i);
                break;
            }
        }

        if (entityTuple != null) {
            return entityTuple;
        }
        for (int i = pageTuples.size() - 1; i >= 0; i--) {
            if (pageTuples.get(i).k.equals(DimTypesEnum.ENTITY.getNumber())) {
                entityTuple = pageTuples.remove(i);
                return entityTuple;
            }
        }
        return entityTuple;
    }

    /**
     * True when any Process tuple in view or page holds a related process member.
     */
    private static boolean hasRelaProcessOnViewOrPageDim(List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
        boolean has = viewTuples.stream().anyMatch(
                p -> p.k.equals(DimTypesEnum.PROCESS.getNumber()) && OrgRelaProcessMembPool
                        .isRelaProcess(p.v));
        if (has) {
            return true;
        }
        return pageTuples.stream().anyMatch(
                p -> p.k.equals(DimTypesEnum.PROCESS.getNumber()) && OrgRelaProcessMembPool
                        .isRelaProcess(p.v));
    }

    /**
     *  没有特别说明行列都包括 “实体”维度
     * @param sm
     * @param cube
     * @param s
     * @return
     */
    public static Map<String, Object> query(SpreadManager sm, String cube, IRelaMembSupplier<String, String> s, List<DimMember> virtualCurr) {
        return query(sm, cube, s, null, virtualCurr);
    }

    /**
     *  没有特别说明行列都包括 “实体”维度
     * @param sm
     * @param cube
     * @param orgSupplier
     * @param periodSupplier
     * @return
     */
    public static Map<String, Object> query(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier, List<DimMember> virtualCurr) {
        // No positions yields an empty map rather than a query.
        if (sm.getAreaManager().getPositionSize() <= 0) {
            return new HashMap<String, Object>(0);
        }
        List<Tuple<String, String>> rowTuples = null;
        List<Tuple<String, String>> colTuples = null;
        String[] measureKeys = new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
        Map<String,Object> allSets = new HashMap<>();
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            rowTuples = genTuples(sm.getAreaManager().getRowDimDoman(e.getKey()));
            colTuples = genTuples(sm.getAreaManager().getColDimDomain(e.getKey()));
            // Positions lacking row or column members are skipped, as in save.
            if(rowTuples.size() == 0 || colTuples.size() == 0) {
                continue;
            }
            // Select dimensions come only from rows and columns. View and page members act purely
            // as filters.
            List<String> selectDimKey = genDimKeySet(rowTuples, colTuples);
            SelectCommandInfo queryInfo = new SelectCommandInfo();
            queryInfo.addDims(selectDimKey.toArray(new String[0]));
            queryInfo.addMeasures(measureKeys);

            // Filters are added for view, page, row and column domains in that order, one filter
            // per dimension in each.
            buildQueryFilter(sm.getFilter().getViewPointDomain(), queryInfo);
            buildQueryFilter(sm.getFilter().getPageDomain(), queryInfo);
            buildQueryFilter(e.getValue().k, queryInfo);
            buildQueryFilter(e.getValue().v, queryInfo);
            // With exactly two virtual currencies and Currency selected, both virtual currency
            // numbers are added to the Currency filter, so cells stored under them are also
            // returned.
            if(virtualCurr != null && virtualCurr.size()==2){
                if(selectDimKey.contains("Currency")){
                    queryInfo.getFilter().stream().filter(p->"Currency".equals(p.getName()))
                            .forEach(p->p.addAllValues(Arrays.asList(virtualCurr.get(0).getNumber(),virtualCurr.get(1).getNumber())));
                }
            }
            // Entity filters are widened only when some Process filter value is a related process.
            if (existRelaProcess(queryInfo)) {
                appendOrgRelaMemb(queryInfo, orgSupplier);
            }
            if (periodSupplier != null) {
                appendPeriodRelaMemb(queryInfo, periodSupplier);
            }
            doLog(StringUtils.join(new String[] {queryInfo.toString(),
                " RPTName: ", sm.getBook().iterator().next().getSheetName(), " : cube:", cube}));
            // Results of every position merge into one map, and a later position overwrites an
            // earlier one on the same key.
            allSets.putAll(OlapServiceHelper.queryData(queryInfo, cube));
        }
        doLog(StringUtils.join(new String[] {allSets.toString(),
            " RPTName: ", sm.getBook().iterator().next().getSheetName(), " : cube:", cube}));
        return allSets;
    }

    /**
     * Appends the current user name and a second-precision timestamp to the logged text.
     */
    private static void doLog(String info) {
        log.info(
            StringUtils.join(new String[] {logStr, info, RequestContext.get().getUserName(),
                "_", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())}));
    }

    /**
     * Rewrites every Entity filter. If the first Process filter holds only related processes, each
     * entity is replaced by its related member; otherwise both are kept. For example, with E1
     * mapped to R1, the filter becomes [R1] or [E1, R1].
     */
    private static void appendOrgRelaMemb(SelectCommandInfo queryInfo,
        IRelaMembSupplier<String, String> s) {
        //判断当前是否全部是关联实体
        Optional<DimensionFilterItem> opt = queryInfo.getFilter().stream().filter(p -> DimTypesEnum.PROCESS.getNumber().equals(p.getName())).findFirst();
        // Stays false when there is no Process filter, so original entities are kept. An empty
        // Process value list makes allMatch true.
        Recorder<Boolean> isOnlyRelaEntity = new Recorder<>(false);
        if(opt.isPresent()) {
            isOnlyRelaEntity.setRecord(opt.get().getValues().stream().allMatch(v -> {
                return OrgRelaProcessMembPool.isRelaProcess(v);
            }));
        }
        queryInfo.getFilter().forEach(f -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(f.getName())) {
                Set<String> orgs = new HashSet<>();
                f.getValues().forEach(v -> {
                    orgs.add(s.access(v));
                    if(!isOnlyRelaEntity.getRecord()) {
                        orgs.add(v);
                    }
                });
                // Built from a HashSet, so duplicates collapse and the original value order is not
                // kept.
                f.setValues(new ArrayList<>(orgs));
            }
        });
    }

    /**
     * Runs only if some Period filter value is a related period. Then each Period filter keeps its
     * originals and adds their related members.
     */
    private static void appendPeriodRelaMemb(SelectCommandInfo queryInfo,
                                            IRelaMembSupplier<String, String> s) {
        boolean exist = queryInfo.getFilter().stream().anyMatch(f -> {
            if (DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
                return f.getValues()
                        .stream()
                        .anyMatch(v -> OrgRelaProcessMembPool.isRelaPeriod(v));
            }
            return false;
        });
        if (exist) {
            queryInfo.getFilter().forEach(f -> {
                if (DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
                    Set<String> orgs = new HashSet<>();
                    f.getValues().forEach(v -> {
                        orgs.add(v);
                        orgs.add(s.access(v));
                    });
                    f.setValues(new ArrayList<>(orgs));
                }
            });
        }
    }

    /**
     * True when any Process filter holds at least one related process member.
     */
    private static boolean existRelaProcess(SelectCommandInfo queryInfo) {
        return queryInfo.getFilter().stream().anyMatch(f -> {
            if (DimTypesEnum.PROCESS.getNumber().equals(f.getName())) {
                return f.getValues()
                    .stream()
                    .anyMatch(v -> OrgRelaProcessMembPool.isRelaProcess(v));
            }
            return false;
        });
    }

    /**
     * update cell by saveQuery map
     * @param book
     * @param cellSets
     */
    public static void updateCellValues(Book book, Map<String, Object> cellSets, List<DimMember> virtualCurr) {
        // Walks every sheet. A data cell not flagged "notupdata" gets the map value for its key
        // built with the virtual currencies. A key missing from the map sets the cell to null.
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                if (cell.isMdDataDomain()
                    && (cell.getUserObject("notupdata") == null || !cell.getUserObject("notupdata").equals(Boolean.TRUE))) {
                    cell.setValue(cellSets.get(FillDataUtils.combineMemberKey(cell, virtualCurr)));
                }
            });
        }
    }

    /**
     * update cell by saveQuery map
     * @param sm
     * @param cellSets
     * @param isOnlyUpdateFixedArea
     */
    public static void updateCellValues(SpreadManager sm, Map<String, Object> cellSets, boolean isOnlyUpdateFixedArea) {
        // Only sheet 0 is updated. Keys are built without virtual currencies.
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            // For dynamic positions in fixed-only mode, just the fixed sub-ranges between and
            // after dynamic ranges are refreshed, and here the "notupdata" flag is not consulted.
            if (isOnlyUpdateFixedArea && p.isFloatPosition()) {
                PairList<Point, Point> points = parserFixPositionOfDynaArea(p);
                points.forEach(e -> {
                    sm.getBook().getSheet(0).iteratorRangeCells(e.p1.y, e.p2.y, e.p1.x, e.p2.x, cell -> {
                        if (cell.isMdDataDomain()) {
                            cell.setValue(cellSets.get(FillDataUtils.combineMemberKey(cell)));
                        }
                    });
                });
                continue;
            }
            // Area ranges have the form "start:end". Point.y is used as the row and Point.x as the
            // column when iterating.
            String[] range = p.getAreaRange().split(":");
            Point start = ExcelUtils.pos2Point(range[0]);
            Point end = ExcelUtils.pos2Point(range[1]);
            sm.getBook().getSheet(0).iteratorRangeCells(start.y, end.y, start.x, end.x, cell -> {
                if (cell.isMdDataDomain()
                    && (cell.getUserObject("notupdata") == null || !cell.getUserObject("notupdata").equals(Boolean.TRUE))) {
                    cell.setValue(cellSets.get(FillDataUtils.combineMemberKey(cell)));
                }
            });
        }
    }


    /**
     * Returns the fixed blocks of a dynamic area: the gap after each base point's dynamic range up
     * to the next one, plus the tail up to the area end. For example, vertically with area rows
     * 0..20 and dynamic rows 2..5 and 9..12, it yields rows 6..8 and rows 13..20, both spanning
     * full area width. Non-floating positions give an empty list.
     */
    public static PairList<Point, Point> parserFixPositionOfDynaArea(PositionInfo p) {
        PairList<Point, Point> list = new PairList<>();
        if (p.isFloatPosition()) {
            // Needs at least one base point, since bps[0] sets the direction. Base points are
            // visited in the order getBasePoints iterates.
            BasePointInfo[] bps = p.getBasePoints().toArray(new BasePointInfo[0]);
            RangeModel area = SpreadAreaUtil.getRangModel(p.getAreaRange());
            boolean isDirectHoriz = bps[0].isDirectHoriz();
            RangeModel first = SpreadAreaUtil.getRangModel(bps[0].getDynaRange()), sec = null;
            for (int i = 0; i < bps.length - 1; i++) {
                sec = SpreadAreaUtil.getRangModel(bps[i + 1].getDynaRange());
                calcAreaPoistion(first.getEndPoint(), sec.getStartPoint(), isDirectHoriz, area, list, false);
                first = sec;
            }
            // Only one base point means the loop never ran, so the tail starts after that single
            // range.
            if (sec == null) {
                sec = SpreadAreaUtil.getRangModel(bps[bps.length - 1].getDynaRange());
            }
            calcAreaPoistion(sec.getEndPoint(), area.getEndPoint(), isDirectHoriz, area, list, true);
        }
        return list;
    }

    /**
     * Horizontal areas vary columns and keep full area rows; vertical areas do the reverse. Inner
     * gaps end one before the next range start, while the last block ends exactly at the area end.
     */
    private static void calcAreaPoistion(Point first, Point sec, boolean isDirectHoriz, RangeModel area,
        PairList<Point, Point> list, boolean isLastArea) {
        int fromCol = isDirectHoriz ? first.x + 1 : area.getX_start();
        int fromRow = isDirectHoriz ? area.getY_start() : first.y + 1;
        int endCol = isDirectHoriz ? isLastArea ? sec.x : sec.x - 1 : area.getX_end();
        int endRow = isDirectHoriz ? area.getY_end() : isLastArea ? sec.y : sec.y - 1;
        list.addPair(new Point(fromCol, fromRow), new Point(endCol, endRow));
    }

    /**
     * Adds one filter per dimension holding its distinct non-null member numbers. The set is
     * reused but copied by toArray before each clear.
     */
    private static void buildQueryFilter(Domain domain, SelectCommandInfo queryInfo) {
        Set<String> memberSets = new HashSet<>();
        for(IDimension d : domain.getDimensions()) {
            memberSets.clear();
            for(IDimMember m : d.getMembers()) {
                if (m != null) {
                    memberSets.add(m.getNumber());
                }
            }
            queryInfo.addFilter(d.getNumber() , memberSets.toArray(new String[0]));
        }
    }

    /**
     * 从sm中取出修改过的存值，维度成员顺序为sm的载入顺序（一般是行维度先，列维度后，实体维度排在最后）
     * @param sm
     * @return
     */
    private static HashMultimap<PositionInfo, Tuple<String[], Object>> genCellSetParams(SpreadManager sm) {
        // Only sheet 0 cells inside each position range are read. Changed data cells contribute
        // their save-format key and current value.
        HashMultimap<PositionInfo, Tuple<String[], Object>> setSets = HashMultimap.create();
        sm.getAreaManager().getPostionInfoSet().forEach(p -> {
            // Deleted values are indexed by their "|"-joined key, so a sheet cell with the same
            // key can be matched quickly.
            Set<Tuple<String[], Object>> dynaDelKvSets = sm.getAreaManager().getDelDynaValsByPos(p);
            HashMultimap<String, Tuple<String[], Object>> dynaSnapshot = HashMultimap.create();
            if (dynaDelKvSets != null) {
                dynaDelKvSets.forEach(t -> dynaSnapshot.put(Joiner.on("|").join(t.k), t));
            }
            String[] range = p.getAreaRange().split(":");
            Point start = ExcelUtils.pos2Point(range[0]);
            Point end = ExcelUtils.pos2Point(range[1]);
            sm.getBook().getSheet(0).iteratorRangeCells(start.y, end.y, start.x, end.x, cell -> {
                if (cell.isMdDataDomain()) {
                    if (cell.isChangeVal()) {
                        setSets.put(p, Tuple.newOne(cell.toSaveFormat(), cell.getValue()));
                    }
                    // A deleted value whose key still belongs to a data cell in the range is
                    // removed from the set returned by getDelDynaValsByPos, so save will not clear
                    // a live cell.
                    if (dynaDelKvSets != null && !dynaDelKvSets.isEmpty()) {
                        Set<Tuple<String[], Object>> val = dynaSnapshot.get(Joiner.on("|").join(cell.toSaveFormat()));
                        if (val != null) {
                            dynaDelKvSets.removeAll(val);
                        }
                    }
                }
            });
        });
        return setSets;
    }

    /**
     * 将维度值转换为了String[] k值，v值舍弃，因此不同Tuple.v的维度顺序是一致的
     * @param lists
     * @return
     */
    public static List<String> genDimKeySet(
        List<Tuple<String, String>>... lists) {
        // Dimension numbers in first-seen order, with duplicates skipped. For example, rows
        // (Account,a1),(Account,a2) and column (Period,p1) give [Account, Period], the order used
        // for every cell key.
        List<String> keySets = new ArrayList<>();
        for (List<Tuple<String, String>> l : lists) {
            for (Tuple<String, String> t : l) {
                if (!keySets.contains(t.k)) {
                    keySets.add(t.k);
                }
            }
        }
        return keySets;
    }

    /**
     * 将domain里维度成员提取出来构建成 维度Number与成员Number的Tuple<String, String>
     * @param domain
     * @return
     */
    public static List<Tuple<String, String>> genTuples(Domain domain) {
        List<Tuple<String, String>> tuples = new ArrayList<>();
        // A null domain yields an empty list, which callers treat as a position to skip.
        if (domain == null) {
            return tuples;
        }
        // One tuple per non-null member, so a dimension with several members appears several
        // times.
        for (IDimMember m : domain.getAllMembers()) {
            if(m != null) {
                tuples.add(Tuple.newOne(m.getDimension().getNumber(), m.getNumber()));
            }
        }
        return tuples;
    }
}
