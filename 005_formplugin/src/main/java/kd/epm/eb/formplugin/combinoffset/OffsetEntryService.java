/*
 * Reads and writes the cube values behind manual offset entries, with each cell held as a map from
 * dimension number to member number plus dataset and value keys. convertOlapData turns a stored
 * entry into such cells. handleOlapData reads the cube's current values for those cells, grouped
 * by dataset. saveOlap writes each cell as that read value plus or minus the cell's value.
 * rollBackOlapData writes the read values back. The map that handleOlapData returns is the state
 * the other two methods share, so it has to be read before saveOlap runs, and the same map is
 * passed to the rollback.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * Cube values of manual offset entries. A cell is a map from dimension number to member number,
 * with the dataset under "datasetid!" and the value under "value!", as built by the offset entry
 * page. Saving an entry first takes the values of its previous save out of the cube, then puts the
 * new values in; the values read before the change are kept to put back if the save fails.
 */
public class OffsetEntryService {

    private static final Log log = LogFactory.getLog(OffsetEntryService.class);

    /**
     * Map keys for a cell's dataset id and value, kept apart from the dimension-number keys of the
     * same map.
     */
    private static final String K_DATASETID = "datasetid!";

    private static final String K_VALUE = "value!";

    private static final String OP_ADD = "addData";

    /**
     * saveOlap subtracts only for this opType; any other opType, "addData" included, adds.
     */
    private static final String OP_SUBTRACT = "subtractData";

    /**
     * One shared instance, created eagerly; the class keeps no state between calls.
     */
    private static final OffsetEntryService INSTANCE = new OffsetEntryService();

    private OffsetEntryService() {
    }

    public static OffsetEntryService getInstance() {
        return INSTANCE;
    }

    /**
     * The cells a stored offset entry put into the cube; empty when the entry does not exist.
     */
    public List<Map<String, String>> convertOlapData(Long offsetEntryId, IModelCacheHelper modelCacheHelper) {
        // An entry id that loads nothing gives an empty list.
        List<Map<String, String>> cells = new ArrayList<>(16);
        DynamicObject offsetEntry = BusinessDataServiceHelper.loadSingle(offsetEntryId, "eb_offsetentry");
        if (offsetEntry == null) {
            return cells;
        }
        List<BgData> bgDatas = OffsetHelper.getBgDataFromOffsetEntryObjects(Collections.singletonList(offsetEntry), modelCacheHelper);
        for (BgData bgData : bgDatas) {
            // A BgData without a dataset or a value cannot be placed in the cube, so it is
            // skipped.
            if (bgData.getDatasetId() == null || bgData.getValue() == null) {
                continue;
            }
            // dims and members share one order, the dataset's dimension list, so index i pairs a
            // dimension with its member.
            String[] dims = getDimNumbers(modelCacheHelper, bgData.getDatasetId());
            String[] members = bgData.getMembers(dims);
            Map<String, String> cell = new HashMap<>(dims.length + 2);
            for (int i = 0; i < dims.length; i++) {
                cell.put(dims[i], members[i]);
            }
            cell.put(K_DATASETID, String.valueOf(bgData.getDatasetId()));
            // The value is stored as plain decimal text, which saveOlap parses back with new
            // BigDecimal.
            cell.put(K_VALUE, bgData.getValue().toPlainString());
            cells.add(cell);
        }
        return cells;
    }

    /**
     * The values the cube holds now for the cells, by dataset. Cells with no value are returned
     * without one, so that a rollback empties them again. The values are read the same way whether
     * the cells are about to be added or taken out.
     */
    public Map<Long, List<IKDCell>> handleOlapData(List<Map<String, String>> cells, IModelCacheHelper modelCacheHelper, boolean isAdd) {
        Map<Long, List<IKDCell>> originalData = new LinkedHashMap<>(4);
        for (Map.Entry<Long, List<Map<String, String>>> entry : groupByDataset(cells).entrySet()) {
            Long datasetId = entry.getKey();
            String[] dims = getDimNumbers(modelCacheHelper, datasetId);
            // The query filters each dimension to the members used by any cell of the dataset,
            // which can return combinations no cell asked for; for cells (A,X) and (B,Y), the
            // filter {A,B}×{X,Y} can also return (A,Y). The keys set drops those extra
            // combinations.
            SelectCommandInfo queryInfo = new SelectCommandInfo();
            queryInfo.addDims(dims);
            queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            Set<String> keys = new HashSet<>(entry.getValue().size());
            for (String dim : dims) {
                Set<String> members = new HashSet<>(8);
                entry.getValue().forEach(cell -> members.add(cell.get(dim)));
                queryInfo.addFilter(dim, members);
            }
            entry.getValue().forEach(cell -> keys.add(toKey(cell, dims)));
            IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, modelCacheHelper.getModelobj().getId(),
                    modelCacheHelper.getBusModelByDataSet(datasetId), datasetId, queryInfo, null);
            // The current values are read through the dispatched OlapService "get" call.
            @SuppressWarnings("unchecked")
            List<IKDCell> result = (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get", new Object[]{request});
            List<IKDCell> found = new ArrayList<>(16);
            if (result != null) {
                for (IKDCell cell : result) {
                    // Removing the key from the set both checks that the cube cell was asked for
                    // and makes sure a key is added only once.
                    if (cell != null && cell.getMeta() != null && keys.remove(String.join("!", cell.getMeta().getNumber()))) {
                        found.add(cell);
                    }
                }
            }
            // Keys the cube returned nothing for are added as cells with members only and no
            // value, so a rollback empties them again; duplicate input cells still give one entry.
            entry.getValue().forEach(cell -> {
                if (keys.remove(toKey(cell, dims))) {
                    found.add(KDCell.of(toMembers(cell, dims)));
                }
            });
            originalData.put(datasetId, found);
        }
        // The count logged is the number of datasets, not cells.
        log.info("offset entry " + (isAdd ? "add" : "subtract") + " original cells: " + originalData.size());
        return originalData;
    }

    /**
     * Writes the cells: the value read before plus the cell's value ("addData"), or minus it
     * ("subtractData").
     */
    public void saveOlap(List<Map<String, String>> cells, IModelCacheHelper modelCacheHelper, Long busModelId,
                         Map<Long, List<IKDCell>> originalData, String opType) {
        boolean subtract = OP_SUBTRACT.equals(opType);
        for (Map.Entry<Long, List<Map<String, String>>> entry : groupByDataset(cells).entrySet()) {
            Long datasetId = entry.getKey();
            String[] dims = getDimNumbers(modelCacheHelper, datasetId);
            // Without read values, every key starts from zero.
            Map<String, BigDecimal> originals = toValueMap(originalData == null ? null : originalData.get(datasetId));
            Map<String, BigDecimal> values = new LinkedHashMap<>(entry.getValue().size());
            Map<String, String[]> members = new HashMap<>(entry.getValue().size());
            for (Map<String, String> cell : entry.getValue()) {
                String key = toKey(cell, dims);
                BigDecimal value = new BigDecimal(cell.get(K_VALUE));
                // The first cell of a key starts from the value read before, or from zero; later
                // cells with the same key build on the running total. For example, with 100 read
                // and cells 30 and 20, adding writes 150 and subtracting writes 50.
                BigDecimal current = values.containsKey(key) ? values.get(key) : originals.getOrDefault(key, BigDecimal.ZERO);
                values.put(key, subtract ? current.subtract(value) : current.add(value));
                members.put(key, toMembers(cell, dims));
            }
            // One saver per dataset, with dims in the same order as the member arrays;
            // try-with-resources closes it once the dataset's values are added.
            try (IShrekSave save = ShrekOlapServiceHelper.saveData(modelCacheHelper.getModelobj(), dims, new HashMap<>(2))) {
                for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
                    save.add(members.get(value.getKey()), value.getValue());
                }
            }
        }
        log.info("offset entry " + opType + " saved, business model " + busModelId);
    }

    /**
     * Puts the values read before a failed save back into the cube.
     */
    public void rollBackOlapData(IModelCacheHelper modelCacheHelper, Long busModelId, Map<Long, List<IKDCell>> originalData, String opType) {
        // With nothing read before, there is nothing to put back.
        if (originalData == null) {
            return;
        }
        for (Map.Entry<Long, List<IKDCell>> entry : originalData.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String[] dims = getDimNumbers(modelCacheHelper, entry.getKey());
            try (IShrekSave save = ShrekOlapServiceHelper.saveData(modelCacheHelper.getModelobj(), dims, new HashMap<>(2))) {
                for (IKDCell cell : entry.getValue()) {
                    // Cells read without a value are written as null, which restores their empty
                    // state.
                    save.add(cell.getMeta().getNumber(), cell.getValue() == null ? null : cell.getValue().getDecimal());
                }
            }
        }
        log.info("offset entry " + opType + " rolled back, business model " + busModelId);
    }

    /**
     * The dimension order of the dataset's list is the order used for keys, queries and writes, so
     * all three stay aligned.
     */
    private static String[] getDimNumbers(IModelCacheHelper modelCacheHelper, Long datasetId) {
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
        String[] dims = new String[dimensions.size()];
        for (int i = 0; i < dims.length; i++) {
            dims[i] = dimensions.get(i).getNumber();
        }
        return dims;
    }

    private static Map<Long, List<Map<String, String>>> groupByDataset(List<Map<String, String>> cells) {
        Map<Long, List<Map<String, String>>> grouped = new LinkedHashMap<>(4);
        if (cells != null) {
            for (Map<String, String> cell : cells) {
                String datasetId = cell.get(K_DATASETID);
                // Cells without a dataset or a value are left out of every group, and so are never
                // read or written.
                if (datasetId == null || cell.get(K_VALUE) == null) {
                    continue;
                }
                grouped.computeIfAbsent(Long.valueOf(datasetId), k -> new ArrayList<>(16)).add(cell);
            }
        }
        return grouped;
    }

    /**
     * A dimension missing from the cell gives a null member at that position.
     */
    private static String[] toMembers(Map<String, String> cell, String[] dims) {
        String[] members = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            members[i] = cell.get(dims[i]);
        }
        return members;
    }

    /**
     * The key joins members with "!", for example ["E1","A1"] gives "E1!A1"; it matches the join
     * of a cube cell's meta numbers.
     */
    private static String toKey(Map<String, String> cell, String[] dims) {
        return String.join("!", toMembers(cell, dims));
    }

    private static Map<String, BigDecimal> toValueMap(List<IKDCell> cells) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        if (cells != null) {
            for (IKDCell cell : cells) {
                // Cells without meta or value are left out, so saveOlap starts those keys from
                // zero.
                if (cell.getMeta() != null && cell.getValue() != null && cell.getValue().getDecimal() != null) {
                    values.put(String.join("!", cell.getMeta().getNumber()), cell.getValue().getDecimal());
                }
            }
        }
        return values;
    }
}
