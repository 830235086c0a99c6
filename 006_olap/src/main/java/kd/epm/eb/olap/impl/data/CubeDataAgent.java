/*
 * Saves the cells of an olap request into cube storage. save fixes the dimension order that each
 * cell's positional member array follows, then drops null cells and, if IGNORE_SAVE_TEXT is set,
 * text cells. It then takes one of three paths. With no data set, cells of a non-EB model are
 * grouped by their account's data set. Other requests without a data set are written straight to
 * the model through ShrekOlapServiceHelper. All remaining cases go through a data-set save. That
 * save reads each cell's stored value first, converts the cells to BGCells, and writes them
 * through OlapManager with options taken from the request properties; the source cells the writer
 * reports as saved are returned.
 */
package kd.epm.eb.olap.impl.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Writes the cells of a request's olap data into the cube. Before writing, the stored values of
 * the same cells are read, so the result can tell what each cell held before.
 */
public class CubeDataAgent {

    /** Property: save without checking the user's write permission. */
    public static final String IGNORE_PERM_SAVE = "IGNORE_PERM_SAVE";
    /** Property: save into locked cells as well. */
    public static final String IGNORE_DATA_LOCK = "IGNORE_DATA_LOCK";
    /** Property: leave text values out of the save. */
    public static final String IGNORE_SAVE_TEXT = "IGNORE_SAVE_TEXT";
    /** Property: add the values to what is stored instead of replacing it. */
    public static final String SAVE_BY_ADD = "SAVE_BY_ADD";

    /**
     * The agent has no instance fields, so this one instance serves every caller.
     */
    private static final CubeDataAgent INSTANCE = new CubeDataAgent();

    public static CubeDataAgent get() {
        return INSTANCE;
    }

    public CubeDataResult save(IKDCube cube, IKDOlapRequest request) {
        IModelCacheHelper modelCache = cube.getModelCache();
        IOlapData olapData = request.getOlapData();
        IKDProperties properties = request.getProperties();
        // The olap data's own data set takes precedence over the request's.
        Long datasetId = olapData.getDatasetId() != null ? olapData.getDatasetId() : request.getDatasetId();
        // Dimension order matters because cell members are matched to dims by position. The order
        // comes from the used dimensions, else the dimension map keys, else the data set's
        // dimensions.
        String[] dims = olapData.getUseDimension();
        if ((dims == null || dims.length == 0) && olapData.getDimensionMap() != null && !olapData.getDimensionMap().isEmpty()) {
            dims = olapData.getDimensionMap().keySet().toArray(new String[0]);
        }
        if (dims == null || dims.length == 0) {
            dims = modelCache.getDimensionNums(datasetId);
        }

        List<IKDCell> cells = new ArrayList<>(olapData.getCells().size());
        for (IKDCell cell : olapData.getCells()) {
            if (cell == null) {
                continue;
            }
            if (properties.isTrue(IGNORE_SAVE_TEXT) && cell.getValue() != null && cell.getValue().isString()) {
                continue;
            }
            cells.add(cell);
        }
        // With nothing left to save, an empty result is returned and storage is never touched.
        if (cells.isEmpty()) {
            return new CubeDataResult(cells);
        }

        boolean increment = properties.isTrue(SAVE_BY_ADD);
        // Grouping by data set is tried only when no data set was given.
        Map<Long, List<IKDCell>> byDataset = datasetId == null ? byDatasetOfAccount(modelCache, dims, cells) : null;
        if (byDataset != null) {
            // a model of data sets keeps each cell in the cube of its account's data set (where it is read)
            List<IKDCell> result = new ArrayList<>(cells.size());
            for (Map.Entry<Long, List<IKDCell>> group : byDataset.entrySet()) {
                // Each data set is written separately. The result follows the groups' first-seen
                // order, not the input order: cells c1(ds1), c2(ds2), c3(ds1) come back as c1, c3,
                // c2 if all are saved.
                result.addAll(save(modelCache, request, properties, group.getKey(), dims, group.getValue(), increment));
            }
            return new CubeDataResult(result);
        }
        // Reached for an EB model, a missing Account dimension, or an account without a data set.
        // On this path no old values are read and every filtered cell is returned.
        if (datasetId == null) {
            Map<String, String> shrekProperties = new HashMap<>(2);
            // try-with-resources closes the writer after the loop, and also when add throws.
            try (IShrekSave save = increment
                    ? ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), dims, shrekProperties)
                    : ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dims, shrekProperties)) {
                for (IKDCell cell : cells) {
                    // Member numbers go in dims order, and a null value is passed through as null.
                    save.add(cell.getMeta().getNumber(), cell.getValue() == null ? null : cell.getValue().getValue());
                }
            }
            return new CubeDataResult(cells);
        }
        return new CubeDataResult(save(modelCache, request, properties, datasetId, dims, cells, increment));
    }

    /**
     * For a model that is not an EB model (one cube a data set): its cells by the data set of their account member;
     * null for an EB model (the model's cube), or when a cell's account has no data set.
     */
    private Map<Long, List<IKDCell>> byDatasetOfAccount(IModelCacheHelper modelCache, String[] dims, List<IKDCell> cells) {
        // The Account column is located in dims. A missing Account dimension or an EB model
        // returns null.
        int account = Arrays.asList(dims).indexOf(SysDimensionEnum.Account.getNumber());
        if (account < 0 || modelCache.getModelobj().isModelByEB()) {
            return null;
        }
        Map<Long, List<IKDCell>> byDataset = new LinkedHashMap<>();
        for (IKDCell cell : cells) {
            String[] members = cell.getMeta().getNumber();
            // A member array too short to reach the account column counts as having no account.
            Member member = account < members.length ? modelCache.getMember(SysDimensionEnum.Account.getNumber(), members[account]) : null;
            // A single cell without an account data set sends the whole batch to the model-level
            // write.
            if (member == null || member.getDatasetId() == null || member.getDatasetId() == 0L) {
                return null;
            }
            byDataset.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>()).add(cell);
        }
        return byDataset;
    }

    /** Writes the cells into the cube of the data set, each with the value it held before. */
    private List<IKDCell> save(IModelCacheHelper modelCache, IKDOlapRequest request, IKDProperties properties, Long datasetId,
            String[] dims, List<IKDCell> cells, boolean increment) {
        // Old values are read before the BGCells are built, because each BGCell carries its cell's
        // old value.
        fillOldValue(modelCache, datasetId, dims, cells);
        List<BGCell> bgCells = new ArrayList<>(cells.size());
        Map<BGCell, IKDCell> source = new HashMap<>(cells.size());
        for (IKDCell cell : cells) {
            Map<String, String> memberMap = new LinkedHashMap<>(dims.length);
            String[] members = cell.getMeta().getNumber();
            // The loop stops at the shorter of dims and members, so extra entries on either side
            // are ignored.
            for (int i = 0; i < dims.length && i < members.length; i++) {
                memberMap.put(dims[i], members[i]);
            }
            BGCell bgCell = new BGCell(memberMap, cell.getValue() == null ? null : cell.getValue().getValue());
            bgCell.setOldValue(cell.getOldValue() == null ? null : cell.getOldValue().getValue());
            bgCells.add(bgCell);
            // Saved BGCells are matched back to their source cells through this map by equals and
            // hashCode. A returned BGCell that matches none of these is left out of the result.
            source.put(bgCell, cell);
        }
        OlapWriteOption writeOption = new OlapWriteOption();
        writeOption.setIncrement(increment);
        // The IGNORE_* flags turn off the permission and data lock checks; they are on when the
        // flags are absent.
        writeOption.setValidPerm(!properties.isTrue(IGNORE_PERM_SAVE));
        writeOption.setValidDataLock(!properties.isTrue(IGNORE_DATA_LOCK));
        List<BGCell> saved = OlapManager.getInstance()
                .saveList(new SaveRequest(request.getCubeId(), datasetId, bgCells), writeOption);
        // A null answer from the writer gives an empty result.
        List<IKDCell> result = new ArrayList<>(saved == null ? 0 : saved.size());
        if (saved != null) {
            for (BGCell bgCell : saved) {
                IKDCell cell = source.get(bgCell);
                if (cell != null) {
                    result.add(cell);
                }
            }
        }
        return result;
    }

    /**
     * Reads what the cube holds for the cells and keeps it as each cell's old value.
     */
    private void fillOldValue(IModelCacheHelper modelCache, Long datasetId, String[] dims, List<IKDCell> cells) {
        // The read is scoped by the set of members per dimension rather than by single cells. Rows
        // for combinations not in the list may come back; they match no cell key and are ignored.
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(dims.length);
        for (String dim : dims) {
            memberInfo.put(dim, new LinkedHashSet<>());
        }
        for (IKDCell cell : cells) {
            String[] members = cell.getMeta().getNumber();
            for (int i = 0; i < dims.length && i < members.length; i++) {
                memberInfo.get(dims[i]).add(members[i]);
            }
        }
        Map<String, Object> stored = new HashMap<>(cells.size());
        OlapReadOption readOption = new OlapReadOption();
        // Null values are excluded from the read, so a cell with nothing stored gets a null old
        // value.
        readOption.setExcludeNull(true);
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                AlgoCalcUtils.getCubeNumber(datasetId), memberInfo, Arrays.asList(dims), readOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // row[0] is the value, and the remaining entries are member numbers in dims order.
                if (row == null || row[0] == null) {
                    continue;
                }
                String[] members = new String[row.length - 1];
                for (int i = 1; i < row.length; i++) {
                    members[i - 1] = row[i] == null ? null : row[i].toString();
                }
                // The key is built from the member numbers through KDCellMeta.of, so the lookup by
                // cell.getKey() below finds it only when both keys are built the same way.
                stored.put(KDCellMeta.of(members).getKey(), row[0]);
            }
        }
        for (IKDCell cell : cells) {
            Object old = stored.get(cell.getKey());
            // Stored raw values are wrapped in KDValue, and a missing value leaves the old value
            // null.
            cell.setOldValue(old == null ? null : KDValue.valueOf(old));
        }
    }
}
