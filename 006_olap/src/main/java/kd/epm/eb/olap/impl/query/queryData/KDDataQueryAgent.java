/*
 * Loads cell values for a request, query by query, either through the OLAP service helper or from
 * the dataset's cube, and wraps them in a view that is also stored on the request. Both public
 * methods share read. get also walks the cells and marks each one as detail when none of its
 * members is a known non-leaf. The dimension numbers chosen by getUseDimension are passed to the
 * readers and used to check members. Reading statistics go to the agent's LogStats.
 */
package kd.epm.eb.olap.impl.query.queryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.shrek.constant.ShrekConstant;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.AbstractKDData;
import kd.epm.eb.olap.impl.query.KDQueryView;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * Reads the cells a request asks for from the cube. Each query of the request is read on its own
 * and the cells are joined in query order; their members follow the request's dimension order.
 */
public class KDDataQueryAgent extends AbstractKDData {

    /** Property: also return cells that hold no value. */
    public static final String DATA_GET_ALL = "DATA_GET_ALL";
    /** Property: read over the whole model instead of the request's dataset. */
    public static final String IGNORE_DATASET = "IGNORE_DATASET";

    private KDDataQueryAgent(LogStats stats) {
        super(stats);
    }

    /**
     * A new agent is made on every call, so requests share nothing except the stats passed in.
     */
    public static KDDataQueryAgent get(LogStats stats) {
        return new KDDataQueryAgent(stats);
    }

    /**
     * The stored cells of every query of the request.
     */
    public IKDQueryView query(IKDCube cube, IKDOlapRequest request) {
        IKDQueryView view = new KDQueryView(read(cube, request));
        request.setView(view);
        return view;
    }

    /**
     * Same cells as {@link #query}, each marked whether all its members are leaves.
     */
    public IKDQueryView get(IKDCube cube, IKDOlapRequest request) {
        List<IKDCell> cells = read(cube, request);
        IModelCacheHelper modelCache = cube.getModelCache();
        // Passing a null query makes the last fallback of getUseDimension use the request's first
        // query.
        String[] dims = getUseDimension(cube, request, null);
        Map<String, Long> viewMap = request.getViewMap();
        // If the request has no views, the views of its dataset are used; with neither, members
        // are looked up without a view.
        if (viewMap == null && request.getDatasetId() != null) {
            viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        }
        for (IKDCell cell : cells) {
            cell.setDetail(isDetail(modelCache, viewMap, dims, cell.getMeta().getNumber()));
        }
        IKDQueryView view = new KDQueryView(cells);
        request.setView(view);
        return view;
    }

    private List<IKDCell> read(IKDCube cube, IKDOlapRequest request) {
        IModelCacheHelper modelCache = cube.getModelCache();
        // DATA_GET_ALL both stops the reader from dropping empty cells and lets KDCell.of keep
        // rows whose value is null.
        boolean getAll = request.getProperties().isTrue(DATA_GET_ALL);
        Long datasetId = request.getDatasetId();
        // A missing dataset id forces the command path, because the dataset path needs the id to
        // get the cube number.
        boolean ignoreDataset = datasetId == null || request.getProperties().isTrue(IGNORE_DATASET);
        List<IKDCell> cells = new ArrayList<>(16);
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            String[] dims = getUseDimension(cube, request, query);
            Map<String, Set<String>> memberInfo = getMemberInfo(query);
            getStats().add("read-query " + query.getName() + " " + memberInfo.keySet());
            Iterator<Object[]> reader = null;
            try {
                if (ignoreDataset) {
                    // The query's own command is reused when present, and its dimensions and null
                    // flag are changed in place. Only a newly created command is filled with the
                    // query's member filters and the cube measure.
                    SelectCommandInfo commandInfo = query.getCommandInfo() != null ? query.getCommandInfo() : new SelectCommandInfo();
                    if (query.getCommandInfo() == null) {
                        memberInfo.forEach((k, v) -> commandInfo.addFilter(k, v.toArray(new String[0])));
                        commandInfo.addMeasures(new String[]{ShrekConstant.SHREK_CUBE_MEASURE});
                    }
                    commandInfo.setDimensions(Arrays.asList(dims));
                    commandInfo.setExcludeNull(!getAll);
                    reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), commandInfo, getStats());
                } else {
                    OlapReadOption readOption = new OlapReadOption();
                    readOption.setExcludeNull(!getAll);
                    reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                            AlgoCalcUtils.getCubeNumber(datasetId), memberInfo, Arrays.asList(dims), readOption);
                }
                while (reader.hasNext()) {
                    // KDCell.of takes index 0 as the value and the rest as members. It returns
                    // null for an empty row, and for a null value unless getAll is set; such rows
                    // are dropped.
                    IKDCell cell = KDCell.of(reader.next(), getAll);
                    if (cell != null) {
                        cells.add(cell);
                    }
                }
            } finally {
                // This runs whether reading finishes or throws, so both known reader types get
                // closed. If creating the reader failed, reader is still null and nothing is
                // closed.
                if (reader instanceof BgmdOlapReader) {
                    ((BgmdOlapReader) reader).close();
                } else if (reader instanceof ShrekOlapReader) {
                    ((ShrekOlapReader) reader).close();
                }
            }
        }
        getStats().add("read-cells " + cells.size());
        return cells;
    }

    /**
     * The query's order when the request gives none: the dimensions put in place of the dataset's,
     * the dataset's dimensions, or those of the query when no dataset applies.
     */
    private String[] getUseDimension(IKDCube cube, IKDOlapRequest request, IKDQuery query) {
        // Sources are tried in order of precedence, e.g. a request with no dimension array or map
        // but with a dataset id takes that dataset's dimension numbers. The query's dimension
        // numbers are used only when none of the first three applies.
        String[] dims = request.getOlapQuery().getUseDimension();
        if (dims != null && dims.length > 0) {
            return dims;
        }
        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = request.getOlapQuery().getDimensionMap();
        if (dimensionMap != null && !dimensionMap.isEmpty()) {
            // The order comes from the map's own iteration order.
            return dimensionMap.keySet().toArray(new String[0]);
        }
        if (request.getDatasetId() != null) {
            return cube.getModelCache().getDimensionNums(request.getDatasetId());
        }
        IKDQuery first = query;
        if (first == null) {
            Iterator<IKDQuery> iterator = request.getOlapQuery().getQueries().iterator();
            first = iterator.hasNext() ? iterator.next() : null;
        }
        // A request with no queries at all gives an empty array.
        if (first == null) {
            return new String[0];
        }
        List<String> numbers = new ArrayList<>(first.getDimension().size());
        for (Dimension dimension : first.getDimension()) {
            numbers.add(dimension.getNumber());
        }
        return numbers.toArray(new String[0]);
    }

    private Map<String, Set<String>> getMemberInfo(IKDQuery query) {
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(16);
        for (Dimension dimension : query.getDimension()) {
            // Dimensions without members add no filter, and the set drops repeated numbers while
            // keeping their order.
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                continue;
            }
            Set<String> numbers = new LinkedHashSet<>(dimension.getMembers().size());
            for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
                numbers.add(member.getNumber());
            }
            memberInfo.put(dimension.getNumber(), numbers);
        }
        return memberInfo;
    }

    private boolean isDetail(IModelCacheHelper modelCache, Map<String, Long> viewMap, String[] dims, String[] members) {
        // Only positions present in both arrays are checked, and a member not found in the cache
        // does not make the cell non-detail. E.g. dims [Entity, Period] and members [E1, Q1],
        // where Q1 is found and is not a leaf, give false.
        int size = Math.min(dims.length, members.length);
        for (int i = 0; i < size; i++) {
            Long viewId = viewMap == null ? null : viewMap.get(dims[i]);
            Member member = viewId == null ? modelCache.getMember(dims[i], members[i])
                    : modelCache.getMember(dims[i], viewId, members[i]);
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }
}
