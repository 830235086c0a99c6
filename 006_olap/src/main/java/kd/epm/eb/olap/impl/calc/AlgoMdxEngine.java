/*
 * Builds an in-memory OLAP connection for one dataset, using the kd.bos.algo olap driver. It first
 * writes a schema XML with dom4j, declaring a Dimension per entry of cubeMemberMap and one Cube
 * over a "cubeInput" table. It then fills a parameter map whose keys match the XML Parameter
 * names: "cubeInput" holds fact-row inputs read through BgmdShrekDao, and each dimension number
 * holds a table of member rows. Fact rows are split into several inputs, one per value DataType
 * (and per aggregation flag in openConnection), because each input's fvalue column has a single
 * type. The resulting Connection, XML, parameter map and per-dimension member numbers are returned
 * together in an AlgoConnection.
 */
package kd.epm.eb.olap.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.valueConverter.FillDefaultValueConverter;
import kd.epm.eb.common.olapdao.valueConverter.TypeDateValueConverter;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AlgoMdxEngine {

    private static final Log log = LogFactory.getLog(AlgoMdxEngine.class);

    /**
     * Groups the metric data types by the DataType of the fvalue column that carries their values,
     * so that one cube input is built per group. Because this is a HashMap, the order in which the
     * groups become cube inputs follows the map's iteration order.
     */
    private static Map<DataType, Set<MetricDataTypeEnum>> dataTypeSetMap = new HashMap<>();

    static {
        // Date metrics go in the BigDecimal group with the numeric types, while TEXT and ENUM
        // metrics are carried as strings.
        dataTypeSetMap.put(DataType.BigDecimalType,
                Sets.newHashSet(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE, MetricDataTypeEnum.DATE));
        dataTypeSetMap.put(DataType.StringType, Sets.newHashSet(MetricDataTypeEnum.TEXT, MetricDataTypeEnum.ENUM));
    }

    /**
     * Holder idiom: the JVM initialises this nested class, and so creates the single engine, only
     * when getInstance first touches it.
     */
    private static class InnerClass {

        private static AlgoMdxEngine instance = new AlgoMdxEngine();
    }

    public static AlgoMdxEngine getInstance() {
        return AlgoMdxEngine.InnerClass.instance;
    }

    private AlgoMdxEngine() {
    }

    /**
     * Delegates directly to the driver connection, with no preparation of the MDX or the relation
     * arrays.
     */
    public MdxResult executeMdxQuery(Connection conn, String mdxSql, List<String[]>[] dimMemberRelation) {
        return conn.executeMdxQuery(mdxSql, dimMemberRelation);
    }

    /**
     * Opens a connection whose fact rows come from a list of query requests, each of which may
     * name its own dataset, while the dimension tables come from this dataset's cubeMemberMap.
     * Each request adds one or more typed cube inputs with the columns from selectDim. Dimensions
     * in needAllQueryDimension get every member of their view instead of the permission-filtered
     * set.
     */
    public AlgoConnection singleOpenConnection(IModelCacheHelper modelCache,
                                               Dataset dataset,
                                               Map<String, Long> viewMap,
                                               Map<String, Set<String>> cubeMemberMap,
                                               List<QueryRequest> rightRefMemberList,
                                               List<FixMember> fixMembers,
                                               Map<String, Set<String>> refPropMap,
                                               List<String> selectDim,
                                               List<String> needAllQueryDimension,
                                               Options options) {

        // An empty pre-dimension set means BudgetPeriod is the only dimension pulled to the front
        // of the cube's DimensionUsage list.
        String xml = createXml(modelCache, dataset, cubeMemberMap, new HashSet<>(), refPropMap);
        log.info("cubeSchemaXml:" + xml);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        // 维度成员信息
        Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
        // The dataset's base views are used by fillMembers to find referenced members that the
        // requested view does not contain.
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
        //将后续处理需要的信息保存在params参数中
        Map<String, Object> paramMap = new HashMap<>(8);
        //cubeInput
        List<Input> cubeInputArr = new LinkedList<>();
        rightRefMemberList.forEach(queryRequest -> {
                    List<Input> cubeInput = createCubeInput(modelCache, queryRequest.getDatasetId(), queryRequest.getMemberInfo(), fixMembers, selectDim);
                    cubeInputArr.addAll(cubeInput);
                }

        );
        // The schema always declares a "cubeInput" table, so a placeholder input keeps that
        // parameter bound when no request produced any fact input.
        if (cubeInputArr.isEmpty()) {
            cubeInputArr.add(new EmptyCubeInput());
        }
        paramMap.put("cubeInput", cubeInputArr.toArray(new Input[0]));
        //作用：主要为了填充paramMap中的其余信息，也就是维度成员信息
        appendDimMemberToParamMap(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap, null, refPropMap, null, needAllQueryDimension, connectionMemberMap, paramMap);
        OlapConfig config = getOlapConfig(options);
        try {
            // Sets the non-public useLastData flag of the config by reflection. Any exception,
            // such as a missing field, is swallowed, and the connection then opens with the
            // config's default for that field.
            Class cls = config.getClass();
            Field field = cls.getDeclaredField("useLastData");
            field.setAccessible(true);
            field.set(config, true);
        } catch (Exception e) {
        }
        Connection connection = Driver.openConnection(inputStream, paramMap, config);
        // The connection is tagged with the dataset id as a string.
        connection.setId(dataset.getId().toString());
        return new AlgoConnection(xml, paramMap, connectionMemberMap, connection);
    }

    /**
     * 获取pc连接配置
     */
    private OlapConfig getOlapConfig(Options options) {
        // Every connection disables BUILD_AUTOJOINFACTSQL and enables FOREAS. useSelfData is set
        // only when the options turn algo aggregation off.
        OlapConfig config = new OlapConfig();
        config.BUILD_AUTOJOINFACTSQL = false;
        if (!options.getUseAlgoAgg()) {
            config.useSelfData = true;
        }
        config.FOREAS = true;
        return config;
    }


    /**
     * General entry point: fact rows are read for this dataset from cubeMemberMap, after the
     * pruning in getQueryMap. Null optional arguments are replaced by empty collections, so later
     * steps can iterate them. cubeMemberMap, dataset, modelCache and options are not defaulted and
     * must be non-null. Dimensions listed as keys of noLeafMemberNeedToLeaf are placed first in
     * the cube, and their listed non-leaf members are replaced by leaves in the fact query.
     */
    public AlgoConnection openConnection(IModelCacheHelper modelCache,
                                         Dataset dataset,
                                         Map<String, Long> viewMap,
                                         Map<String, Set<String>> cubeMemberMap,
                                         Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
                                         AlgoConnection mainConnection,
                                         List<FixMember> fixMembers,
                                         Map<String, Set<String>> refPropMap,
                                         List<String> funRefDim,
                                         List<String> ignoreDim,
                                         Options options) {
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        if (noLeafMemberNeedToLeaf == null) {
            noLeafMemberNeedToLeaf = new HashMap<>(1);
        }
        if (fixMembers == null) {
            fixMembers = new ArrayList<>(1);
        }
        if (funRefDim == null) {
            funRefDim = new ArrayList<>(1);
        }
        if (ignoreDim == null) {
            ignoreDim = new ArrayList<>(1);
        }
        if (refPropMap == null) {
            refPropMap = new HashMap<>(1);
        }

        // The keys of noLeafMemberNeedToLeaf become the dimensions emitted first among the cube's
        // DimensionUsage elements.
        String xml = createXml(modelCache, dataset, cubeMemberMap, noLeafMemberNeedToLeaf.keySet(), refPropMap);
        log.info("cubeSchemaXml:" + xml);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        // 维度成员信息
        Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
        Map<String, Object> param = getParam(modelCache,
                dataset,
                viewMap,
                baseViewMap,
                cubeMemberMap,
                noLeafMemberNeedToLeaf,
                mainConnection,
                fixMembers,
                refPropMap,
                funRefDim, ignoreDim, connectionMemberMap, options);
        OlapConfig config = getOlapConfig(options);
        // Unlike singleOpenConnection, the config here is used without the reflective useLastData
        // change.
        Connection connection = Driver.openConnection(inputStream, param, config);
        connection.setId(dataset.getId().toString());
        return new AlgoConnection(xml, param, connectionMemberMap, connection);
    }

    /**
     * The cube inputs are built before the dimension tables for a reason. createCubeInput
     * temporarily overwrites the Metric entry of cubeMemberMap and restores it before returning,
     * and it leaves options.agg set to the last group it processed. appendDimMemberToParamMap
     * therefore sees the original metric set.
     */
    private Map<String, Object> getParam(IModelCacheHelper modelCache,
                                         Dataset dataset,
                                         Map<String, Long> viewMap,
                                         Map<String, Long> baseViewMap,
                                         Map<String, Set<String>> cubeMemberMap,
                                         Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
                                         AlgoConnection mainConnection,
                                         List<FixMember> fixMembers,
                                         Map<String, Set<String>> refPropMap,
                                         List<String> funRefDim,
                                         List<String> ignoreDim,
                                         Map<String, Set<String>> connectionMemberMap,
                                         Options options) {
        //将后续处理需要的信息保存在params参数中
        Map<String, Object> paramMap = new HashMap<>(8);
        //cubeInput
        Input[] cubeInputArr = createCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers, ignoreDim, options);
        paramMap.put("cubeInput", cubeInputArr);
        //作用：主要为了填充paramMap中的其余信息，也就是维度成员信息
        appendDimMemberToParamMap(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap, mainConnection, refPropMap, funRefDim, ignoreDim, connectionMemberMap, paramMap);
        return paramMap;
    }

    /**
     * Builds one member table per dimension in cubeMemberMap and stores it under the dimension
     * number, the same name createXml declares as a Parameter. Columns are always fid and fnumber,
     * plus fparent, fweight, faggregate, fdate and fignore under the same conditions createXml
     * uses to declare the matching Level attributes and Properties, plus one column per referenced
     * property. Both methods must change together. Each fnumber written is also recorded in
     * connectionMemberMap.
     */
    private void appendDimMemberToParamMap(IModelCacheHelper modelCache,
                                           Dataset dataset,
                                           Map<String, Long> viewMap,
                                           Map<String, Long> baseViewMap,
                                           Map<String, Set<String>> cubeMemberMap,
                                           AlgoConnection mainConnection,
                                           Map<String, Set<String>> refPropMap,
                                           List<String> funRefDim,
                                           List<String> ignoreDim,
                                           Map<String, Set<String>> connectionMemberMap,
                                           Map<String, Object> paramMap) {
        // The property cache is created the first time a dimension has referenced properties and
        // is reused for later dimensions, since all of them belong to the same model.
        MemberPropCache memberPropCache = null;
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimensionNum = entry.getKey();
            Dimension dimension = modelCache.getDimension(dimensionNum);
            // The per-dimension set is shared with the caller through connectionMemberMap and is
            // filled as fnumber values are written below.
            Set<String> strings = connectionMemberMap.computeIfAbsent(dimensionNum, v -> new HashSet<>(16));

            // 维度成员
            List<kd.bos.algo.Field> fields = Lists.newArrayListWithCapacity(10);

            // fid and fnumber both hold the member number: fid is the Level key column, and
            // fnumber backs the "name" property and the optional orderBy.
            fields.add(new kd.bos.algo.Field("fid", DataType.StringType));
            fields.add(new kd.bos.algo.Field("fnumber", DataType.StringType));
            if (dimension.isKeepTree()) {
                fields.add(new kd.bos.algo.Field("fparent", DataType.StringType));
            }
            if (dimension.hasWeight()) {
                fields.add(new kd.bos.algo.Field("fweight", DataType.IntegerType));
            }
            if (dimension.hasAggregate()) {
                fields.add(new kd.bos.algo.Field("faggregate", DataType.IntegerType));
            }
            if (dimension.hasProperty()) {
                fields.add(new kd.bos.algo.Field("fdate", DataType.LongType));
            }
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                fields.add(new kd.bos.algo.Field("fignore", DataType.BooleanType));
            }
            // props.contains is reached only for a field that matched none of the fixed names, and
            // such fields exist only when props is non-empty. A null result from refPropMap.get is
            // therefore never dereferenced.
            Set<String> props = new HashSet<>(1);
            if (refPropMap != null) {
                props = refPropMap.get(dimensionNum);
                if (CollectionUtils.isNotEmpty(props)) {
                    memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
                    for (String prop : props) {
                        // Each referenced property becomes an integer column holding the property
                        // value's global order.
                        fields.add(new kd.bos.algo.Field(prop, DataType.IntegerType));
                    }
                }
            }
            List<Member> members;
            // Functional and ignored dimensions take every member of the view given in viewMap,
            // without the reference and permission filtering done by fillMembers.
            if ((funRefDim != null && funRefDim.contains(dimensionNum))
                    || (ignoreDim != null && ignoreDim.contains(dimensionNum))
            ) {
                //功能性维度(币种) 无视权限限制所有维度参与计算
                members = modelCache.getMembers(viewMap.get(dimensionNum), dimensionNum);
            } else {
                members = fillMembers(modelCache, dataset, viewMap, baseViewMap, entry.getValue(), dimension);
            }
            List<Object[]> allMemberRows = Lists.newArrayListWithCapacity(members.size());
            for (Member member : members) {
                // Cells are filled by field position, so each row lines up with the RowMeta built
                // from the same fields list.
                Object[] memberRow = new Object[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    kd.bos.algo.Field field = fields.get(i);
                    if ("fid".equals(field.getName())) {
                        memberRow[i] = member.getNumber();
                    } else if ("fnumber".equals(field.getName())) {
                        strings.add(member.getNumber());
                        memberRow[i] = member.getNumber();
                    } else if ("fparent".equals(field.getName())) {

                        memberRow[i] = member.getParentNumber();
                    } else if ("fweight".equals(field.getName())) {

                        memberRow[i] = OlapUtils.getWeight(member);
                    } else if ("faggregate".equals(field.getName())) {

                        memberRow[i] = OlapUtils.getAggregate(member);
                    } else if ("fdate".equals(field.getName())) {

                        // fdate holds the member's period date as epoch milliseconds and is only
                        // present when the dimension has properties.
                        memberRow[i] = member.getPeriodDate().getTime();
                    } else if ("fignore".equals(field.getName())) {

                        // fignore is true when the member's source equals the COSMIC_INVISIBLE
                        // index.
                        memberRow[i] = MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource());
                    } else if (props.contains(field.getName())) {

                        memberRow[i] = getPropValue(memberPropCache, dimensionNum, field.getName(), member.getNumber());
                    }
                }
                allMemberRows.add(memberRow);
            }
            DimensionInput dimensionInput = new DimensionInput();
            dimensionInput.setRowMeta(new RowMeta(fields.toArray(new kd.bos.algo.Field[0])));
            dimensionInput.setMembers(allMemberRows);
            // Rows already loaded by the main connection for this dimension are appended, with no
            // de-duplication by number. Their numbers are not added to connectionMemberMap.
            if (mainConnection != null && mainConnection.getParams().get(dimensionNum) != null) {
                allMemberRows.addAll(((DimensionInput) mainConnection.getParams().get(dimensionNum)).getMembers());
            }
            paramMap.put(dimensionNum, dimensionInput);
        }
    }

    /**
     * Returns -1 when the member has no value for the property. The cache argument is non-null
     * here because this is only called for property columns, which exist only after the cache has
     * been obtained.
     */
    private Integer getPropValue(MemberPropCache memberPropCache, String dimNum, String propNumber, String memNumber) {
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNum, propNumber, memNumber);
        if (propertyValue == null) {
            return -1;
        }
        return propertyValue.getGlobalOrder();
    }


    /**
     * 填充其他算子需要的成员及上下级关系
     */
    private List<Member> fillMembers(IModelCacheHelper modelCache,
                                     Dataset dataset,
                                     Map<String, Long> viewMap,
                                     Map<String, Long> baseViewMap,
                                     Set<String> memberSet,
                                     Dimension dimension) {
        //如果传入视图为空 则获取当前模型所能查看到的视图
        if (viewMap == null) {
            viewMap = modelCache.getViewsByDataSet(dataset.getId());
        }
        // viewId is whatever viewMap holds for the dimension. The view resolved from it is used
        // below when present, and the whole dimension is used otherwise.
        Long viewId = viewMap.get(dimension.getNumber());

        //寻找原始维度 填充上下级结构
        View view = dimension.getView(viewId);

        List<Member> filterMembers;
        // BudgetPeriod ignores memberSet and takes every member of the view, or of the dimension,
        // in sorted order.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
            List<Member> allMembers = view != null ? view.getAllMemberSort() : dimension.getAllMemberSort();

                filterMembers=allMembers;
        } else {
            // Tree dimensions keep their hierarchy. Each reference brings its related members
            // through normalFilter. References that the view lacks are then looked up in the base
            // view and added as detached roots with a null parent. For example, with memberSet {A,
            // X}, where the view holds A and its parent P and X exists only in the base view, the
            // rows are A, the members returned by A's getAllMembers, P, and then X with no parent.
            if (dimension.isKeepTree()) {
                AbstractTree o = view == null ? dimension : view;
                //补充父维度
                Set<String> filterSet = Sets.newHashSetWithExpectedSize(dimension.getAllMembers().size());
                //按照以前模式过滤出有权限的成员
                filterMembers = normalFilter(modelCache, o, filterSet, memberSet);

                Set<String> collect = filterMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // The difference is taken on a copy, so the caller's memberSet is left unchanged.
                Set<String> strings = new HashSet<>(memberSet);
                //差集
                strings.removeAll(collect);

                if (!strings.isEmpty()) {
                    Long baseViewId = baseViewMap.get(dimension.getNumber());
                    AbstractTree o1 = baseViewId == null ? dimension : dimension.getView(baseViewId);
                    for (String string : strings) {
                        Member member = o1.getMember(string);
                        if (member != null) {
                            // The parent is cleared on the result of cloneNoChild rather than on
                            // the member returned by o1, so the detached row does not point at a
                            // parent that may be absent from the table.
                            Member member1 = member.cloneNoChild();
                            member1.setParentNumber(null);
                            filterMembers.add(member1);
                        }
                    }
                }
            } else {
                // Flat dimensions take only the referenced members that the view resolves, in
                // memberSet iteration order; unknown numbers are dropped.
                filterMembers = Lists.newArrayListWithExpectedSize(memberSet.size());
                for (String memberNumber : memberSet) {
                    Member member = dimension.getMember(viewId, memberNumber);
                    if (member != null) {
                        filterMembers.add(member);
                    }
                }
            }
        }
        // Whenever the dimension defines a none member, it is appended, even if the list already
        // contains it.
        if (dimension.getMember(dimension.getNoneNumber()) != null) {
            filterMembers.add(dimension.getMember(dimension.getNoneNumber()));
        }
        return filterMembers;
    }


    /**
     * 按照以前模式过滤出有权限的成员
     */
    private List<Member> normalFilter(IModelCacheHelper modelCache, AbstractTree dimension, Set<String> filterSet, Collection<String> refMembers) {
        // For each reference, in order, adds the member, then the members from its getAllMembers,
        // then its parents from the tree. The first occurrence of a number wins, because
        // filterSet.add returns false for numbers already taken. A reference the tree cannot
        // resolve is logged together with the model version and skipped.
        List<Member> filters = Lists.newArrayListWithCapacity(dimension.getAllMembers().size());

        Member member = null;
        for (String memberNumber : refMembers) {
            member = dimension.getMember(memberNumber);
            if (member != null) {
                if (filterSet.add(member.getNumber())) {
                    filters.add(member);
                }

                for (Object children : member.getAllMembers()) {
                    Member children1 = (Member) children;
                    if (children1 != null && filterSet.add(children1.getNumber())) {
                        filters.add(children1);
                    }
                }

                for (Object parent : dimension.getParents(memberNumber)) {
                    Member parent1 = (Member) parent;
                    if (parent1 != null && filterSet.add(parent1.getNumber())) {
                        filters.add(parent1);
                    }
                }
            } else {
                log.info("AlgoMdxEngine:member not found:dim:" + dimension.getNumber() + ",memNumber:" + memberNumber);
                modelCache.logModelVersion();
            }
        }

        return filters;
    }


    private List<Input> createCubeInput(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> memberInfo, List<FixMember> fixMembers, List<String> selectDim) {
        List<Input> cubeInputs = new LinkedList<>();
        Set<String> metricNumbers = memberInfo.get(SysDimensionEnum.Metric.getNumber());
        Map<String, String> defaultMemberMap = new HashMap<>();
        for (String dimNumber : selectDim) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            if (dimension.getMember(dimension.getNoneNumber()) != null) {
                defaultMemberMap.put(dimNumber, dimension.getNoneNumber());
            }
        }
        // True when metricNumbers is null or empty.
        if (!CollectionUtils.isNotEmpty(metricNumbers)) {
            FixMember fixMember = fixMembers.stream().filter(e -> e.getDimNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst().get();

            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), fixMember.getMemberNumber());
            MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.getByIndex(member.getDatatype());
            DataType dataType = DataType.BigDecimalType;
            // The fixed metric's type picks the group: a TEXT metric gives StringType, a CURRENCY
            // metric gives BigDecimalType, and a type found in no group keeps the BigDecimal
            // default.
            for (Map.Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
                if (entry.getValue().contains(metricDataTypeEnum)) {
                    dataType = entry.getKey();
                    break;

                }
            }
            Input input = buildCubeInput(modelCache, datasetId, memberInfo, selectDim, defaultMemberMap, dataType);
            cubeInputs.add(input);

            return cubeInputs;
        }
        // Requested numbers are resolved against the model's Metric members; numbers the model
        // does not know are dropped.
        Set<Member> memberMembers = modelCache.getMembers(SysDimensionEnum.Metric.getNumber()).stream().filter(mem -> metricNumbers.contains(mem.getNumber())).collect(Collectors.toSet());

        for (Map.Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
            DataType dataType = entry.getKey();
            Set<MetricDataTypeEnum> metricEnums = entry.getValue();
            Set<String> newMetricNumbers = filterByMetricType(memberMembers, metricEnums);
            if (newMetricNumbers.isEmpty()) {
                continue;
            }
            // memberInfo is overwritten with only this group's metrics while its input is built,
            // and the original set is put back after the loop.
            memberInfo.put(SysDimensionEnum.Metric.getNumber(), newMetricNumbers);
            Input input = buildCubeInput(modelCache, datasetId, memberInfo, selectDim, defaultMemberMap, dataType);
            cubeInputs.add(input);
        }
        // Restores the caller's metric set. If no requested metric falls into any group, the
        // returned list is empty.
        memberInfo.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
        return cubeInputs;
    }

    /**
     * The fact input has fvalue, typed by the group, followed by one string column per selected
     * dimension, named by getDimAlias. indexMap gives each dataset dimension its 1-based position:
     * dimensions [Entity, Account, Metric] map to 1, 2 and 3. Collectors.toMap throws if a
     * dimension number repeats.
     */
    private Input buildCubeInput(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> memberInfo, List<String> selectDim, Map<String, String> defaultMemberMap, DataType dataType) {
        List<kd.bos.algo.Field> fields = new ArrayList<>(16);
        fields.add(new kd.bos.algo.Field("fvalue", dataType));

        List<String> allDims = Arrays.asList(modelCache.getDimensionNums(datasetId));
        Map<String, Integer> indexMap = IntStream.range(0, allDims.size()).boxed().collect(Collectors.toMap(allDims::get, i -> i + 1));
        for (String dimNumber : selectDim) {
            final Dimension dimension = modelCache.getDimension(dimNumber);
            final String aliasDimNumber = getDimAlias(dimension);
            fields.add(new kd.bos.algo.Field(aliasDimNumber, dimension.getNumber(), DataType.StringType, false));
        }
        RowMeta cubeRowMeta = new RowMeta(fields.toArray(new kd.bos.algo.Field[0]));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(modelCache.getDataSet(datasetId), true);
        BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, memberInfo, allDims);

        // Both readers in this file register the fill-default converter before the date-type
        // converter.
        reader.registerValueConverter(FillDefaultValueConverter.getInstance());
        reader.registerValueConverter(new TypeDateValueConverter(allDims, modelCache));

        CubeInputIterator cubeInputIterator = new CubeInputIterator(selectDim, indexMap, defaultMemberMap, reader);
        return new CubeInput2(cubeRowMeta, cubeInputIterator);
    }


    /**
     * Splits the requested metrics first by value DataType and then by whether the metric hasAgg.
     * Each non-empty group sets options.agg and the Metric entry of cubeMemberMap before
     * appendInCubeInput runs. For example, metrics {M1 currency with agg, M2 currency without agg,
     * M3 text with agg} give three groups: BigDecimal with {M1}, BigDecimal with {M2}, and String
     * with {M3}. Each group adds at most two inputs.
     */
    private Input[] createCubeInput(IModelCacheHelper modelCache,
                                    Dataset dataset,
                                    Map<String, Long> viewMap,
                                    Map<String, Set<String>> cubeMemberMap,
                                    Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
                                    List<FixMember> fixMembers, List<String> ignoreDim, Options options) {
        List<CubeInput> cubeInputs = new ArrayList<>(2);

        Set<String> metricNumbers = cubeMemberMap.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(metricNumbers)) {
            Set<Member> memberMembers = modelCache.getMembers(SysDimensionEnum.Metric.getNumber()).stream().filter(mem -> metricNumbers.contains(mem.getNumber())).collect(Collectors.toSet());

            for (Map.Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
                DataType dataType = entry.getKey();
                Set<MetricDataTypeEnum> metricEnums = entry.getValue();
                Set<String> newMetricNumbers = filterByMetricType(memberMembers, metricEnums);
                // Each number in newMetricNumbers came from a resolved Member, so getMember finds
                // it here.
                Set<String> aggMetSet = newMetricNumbers.stream().filter(metNumber -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metNumber).hasAgg()).collect(Collectors.toSet());
                Set<String> unAggMetSet = newMetricNumbers.stream().filter(metNumber -> !aggMetSet.contains(metNumber)).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(aggMetSet)) {
                    // getQueryMap reads this flag to decide whether non-leaf budget periods are
                    // kept or replaced by their leaves.
                    options.setAgg(true);
                    cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), aggMetSet);
                    appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers, ignoreDim, cubeInputs, dataType, options);
                }
                if (CollectionUtils.isNotEmpty(unAggMetSet)) {
                    cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), unAggMetSet);
                    options.setAgg(false);
                    appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers, ignoreDim, cubeInputs, dataType, options);
                }

            }
            // Puts back the full metric set for appendDimMemberToParamMap and the caller.
            cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
        } else {
            // With no requested metrics, the fixed Metric member decides the agg flag. The value
            // type is always BigDecimal on this path.
            FixMember fixMember = fixMembers.stream().filter(e -> e.getDimNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst().get();

            boolean hasAgg = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), fixMember.getMemberNumber()).hasAgg();
            options.setAgg(hasAgg);
            appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers, ignoreDim, cubeInputs, DataType.BigDecimalType, options);

        }
        // The array is empty when every group's query map came back empty; no placeholder input is
        // added here.
        return cubeInputs.toArray(new CubeInput[0]);
    }

    /**
     * Appends the fact input for one group. Its columns are fvalue plus the dataset's dimensions
     * that appear in cubeMemberMap, in dataset order, and that same selectDims order is given to
     * the reader. No input is added when getQueryMap returns an empty map. When analysis is
     * enabled, a second input over the analysis cube is added, with an extra Sandbox column.
     */
    private void appendInCubeInput(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap, Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, List<FixMember> fixMembers, List<String> ignoreDim, List<CubeInput> cubeInputs, DataType dataType, Options options) {
        List<kd.bos.algo.Field> fields = new ArrayList<>(16);
        fields.add(new kd.bos.algo.Field("fvalue", dataType));

        List<String> allDims = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
        List<String> selectDims = Lists.newArrayListWithExpectedSize(allDims.size());
        for (String dimNumber : allDims) {
            // Dimensions present in cubeMemberMap but not part of this dataset do not become
            // columns of the fact input.
            if (cubeMemberMap.containsKey(dimNumber)) {
                selectDims.add(dimNumber);
                Dimension dimension = modelCache.getDimension(dimNumber);
                String aliasDimNumber = getDimAlias(dimension);
                fields.add(new kd.bos.algo.Field(aliasDimNumber, dimension.getNumber(), DataType.StringType, false));
            }
        }
        RowMeta cubeRowMeta = new RowMeta(fields.toArray(new kd.bos.algo.Field[0]));

        Map<String, Set<String>> shrekQueryMemberMap = getQueryMap(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers, ignoreDim, options);
        if (shrekQueryMemberMap == null || shrekQueryMemberMap.isEmpty()) {
            return;
        }
        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset, true);
        BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, shrekQueryMemberMap, selectDims);
        reader.registerValueConverter(FillDefaultValueConverter.getInstance());
        reader.registerValueConverter(new TypeDateValueConverter(selectDims, modelCache));
        CubeInput cubeInput = new CubeInput(cubeRowMeta, reader);
        cubeInputs.add(cubeInput);

        if (BooleanUtils.isTrue(options.getUseAnalysis())) {
            //额外添加一个临时维度 兼容参与现有查询
            List<kd.bos.algo.Field> analysisFields = new ArrayList<>(fields);
            String analysisDimNumber = SysDimensionEnum.Sandbox.getNumber();
            analysisFields.add(new kd.bos.algo.Field(analysisDimNumber, analysisDimNumber, DataType.StringType, false));
            RowMeta analysisCubeRowMeta = new RowMeta(analysisFields.toArray(new kd.bos.algo.Field[0]));

            //画布id 分析盒id 需要传入  必须是需要指定为配置的
            AnalysisContext originContext = OlapContext.getAnalysisContext();
            Long canvasId = originContext.getAnalysisCanvasId();
            Long boxId = originContext.getAnalysisBoxId();
            AnalysisCanvasDataset analysisDs = getAnalysisCubeId(canvasId, boxId, dataset.getId());
            // 恢复数据分析上下文
            OlapContext.setAnalysisContext(originContext);
            // The sandbox filter is applied to a copy, so the main cube's query map keeps no
            // Sandbox entry.
            Map<String, Set<String>> analysisQueryMemberMap = new HashMap<>(shrekQueryMemberMap);
            // The sandbox member is the Sandbox short number followed by the analysis dataset's
            // sequence: a short number "SB" with sequence 3 gives "SB3".
            String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + analysisDs.getSeq();
            analysisQueryMemberMap.put(SysDimensionEnum.Sandbox.getNumber(), Sets.newHashSet(sandboxMemNumber));

            //查询数据分析立方体
            String analysisCubeNumber = AlgoCalcUtils.getAnalysisCubeNumber(dataset);
            BgmdOlapReader analysisReader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), analysisCubeNumber, analysisQueryMemberMap, selectDims);
            analysisReader.registerValueConverter(FillDefaultValueConverter.getInstance());
            analysisReader.registerValueConverter(new TypeDateValueConverter(selectDims, modelCache));
            CubeInput sandBoxCubeInput = new CubeInput(analysisCubeRowMeta, analysisReader);
            cubeInputs.add(sandBoxCubeInput);
        }


    }

    /**
     * Keeps the members whose datatype index maps to one of the given enums and returns their
     * numbers.
     */
    private Set<String> filterByMetricType(Set<Member> memberMembers, Set<MetricDataTypeEnum> metricEnums) {
        return memberMembers.stream().filter(member -> metricEnums.contains(MetricDataTypeEnum.getByIndex(member.getDatatype()))).map(BaseCache::getNumber).collect(Collectors.toSet());
    }

    /**
     * 主要为了剪枝
     */
    private Map<String, Set<String>> getQueryMap(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap, Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, List<FixMember> fixMembers, List<String> ignoreDim, Options options) {
        // Builds the member sets passed to the Shrek reader. Ignored dimensions are widened first.
        // Account takes members of this dataset plus the Account root, and any other dimension
        // takes every member of its view. Every set is copied, so the edits below never touch
        // cubeMemberMap.
        Map<String, Set<String>> shrekQueryMemberMap = new HashMap<>(cubeMemberMap.size());
        // 查出来的时候过滤视图
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memNumbers;
            if (ignoreDim != null && ignoreDim.contains(dimNumber)) {
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    List<Member> members = modelCache.getMembers(dimNumber);
                    memNumbers = members.stream().filter(member -> dataset.getId().equals(member.getDatasetId()) || SysDimensionEnum.Account.getNumber().equals(member.getNumber())).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    memNumbers = modelCache.getMembers(viewMap.get(dimNumber), dimNumber).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
            } else {
                memNumbers = entry.getValue();
            }
            shrekQueryMemberMap.put(dimNumber, new HashSet<>(memNumbers));
        }
        Set<String> budgetPeriods = shrekQueryMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (CollectionUtils.isNotEmpty(budgetPeriods)) {
            // Example: for the requested period Q1 with leaves {M1, M2, M3}, agg mode queries {M1,
            // M2, M3}, while non-agg mode queries {Q1, M1, M2, M3}. A leaf period is kept as it is
            // in both modes.
            if (options.getAgg()) {
                Set<String> newBudgetPeriods = new HashSet<>(16);
                for (String budgetPeriod : budgetPeriods) {
                    // Every requested period is expected to resolve; a number unknown to the model
                    // would fail on member.isLeaf().
                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod);
                    if(member.isLeaf()){
                        newBudgetPeriods.add(member.getNumber());
                        continue;
                    }
                    List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
                    newBudgetPeriods.addAll(leafOfNumbers);
                }
                shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
            } else {
                Set<String> newBudgetPeriods = new HashSet<>(16);
                for (String budgetPeriod : budgetPeriods) {
                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod);
                    newBudgetPeriods.add(member.getNumber());
                    if (!member.isLeaf()) {
                        List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
                        newBudgetPeriods.addAll(leafOfNumbers);
                    }
                }
                if (newBudgetPeriods.isEmpty()) {
                    return Collections.emptyMap();
                } else {
                    shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
                }
            }
        }


        // A listed non-leaf member is swapped for its mapped leaves only if it is in the set. For
        // example, {P, A} with the mapping P to [P1, P2] becomes {A, P1, P2}.
        for (Map.Entry<String, Set<String>> entry : shrekQueryMemberMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            Map<String, List<String>> stringListMap = noLeafMemberNeedToLeaf.get(key);
            if (MapUtils.isNotEmpty(stringListMap)) {
                for (Map.Entry<String, List<String>> entry1 : stringListMap.entrySet()) {
                    boolean remove = value.remove(entry1.getKey());
                    if (remove) {
                        value.addAll(entry1.getValue());
                    }
                }
            }
        }
        // Fixed members are applied last, so each one replaces its dimension's set with a single
        // member, whatever the earlier steps produced.
        for (FixMember fixMember : fixMembers) {
            shrekQueryMemberMap.put(fixMember.getDimNumber(), Sets.newHashSet(fixMember.getMemberNumber()));
        }
        return shrekQueryMemberMap;
    }

    /**
     * Returns the whole analysis dataset record, whose seq is used to name the sandbox member.
     */
    private AnalysisCanvasDataset getAnalysisCubeId(long canvasId, long boxId, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }

    /**
     * 过滤业务期间
     *
     * @param dimension    维度
     * @param allMembers   所有成员
     * @param queryMembers 查询成员
     * @return 过滤后的业务期间成员
     */
    private static List<Member> filterBpMember(Dimension dimension, List<Member> allMembers, Collection<String> queryMembers) {
        // Collects the years of the window, in ascending order.
        Set<Integer> periodSet = Sets.newLinkedHashSetWithExpectedSize(10);

        // When the root BudgetPeriod number is the only query member, only the root member is
        // returned.
        if (queryMembers.size() == 1 && queryMembers.iterator().next().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            return allMembers.stream().filter(member -> SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getNumber())).collect(Collectors.toList());
        } else if (queryMembers.size() == 1 && queryMembers.iterator().next().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            return allMembers;
        }
        // Each non-root query number is parsed for its year from characters 2 to 5; a number with
        // 2024 in those positions gives 2024. Non-digit characters there raise
        // NumberFormatException.
        Set<Integer> years = queryMembers.stream().filter(s -> !s.equals(SysDimensionEnum.BudgetPeriod.getNumber())).map(e -> Integer.parseInt(e.substring(2, 6))).collect(Collectors.toSet());
        // At least one non-root query number is required, otherwise get() on the empty stream
        // throws NoSuchElementException.
        int maxYear = years.stream().max(Comparator.comparingInt(Integer::intValue)).get();
        int minYear = years.stream().min(Comparator.comparingInt(Integer::intValue)).get();
        // 获取前后2年的业务期间
        for (int i = minYear - 2; i <= maxYear + 2; i++) {
            periodSet.add(i);
        }
        List<Member> filter = Lists.newLinkedList();
        List<Member> vxList = Lists.newLinkedList();
        // Example: query years 2023 and 2024 give the window 2021 to 2026. The dimension root is
        // always kept, and other members outside the window are dropped.
        for (Member member : allMembers) {
            if (dimension.getNumber().equals(member.getNumber())) {
                filter.add(member);
            } else {
                int year = Integer.parseInt(member.getNumber().substring(2, 6));
                if (periodSet.contains(year)) {
                    // Members ending in "._inv" are held back and appended after all the others,
                    // keeping their relative order.
                    if (member.getNumber().endsWith("._inv")) {
                        vxList.add(member);
                    } else {
                        filter.add(member);
                    }
                }
            }
        }
        //角标类型成员放在后面
        filter.addAll(vxList);
        return filter;
    }


    /**
     * Writes the schema XML. It declares one Table parameter for cubeInput and one per dimension
     * number, and a Dimension per dimension named by its short number, reading the table of the
     * same dimension number with fid as the key. The Level properties declared here must match the
     * columns appendDimMemberToParamMap writes. The Cube lists its DimensionUsage elements in this
     * order: the pre-dimensions, then BudgetPeriod, then the rest in map order. It closes with a
     * summed measure "va" over fvalue.
     */
    private String createXml(IModelCacheHelper modelCache, Dataset dataset, Map<String, Set<String>> cubeMemberMap, Set<String> needPreDims, Map<String, Set<String>> refPropMap) {
        Document doc = DocumentHelper.createDocument();
        // 创建根节点schema
        Element schema = doc.addElement("Schema").addAttribute("name", "KDOLAP");
        schema.addElement("Parameter").addAttribute("name", "cubeInput").addAttribute("type", "Table");

        // 维度表
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            schema.addElement("Parameter").addAttribute("name", dimNum).addAttribute("type", "Table");

            Dimension dimension = modelCache.getDimension(dimNum);

            // The Dimension is named by the short number, which DimensionUsage refers to, while
            // its table is the dimension number, which is the parameter map key.
            Element dimensionEle = schema.addElement("Dimension")
                    .addAttribute("name", dimension.getShortNumber()).addAttribute("primaryKey", "fid").addAttribute("table", dimension.getNumber());
            Element hierarchy = dimensionEle.addElement("Hierarchy").addAttribute("name", dimension.getShortNumber() + " hierarchy");
            Element level = hierarchy.addElement("Level").addAttribute("name", dimension.getShortNumber() + " Level").addAttribute("column", "fid");
            // parentColumn and orderBy follow the same keepTree and order flags that decide the
            // fparent column and the fnumber values in the member rows.
            if (dimension.isKeepTree()) {
                level.addAttribute("parentColumn", "fparent");
            }
            if (dimension.isOrder()) {
                level.addAttribute("orderBy", "fnumber");
            }

            level.addElement("Property").addAttribute("name", "name").addAttribute("column", "fnumber");
            if (dimension.hasWeight()) {
                level.addElement("Property").addAttribute("name", "weight").addAttribute("column", "fweight");
            }
            if (dimension.hasAggregate()) {
                level.addElement("Property").addAttribute("name", "disableAgg").addAttribute("column", "faggregate");
            }
            if (dimension.hasProperty()) {
                level.addElement("Property").addAttribute("name", "date").addAttribute("column", "fdate");
            }
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                level.addElement("Property").addAttribute("name", "ignore").addAttribute("column", "fignore");
            }
            if (refPropMap != null) {
                Set<String> props = refPropMap.get(dimNum);
                if (CollectionUtils.isNotEmpty(props)) {
                    for (String prop : props) {
                        level.addElement("Property").addAttribute("name", prop).addAttribute("column", prop);
                    }
                }
            }
        }
        // The cube is named after the dataset number and reads the "cubeInput" parameter bound in
        // the parameter map.
        Element cube = schema.addElement("Cube").addAttribute("name", dataset.getNumber()).addAttribute("table", "cubeInput");

        // pre引用维度需要放在 cube前面
        for (String needPreDim : needPreDims) {
            // A pre-dimension with no entry in cubeMemberMap is skipped, because no Dimension
            // element exists for it.
            if (cubeMemberMap.containsKey(needPreDim)) {
                dimPutInXml(modelCache, cube, needPreDim);
            }
        }

        // Example: pre-dimensions {Entity} with cube dimensions {Entity, BudgetPeriod, Account}
        // give the usage order Entity, BudgetPeriod, Account. BudgetPeriod is never emitted twice.
        if (!needPreDims.contains(SysDimensionEnum.BudgetPeriod.getNumber()) && cubeMemberMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            dimPutInXml(modelCache, cube, SysDimensionEnum.BudgetPeriod.getNumber());
        }


        // 维度引用表
        for (Map.Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            if (!needPreDims.contains(dimNum) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                dimPutInXml(modelCache, cube, dimNum);
            }
        }

        // 度量字段
        cube.addElement("Measure").addAttribute("name", "va").addAttribute("column", "fvalue").addAttribute("aggregator", "sum");
        return doc.asXML();
    }

    /**
     * The usage links the cube to the Dimension by its short number. Its foreignKey is the same
     * alias used to name that dimension's column in the fact inputs.
     */
    private void dimPutInXml(IModelCacheHelper modelCache, Element cube, String dimNum) {
        Dimension dimension = modelCache.getDimension(dimNum);
        cube.addElement("DimensionUsage")
                .addAttribute("name", dimension.getShortNumber())
                .addAttribute("foreignKey", getDimAlias(dimension));
    }

    /**
     * The alias is the dimension number. Fact input column names and DimensionUsage foreign keys
     * both come from this method, so they stay in step if it changes.
     */
    private String getDimAlias(Dimension dimension) {
        return dimension.getNumber() ;
    }
}
