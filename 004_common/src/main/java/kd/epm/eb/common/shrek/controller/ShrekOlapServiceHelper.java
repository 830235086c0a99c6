/*
 * Wraps the engine's cube, dimension, member and data services behind static calls and keeps the
 * cubes of linked analysis canvases in step with each base dataset. Most schema-changing methods
 * first clear the thread's model cache, apply the change to the base cube, then look up the
 * analysis cubes mapped to each dataset and call themselves once per cube. During that call an
 * AnalysisContext is set on OlapContext, which makes getSyncAnalysisDataset return nothing, so the
 * fan-out goes only one level deep. Query and save methods check their inputs first and return an
 * empty reader, null or an empty saver instead of reaching the engine. Standalone helpers also
 * clear one leaf member's values through a compute command and back up a cube to a temporary
 * folder.
 */
package kd.epm.eb.common.shrek.controller;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.dataSources.BackupCommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekDimensionServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekVerify;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 粮仓操作
 */
public class ShrekOlapServiceHelper extends ShrekVerify {

    /*========system========*/

    /**
     * 判断启用粮仓引擎
     *
     * @return
     */
    public static boolean isStartShrek() {
        // Only forwards to the config service. Callers use the result to decide whether to route
        // work through this engine at all.
        return ShrekConfigServiceHelper.isStartShrek();
    }

    /**
     * 判断模型是否支持粮仓引擎
     *
     * @param modelObj 模型对象
     * @return
     */
    public static boolean needDMLOlap(DynamicObject modelObj) {
        // Forwards the raw model DynamicObject unchanged. Any decision about which models qualify
        // is made by the config service, not here.
        return ShrekConfigServiceHelper.needDMLOlap(modelObj);
    }

    /**
     * 根据模型获取粮仓连接
     *
     * @param model
     * @return
     */
    public static OlapConnection getEmptyConnection(Model model) {
        // The connection comes from the model alone, without a dataset, unlike getConnection
        // below.
        return ShrekCubeServiceHelper.getEmptyConnection(model);
    }

    /**
     * 获取连接
     *
     * @param model
     * @param dataset
     * @return
     */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return ShrekCubeServiceHelper.getConnection(model, dataset);
    }

    /*========Cube操作开始========*/

    /**
     * 判断是否存在cube
     *
     * @param model   模型
     * @param dataset 数据集
     * @return
     */
    public static boolean existCube(Model model, Dataset dataset) {
        return ShrekCubeServiceHelper.existCube(model, dataset);
    }

    /**
     * 创建粮仓cube
     *
     * @param model           模型
     * @param dataset         数据集
     * @param modelCacheHelper 版本数据
     */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // Clearing the thread's model cache before the build means lookups made later in this
        // thread start from a fresh cache. Unlike updateCube and dropCube, this method makes no
        // copy for analysis cubes: only the base cube is created.
        ModelCacheContext.remove(); //清除当前的缓存数据
        /*根据模型数据集，创建ddl*/
        ShrekCubeServiceHelper.createCube(model, dataset, modelCacheHelper, config);
    }

    /**
     * 更新cube
     *
     * @param model
     * @param dataset
     * @param modelCacheHelper
     * @param config
     */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {

        // The order matters: the cache is cleared, the base cube is updated, and only then are
        // analysis cubes updated. Each recursive pass below clears the cache again before its own
        // update.
        ModelCacheContext.remove(); //清除当前的缓存数据
        /*更新cube*/
        ShrekCubeServiceHelper.updateCube(model, dataset, modelCacheHelper, config);

        // The map is keyed by base dataset id, and each value is the set of analysis cube ids to
        // sync. When this method is re-entered under an analysis context, the lookup returns an
        // empty map, which ends the recursion after one level.
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(Collections.singletonList(dataset.getId()));
        Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
        // A dataset with no mapping gives null from get, and CollectionUtils.isEmpty treats null
        // like an empty set. Only the base cube is changed in that case.
        if (CollectionUtils.isEmpty(analysisDatasetIds)) {
            return;
        }
        // Each analysis cube id gets its own context for the length of one recursive call. The
        // finally block clears the context even if the update throws, so it cannot leak into later
        // work on this thread. An exception still stops the remaining cubes, because forEach
        // passes it on.
        analysisDatasetIds.forEach(analysisCubeId -> {
                    try {
                        OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                        updateCube(model, dataset, modelCacheHelper, config);
                    } finally {
                        OlapContext.clearAnalysisContext();
                    }
                }
        );
    }

    /**
     * 删除数据集cube
     * @param model
     * @param datasets
     */
    public static void dropCube(Model model, List<Dataset> datasets) {

        /*删除cube*/
        ShrekCubeServiceHelper.dropCube(model, datasets);

        // Analysis cube ids for all datasets are loaded in one query before the loop. Each dataset
        // then reads its own entry from the map.
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                // This return leaves only the current lambda call, so datasets without analysis
                // cubes are skipped and the loop goes on to the next one.
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            // The recursive call gets a one-element list, so each analysis cube
                            // only drops the dataset it is mapped to, not the whole input list.
                            dropCube(model, Collections.singletonList(dataset));
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /**
     * 连接测试
     *
     * @param datasource 连接串
     * @param userName   用户名
     * @param password   密码
     * @return 测试结果
     */
    public static boolean olapConnectTest(String datasource, String userName, String password) {
        return ShrekCubeServiceHelper.tryOlapConnect(datasource, userName, password);
    }

    public static boolean olapConnectTest(String address, String port, String userName, String password) {

        // An overload that takes the host and port as separate values instead of a single
        // datasource string.
        return ShrekCubeServiceHelper.tryOlapConnect(address, port, userName, password);
    }

    /**
     * 获取数据库包含的OLAP数量
     *
     * @param datasource
     * @param userName
     * @param password
     * @return
     */
    public static int getOlapConnectCount(String datasource, String userName, String password) {
        // Passes the credentials straight through. Counting is done by the cube service, not here.
        return ShrekCubeServiceHelper.getOlapConnectCount(datasource, userName, password);
    }

    /*========Cube操作结束========*/

    /**
     * cube添加维度
     * @param model
     * @param dataset
     * @param modelCacheHelper
     * @param config
     */
    public static void addCubeDimensions(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper,
                                         ShrekConfig config) {

        // Dimensions are added to the base cube first. The same arguments are then replayed once
        // for every analysis cube mapped to this dataset.
        ModelCacheContext.remove(); //清除当前的缓存数据
        ShrekDimensionServiceHelper.addCubeDimensions(model, dataset, modelCacheHelper, config);

        // A single-dataset variant of the lookup: only one map entry can matter here.
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(Collections.singletonList(dataset.getId()));
        Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
        if (CollectionUtils.isEmpty(analysisDatasetIds)) {
            return;
        }
        analysisDatasetIds.forEach(analysisCubeId -> {
                    try {
                        OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                        // The recursive call runs under the analysis context set just above, so
                        // its own lookup returns an empty map and it does not fan out again.
                        addCubeDimensions(model, dataset, modelCacheHelper, config);
                    } finally {
                        OlapContext.clearAnalysisContext();
                    }
                }
        );
    }

    public static void addCubeDimension(Model model, Dataset dataset, List<Long> dimId, IModelCacheHelper modelCacheHelper,
                                        ShrekConfig config) {
        // This overload takes dimension ids. The same id list is passed unchanged to the base cube
        // and to every analysis cube.
        ModelCacheContext.remove(); //清除当前的缓存数据
        ShrekDimensionServiceHelper.addCubeDimension(model, dataset, dimId, modelCacheHelper, config);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(Collections.singletonList(dataset.getId()));
        Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
        if (CollectionUtils.isEmpty(analysisDatasetIds)) {
            return;
        }
        analysisDatasetIds.forEach(analysisCubeId -> {
                    try {
                        // Setting the context before the recursive call is what points the
                        // dimension service at the analysis cube instead of the base cube.
                        OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                        addCubeDimension(model, dataset, dimId, modelCacheHelper, config);
                    } finally {
                        OlapContext.clearAnalysisContext();
                    }
                }
        );
    }

    /**
     * 添加新增维度
     *
     * @param model
     * @param dataset
     * @param dimensions
     * @param memberMap
     * @param modelCacheHelper
     * @param config
     */
    public static void addCubeDimension(Model model, Dataset dataset, List<Dimension> dimensions,
                                        Map<String, List<Member>> memberMap,
                                        IModelCacheHelper modelCacheHelper,
                                        ShrekConfig config) {
        // This overload takes dimension objects plus a member map. The same map instance is reused
        // for every analysis cube, so the service should not change it.
        ModelCacheContext.remove(); //清除当前的缓存数据
        ShrekDimensionServiceHelper.addCubeDimension(model, dataset, dimensions, memberMap, modelCacheHelper, config);

        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(Collections.singletonList(dataset.getId()));
        Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
        if (CollectionUtils.isEmpty(analysisDatasetIds)) {
            return;
        }
        analysisDatasetIds.forEach(analysisCubeId -> {
                    try {
                        OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                        addCubeDimension(model, dataset, dimensions, memberMap, modelCacheHelper, config);
                    } finally {
                        OlapContext.clearAnalysisContext();
                    }
                }
        );
    }

    /**
     * 更新维度
     * @param model
     * @param datasets
     * @param dimNumber
     * @param config
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        // Forwards null for old members. Apart from that, this overload behaves the same as the
        // one that takes an oldMembers map.
        ModelCacheContext.remove(); //清除当前的缓存数据
        ShrekDimensionServiceHelper.updateDimension(model, datasets, dimNumber, null, config);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        // Datasets are handled in list order. For each one, all its analysis cubes are updated
        // before the next dataset is looked at.
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            updateDimension(model, Collections.singletonList(dataset), dimNumber, config);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber,Map<String, Member> oldMembers, ShrekConfig config) {
        // The caller's oldMembers map is passed to the base cube update and again to each analysis
        // cube update.
        ModelCacheContext.remove(); //清除当前的缓存数据
        ShrekDimensionServiceHelper.updateDimension(model, datasets, dimNumber, oldMembers, config);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            updateDimension(model, Collections.singletonList(dataset), dimNumber, oldMembers, config);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /**
     * 更新分析视图维度
     * @param model
     * @param datasets
     * @param dimNumber
     * @param analyzeViewId
     * @param config
     */
    public static void updateAnalyzeViewDimension(Model model, List<Dataset> datasets, String dimNumber, Long analyzeViewId, ShrekConfig config) {
        // The analyze view id is passed unchanged to the base cube and to every analysis cube, so
        // the same view is updated in each one.
        ModelCacheContext.remove(); //清除当前的缓存数据
        ShrekDimensionServiceHelper.updateAnalyzeViewDimension(model, datasets, dimNumber, analyzeViewId, config);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            updateAnalyzeViewDimension(model, Collections.singletonList(dataset), dimNumber, analyzeViewId, config);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /**
     * 删除分析视图下维度
     * @param model
     * @param datasets
     * @param dimNumber
     * @param analyzeViewId
     * @param config
     */
    public static void dropAnalyzeViewDimension(Model model, List<Dataset> datasets, String dimNumber, Long analyzeViewId, ShrekConfig config) {
        ModelCacheContext.remove(); //清除当前的缓存数据
        // The view dimension is dropped from the base cube first, then the same drop is repeated
        // on each analysis cube mapped to these datasets.
        ShrekDimensionServiceHelper.dropAnalyzeViewDimension(model, datasets, dimNumber, analyzeViewId, config);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            dropAnalyzeViewDimension(model, Collections.singletonList(dataset), dimNumber, analyzeViewId, config);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /**
     * 删除维度
     *
     * @param model
     * @param dataset
     * @param dimensionNumber
     */
    public static void dropCubeDimension(Model model, Dataset dataset, String dimensionNumber) {
        ModelCacheContext.remove(); //清除当前的缓存数据
        // Removes the dimension named by its number from the base cube, then repeats the removal
        // on each linked analysis cube.
        ShrekDimensionServiceHelper.dropCubeDimension(model, dataset, dimensionNumber);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(Collections.singletonList(dataset.getId()));
        Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
        if (CollectionUtils.isEmpty(analysisDatasetIds)) {
            return;
        }
        analysisDatasetIds.forEach(analysisCubeId -> {
                    try {
                        OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                        dropCubeDimension(model, dataset, dimensionNumber);
                    } finally {
                        OlapContext.clearAnalysisContext();
                    }
                }
        );
    }

    /**
     * 删除维度
     *
     * @param model
     * @param dataset
     */
    public static void dropCubeDimensions(Model model, Dataset dataset) {
        ModelCacheContext.remove(); //清除当前的缓存数据
        // Without a dimension argument, the service decides which dimensions to drop. This wrapper
        // only repeats the call for each analysis cube.
        ShrekDimensionServiceHelper.dropCubeDimensions(model, dataset);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(Collections.singletonList(dataset.getId()));
        Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
        if (CollectionUtils.isEmpty(analysisDatasetIds)) {
            return;
        }
        analysisDatasetIds.forEach(analysisCubeId -> {
                    try {
                        OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                        dropCubeDimensions(model, dataset);
                    } finally {
                        OlapContext.clearAnalysisContext();
                    }
                }
        );
    }

    /**
     * 验证维度信息
     *
     * @param model
     * @param dataset
     * @param dimensionNumber
     * @return
     */
    public static boolean existCubeDimension(Model model, Dataset dataset, String dimensionNumber) {
        // This is a plain read: no cache clear and no fan-out to analysis cubes.
        return ShrekDimensionServiceHelper.existCubeDimension(model, dataset, dimensionNumber);
    }

    /*========成员操作开始========*/

    /**
     * 添加成员
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param members
     * @param config
     */
    public static void addCubeMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {
        ModelCacheContext.remove(); //清除当前的缓存数据
        // Members are added to the base cubes before anything is logged, so the log line below is
        // only reached when the add did not throw.
        ShrekMemberServiceHelper.addMembers(model, datasets, dimensionNumber, members, config);
        String datasetNums = StringUtils.join(datasets.stream().map(Dataset::getNumber).collect(Collectors.toList()), ',');
        // Member numbers are joined with the platform StringUtils over an array, while dataset
        // numbers above use the project's StringUtils over a list. Both produce comma-separated
        // text.
        String memberNums = kd.bos.dataentity.utils.StringUtils.join(members.stream().map(BaseCache::getNumber).toArray(), ',');
        // The log line records the model number, the dimension, and every dataset and member
        // number, for example "datasets=DS1,DS2".
        log.info("addCubeMembers-model-"+model.getNumber() + ",dimNumber=" + dimensionNumber + ",datasets="+datasetNums + ",members="+memberNums);

        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            // One log line is written per analysis cube pass, naming the base
                            // dataset whose analysis copy is being changed.
                            log.info("addCubeMembers-dataset-"+dataset.getNumber());
                            addCubeMembers(model, Collections.singletonList(dataset), dimensionNumber, members, config);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /**
     * 查询维度下所有成员
     *
     * @param model
     * @param dataset
     * @param dimensionNumber
     * @return
     */
    public static Set<String> getAllMembers(Model model, Dataset dataset, String dimensionNumber) {

        // Read-only pass-through. Analysis cubes are not queried.
        return ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
    }

    /**
     * cube成员更新单个成员
     *
     * @param model
     * @param dataset
     * @param dimensionNumber
     * @param member
     */
    public static void updateCubeMember(Model model, Dataset dataset, String dimensionNumber, Member member, ShrekConfig config) {

        // Wraps the single dataset in a list, so the call goes through the list overload and, from
        // there, updateCubeMembers with its fan-out.
        updateCubeMember(model, Collections.singletonList(dataset), dimensionNumber, member, config);
    }

    /**
     * cube更新单个成员
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param member
     * @param config
     */
    public static void updateCubeMember(Model model, List<Dataset> datasets, String dimensionNumber, Member member, ShrekConfig config) {
        // Wraps the member in a one-element list. Every single-member update therefore reaches the
        // same cache clear and analysis cube sync as bulk updates.
        updateCubeMembers(model, datasets, dimensionNumber, Collections.singletonList(member), config);
    }

    /**
     * cube更新成员
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param members
     * @param config
     */
    public static void updateCubeMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {

        // The same member list is applied to the base cubes and then to every analysis cube,
        // without being filtered per cube.
        ModelCacheContext.remove(); //清除当前的缓存数据
        /*更新成员*/
        ShrekMemberServiceHelper.updateCubeMembers(model, datasets, dimensionNumber, members, config);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            updateCubeMembers(model, Collections.singletonList(dataset), dimensionNumber, members, config);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /**
     * 删除cube成员
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param memberNumbers
     */
    public static void dropCubeMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<String> memberNumbers) {

        // Members are removed by number from the base cubes, then the same numbers are removed
        // from each analysis cube.
        ModelCacheContext.remove(); //清除当前的缓存数据
        /*删除成员*/
        ShrekMemberServiceHelper.dropCubeMembers(model, datasets, dimensionNumber, memberNumbers);
        Map<Long, Set<Long>> analysisDatasetIdMap = getSyncAnalysisDataset(datasets.stream().map(Dataset::getId)
                .collect(Collectors.toList()));
        datasets.forEach(dataset -> {
            Set<Long> analysisDatasetIds = analysisDatasetIdMap.get(dataset.getId());
            if (CollectionUtils.isEmpty(analysisDatasetIds)) {
                return;
            }
            analysisDatasetIds.forEach(analysisCubeId -> {
                        try {
                            OlapContext.setAnalysisContext(new AnalysisContext(analysisCubeId));
                            dropCubeMembers(model, Collections.singletonList(dataset), dimensionNumber, memberNumbers);
                        } finally {
                            OlapContext.clearAnalysisContext();
                        }
                    }
            );
        });
    }

    /*========成员操作结束========*/

    /*========数据操作开始========*/

    /**
     * 判断成员是否存在数据
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param memberNumbers
     * @return
     */
    public static boolean existCubeData(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
        // Only the base cubes are checked. Analysis cubes are not consulted for data.
        return ShrekMemberServiceHelper.existCubeDatas(model, datasets, dimensionNumber, memberNumbers);
    }

    /**
     * 获取成员列表中已经存在数据的成员编码
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param memberNumbers
     * @return
     */
    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimensionNumber,
                                                 Set<String> memberNumbers) {

        // Returns the subset of the given member numbers that the member service reports as
        // holding data.
        return ShrekMemberServiceHelper.getExistDataMember(model, datasets, dimensionNumber, memberNumbers);
    }

    /**
     * 获取成员列表中已经存在数据的成员编码
     *
     * @param model
     * @param datasets
     * @param dimensionNumber
     * @param memberNumbers
     * @param isIgnoreZero
     * @return
     */
    public static Set<String> getExistDataMemberByNotNull(Model model, List<Dataset> datasets, String dimensionNumber,
                                                          Set<String> memberNumbers, boolean isIgnoreZero) {

        // The isIgnoreZero flag is passed on unchanged. Its effect on zero values is decided by
        // the member service.
        return ShrekMemberServiceHelper.getExistDataMemberByNotNull(model, datasets, dimensionNumber, memberNumbers, isIgnoreZero);
    }

    /**
     * 判断非底层成员是否存在数据
     *
     * @param modelCache
     * @param datasets
     * @param metricNumber
     * @return
     */
    public static boolean existNoDetailData(IModelCacheHelper modelCache, List<Dataset> datasets, String metricNumber) {

        // Null model cache, empty dataset list or null metric all count as no data, and no engine
        // call is made.
        if (modelCache == null || CollectionUtils.isEmpty(datasets) || metricNumber == null) {
            return false;
        }
        Model model = modelCache.getModelobj();
        boolean hasData = false;
        for (Dataset dataset : datasets) {
            // Maps dimension numbers to view ids for this dataset. It may be null, and that is
            // handled per dimension below.
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataset.getId());
            List<Dimension> dimensions = modelCache.getDimensionList(dataset.getId());

            for (Dimension dimension : dimensions) {
                // The dimension numbered "Metric" is skipped, so its members are never checked for
                // aggregate data.
                if ("Metric".equals(dimension.getNumber())) {
                    continue;
                }
                // A null view id is used when the dataset has no view map, or has no view for this
                // dimension. Members are then read with that null id.
                Long viewId = viewMap == null ? null : viewMap.get(dimension.getNumber());
                List<Member> members = dimension.getAllMembers(viewId);
                Set<String> noLeafNumbers = null;
                // For the Account dimension, only non-leaf members whose dataset id equals the
                // current dataset are kept. compareTo is used so that two Long objects with equal
                // values match. Example: with dataset 5, a member with dataset id 5 is kept, while
                // one with 7 or null is dropped.
                if (kd.bos.dataentity.utils.StringUtils.equals(dimension.getNumber(), "Account")) {
                    noLeafNumbers = members.stream()
                            .filter(Objects::nonNull)
                            .filter(m -> !m.isLeaf())
                            .filter(m -> m.getDatasetId() != null && m.getDatasetId().compareTo(dataset.getId()) == 0)
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    // The dimension number "Account" itself is added, so it is checked together
                    // with the non-leaf members of this dataset.
                    noLeafNumbers.add("Account");
                } else {

                    // For every other dimension, all non-leaf members are checked, whatever their
                    // dataset.
                    noLeafNumbers = members.stream()
                            .filter(Objects::nonNull)
                            .filter(m -> !m.isLeaf())
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                }
                // One engine check per dimension, limited to the metric given by the caller. The
                // result of the last check is kept in hasData.
                hasData = ShrekMemberServiceHelper.existNoDetailData(model, dataset, dimension.getNumber(),
                        noLeafNumbers, metricNumber);
                // Stops at the first dimension with data, so later dimensions of this dataset are
                // not queried.
                if (hasData) {
                    break;
                }
            }
            // Returns at the first dataset that has data. For example, if the first dataset's
            // Entity dimension has values, the other datasets are never queried.
            if (hasData) {
                return hasData;
            }
        }
        return hasData;
    }

    /**
     * 查询数据
     *
     * @param model   模型对象
     * @param dataset 数据集对象
     * @param query   查询条件
     * @param stats
     * @return
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo query,
                                              LogStats stats) {
        // When verifyElements returns true, an empty reader is returned instead of querying the
        // engine, so callers always get a reader object.
        if (verifyElements(model, dataset, query)) {
            return emptyReader();
        }
        return ShrekExecuteServiceHelper.queryReader(model, dataset, query, stats);
    }

    /**
     * 查询数据
     *
     * @param model   模型对象
     * @param dataset 数据集对象
     * @param query   查询条件
     * @param stats
     * @param option
     * @return
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo query,
                                              LogStats stats, ShrekExecuteServiceHelper.Option option) {
        // Same check as above. The option is only passed on when the query is sent to the engine.
        if (verifyElements(model, dataset, query)) {
            return emptyReader();
        }
        return ShrekExecuteServiceHelper.queryReader(model, dataset, query, stats, option);
    }

    /**
     * 查询数据（不包含动态公式结果，需要设置为true，否则包含动态计算结果）
     *
     * @param model
     * @param dataset
     * @param query
     * @param hasDynamicCalc
     * @param stats
     * @return
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo query,
                                              boolean hasDynamicCalc, LogStats stats) {
        if (verifyElements(model, dataset, query)) {
            return emptyReader();
        }
        // This changes the caller's query object: passing true includes dynamic calculation
        // results, and false excludes them. For example, hasDynamicCalc=false sets the exclude
        // flag to true, and the query keeps that setting afterwards.
        query.setExcludeDynamicCalcResult(!hasDynamicCalc);
        return ShrekExecuteServiceHelper.queryReader(model, dataset, query, stats);
    }

    /**
     * 查询数据（不包含动态公式结果）
     *
     * @param model
     * @param dataset
     * @param query
     * @param stats
     * @return
     */
    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset, SelectCommandInfo query,
                                                                  LogStats stats) {
        if (verifyElements(model, dataset, query)) {
            return emptyReader();
        }
        // The exclude flag is always set to true on the caller's query, whatever it held before,
        // and it stays set after the call.
        query.setExcludeDynamicCalcResult(true);
        return ShrekExecuteServiceHelper.queryReader(model, dataset, query, stats);
    }

    /**
     * 查询数据
     *
     * @param model 模型对象
     * @param query 查询条件
     * @param stats
     * @return
     */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo query, LogStats stats) {
        // A model-level query with no dataset. This uses the two-argument form of the check and
        // the model-only reader from the service.
        if (verifyElements(model, query)) {
            return emptyReader();
        }
        return ShrekExecuteServiceHelper.queryReader(model, query, stats);
    }

    public static ShrekOlapReader emptyReader() {
        // Both reader arguments are null. This is the shared result for queries that fail the
        // input check.
        return new ShrekOlapReader(null, null);
    }

    /**
     * 查询数据
     *
     * @param model
     * @param dataset
     * @param query
     * @return
     */
    public static List<MembersKey> queryData(Model model, Dataset dataset, SelectCommandInfo query) {

        // Unlike queryReader, a failed check gives null here, not an empty result, so callers must
        // test for null.
        if (verifyElements(model, dataset, query)) {
            return null;
        }
        return ShrekExecuteServiceHelper.queryReader(model, dataset, query);
    }

    /**
     * 查询指标对应数据
     *
     * @param model
     * @param dataset
     * @param query
     * @return
     */
    public static MembersKey queryOne(Model model, Dataset dataset, SelectCommandInfo query) {

        if (verifyElements(model, dataset, query)) {
            // Returns null on a failed check, the same way as when no row matches.
            return null;
        }
        return ShrekExecuteServiceHelper.queryOne(model, dataset, query);
    }

    /**
     * 查询数据返回map
     *
     * @param model
     * @param dataset
     * @param query
     * @return
     */
    public static Map<String, Object> queryDataToMap(Model model, Dataset dataset, SelectCommandInfo query) {

        if (verifyElements(model, dataset, query)) {
            // A failed check gives a null map rather than an empty one.
            return null;
        }
        return ShrekExecuteServiceHelper.queryDataToMap(model, dataset, query);
    }

    /**
     * 保存数据
     *
     * @param model           模型
     * @param dataset         数据集
     * @param dimensions      数据维表
     * @param shrekProperties 灵活属性
     * @return 保存数据对象
     */
    public static IShrekSave saveData(@NotNull Model model, @NotNull Dataset dataset, @NotNull String[] dimensions,
                                      @NotNull Map<String, String> shrekProperties) {
        // Only model, dataset and a non-empty dimension array are checked. shrekProperties is
        // passed on without a check. On failure, a no-op saver is returned instead of throwing.
        if (model == null || dataset == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        return ShrekExecuteServiceHelper.saveData(model, dataset, dimensions, shrekProperties);
    }

    /**
     * 保存数据（全量时，数据集为空时，保存所有数据集）
     *
     * @param model
     * @param dimensions
     * @param shrekProperties
     * @return
     */
    public static IShrekSave saveData(@NotNull Model model, @NotNull String[] dimensions,
                                      @NotNull Map<String, String> shrekProperties) {
        if (model == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        // The dataset argument is passed to the service as null. This is the only thing that
        // separates this overload from the one above.
        return ShrekExecuteServiceHelper.saveData(model, null, dimensions, shrekProperties);
    }

    /**
     * 保存数据（增量）
     *
     * @param model
     * @param dimensions
     * @param shrekProperties
     * @return
     */
    public static IShrekSave saveDataByIncrement(@NotNull Model model, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        if (model == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        // The increment variant follows the same guard and also passes a null dataset.
        return ShrekExecuteServiceHelper.saveDataByIncrement(model, null, dimensions, shrekProperties);
    }

    /**
     * 保存数据（增量）
     * @param model
     * @param dataset
     * @param dimensions
     * @param shrekProperties
     * @return
     */
    public static IShrekSave saveDataByIncrement(@NotNull Model model, @NotNull Dataset dataset, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        // The dataset is not part of this guard. It is passed on as given, including null, the
        // same way the dataset-less overload passes null on purpose.
        if (model == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        return ShrekExecuteServiceHelper.saveDataByIncrement(model, dataset, dimensions, shrekProperties);
    }

    /**
     * 空保存对象
     *
     * @return 保存对象
     */
    public static IShrekSave emptySave() {
        // A new empty saver is created for each call. It is returned whenever a save guard fails.
        return new ShrekEmptySave();
    }

    /**
     * 指定校验范围，校验成员下是否有具体的数据
     *
     * @param changeRange 修改成员编码对应的祖父级成员
     * @return key: 指标编码
     * value: newList<数据集编码>
     */
    public static Map<String, Set<String>> checkRangeDetail(Model model, Dataset dataset, Map<String, Set<String>> changeRange) {
        // Forwards the change range as given. The returned map is built by the member service.
        return ShrekMemberServiceHelper.checkRangeDetail(model, dataset, changeRange);
    }

    /**
     * 删除数据
     *
     * @param modelId     模型id
     * @param dataSetId   数据集id
     * @param deleteRange key-维度编码,value-需要修改成员的底层成员编码
     * @param metricNumber 指标编码
     * @return 结果
     */
    @Deprecated
    public static boolean deleteData(Long modelId, Long dataSetId, Map<String, Set<String>> deleteRange,
                                     String metricNumber) {
        // Ids that IDUtils reports as empty end the call with false before any cache or dataset
        // lookup.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(dataSetId)) {
            return false;
        }
        // The model comes from the thread's model cache, which getOrCreate fills for this id when
        // needed.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        // If verifyElements reports a problem with the loaded model or dataset, nothing is deleted
        // and false is returned.
        if (verifyElements(model, dataSet)) {
            return false;
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)) {
            return false;
        }
        // The dimension is always the system Metric dimension's number, so the range is deleted
        // for one metric member.
        return ShrekExecuteServiceHelper.deleteData(model, dataSet, deleteRange,
                SysDimensionEnum.Metric.getNumber(), metricNumber);
    }

    /**
     * 删除数据
     *
     * @param modelId     模型id
     * @param dataSetId   数据集id
     * @param deleteRange key-维度编码,value-需要修改成员的底层成员编码
     * @param dimNumber   维度编码
     * @param memNumber   成员编码
     * @return 结果
     */
    @Deprecated
    public static boolean deleteData(Long modelId, Long dataSetId, Map<String, Set<String>> deleteRange,
                                     String dimNumber, String memNumber) {
        // Same guard and loading steps as the metric overload above. In this overload the caller
        // picks both the dimension and the member.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(dataSetId)) {
            return false;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        if (verifyElements(model, dataSet)) {
            return false;
        }
        // Both dimension and member numbers must be non-empty. Otherwise nothing is deleted and
        // false is returned.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(dimNumber)) {
            return false;
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(memNumber)) {
            return false;
        }
        return ShrekExecuteServiceHelper.deleteData(model, dataSet, deleteRange, dimNumber, memNumber);
    }

    public static void clearParentDataNullForEb(Long id, String memberKey) {
        // A null or zero id makes this a no-op.
        if (id == null || 0 == id.longValue()) {
            return;
        }

        // memberKey is the entity name to query. One row is read for the given id, with the
        // member's number, leaf flag, dimension number and model id.
        DynamicObject ob = QueryServiceHelper.queryOne(memberKey, "number,isleaf,dimension.number,model.id", new QFilter("id", "=", id).toArray());
        // Nothing happens when no row is found or when the member is not a leaf.
        if (ob != null && ob.getBoolean("isleaf")) {
            // The model is loaded from the cache as an epm_model entity by the member's model id.
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(ob.getLong("model.id"), "epm_model");
            // The dataset is built from the model's id and show number instead of being loaded, so
            // the connection is made for that pair.
            Dataset dataset = new Dataset(model.getLong("id"), model.getString("shownumber"));
            String dimNumber = ob.getString("dimension.number");
            String number = ob.getString("number");
            // The left side is "dimension@member". For example, dimension "Entity" and member
            // "E01" give "Entity@E01".
            String left = dimNumber + "@" + number;
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            exp.setExpressLeft(left);
            // The expression is the literal text "null", so the compute writes null into that
            // member's cells.
            exp.setExpression("null");
            ComputingCommandInfo info = new ComputingCommandInfo();
            info.getExpressionItems().add(exp);
            // FMONEY is set as the main measure, and the member's own dimension is set as the main
            // dimension of the compute.
            info.setMainMeaName("FMONEY");
            info.setMainDimName(dimNumber);
            // Trace info with the default id codes is attached before the command runs.
            ShrekIdCodeUtils.setTraceInfo(info, ShrekIdCodeUtils.getDefaultIdCodes(null));
            OlapConnection conn = null;
            try {
                conn = ShrekCubeServiceHelper.getConnection(Model.of(model), dataset);
                OlapCommand cmd = new OlapCommand(conn, info);
                cmd.executeCompute();
            }
            finally {
                // The connection is closed even when the compute throws. The null check covers a
                // failure inside getConnection.
                if (conn != null) {
                    conn.Close();
                }
            }
        }
    }

    /**
     * 获取默认的SelectCommand
     *
     * @return
     */
    public static SelectCommandInfo getDefaultSelectCommand() {

        SelectCommandInfo command = new SelectCommandInfo();
        // Null cells are excluded by default. Every command from this factory starts with that
        // setting.
        command.setExcludeNull(true);
        return command;
    }

    /**
     * 查询明细的SelectCommand
     *
     * @return
     */
    public static SelectCommandInfo getSelectCommandByDetail() {

        SelectCommandInfo command = getDefaultSelectCommand();
        // Builds on the default command, so null cells are excluded as well as dynamic calculation
        // results.
        command.setExcludeDynamicCalcResult(true);
        return command;
    }

    /**
     * 根据基础数据，获取同步的分析内核cube缓存KEY：基础数据ID
     * @param datasetIds
     * @return
     */
    private static Map<Long, Set<Long>> getSyncAnalysisDataset(List<Long> datasetIds) {
        // Under an analysis context this returns an empty map. This is what stops the schema
        // methods from fanning out again inside their own recursive calls.
        if (OlapContext.getAnalysisContext() != null) {
            // 是分析内核上下文，直接返回为空
            return Collections.emptyMap();
        }
        // Loads the mapping rows whose base dataset is one of the given ids, reading only the
        // dataset and analysis cube id fields.
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("eb_analysiscanvas_dataset",
                "id,dataset,analysiscubeid",
                new QFilter[]{new QFilter("dataset", "in", datasetIds)});

        // Each row becomes an entry from its dataset id to a one-element set holding its analysis
        // cube id. Rows for the same dataset are merged. For example, rows (10,100), (10,101) and
        // (11,200) give {10=[100,101], 11=[200]}.
        return resultMap.values().stream().collect(Collectors.toMap(k -> k.getLong("dataset.id"), v -> {
                    Set<Long> set = new HashSet<>(16);
                    set.add(v.getLong("analysiscubeid"));
                    return set;
                },
                (o1, o2) -> {
                    // On a key clash, the earlier set's ids are added into the later set, and the
                    // later set is kept.
                    o2.addAll(o1);
                    return o2;
                }));
    }

    public static File backupCube(Long modelId, Long dataSetId) throws IOException {

        // The model comes from the thread's model cache. The dataset is loaded by id before the
        // folder name is built from both numbers.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);

        File tempDir = FileUtils.getTempDirectory();
        // The folder name is "modeback_<model number>_<dataset number>". FilenameUtils.getName
        // keeps only the text after the last path separator, so the folder always sits directly
        // under the temp directory.
        File genDataDir = new File(tempDir, FilenameUtils.getName(String.format("modeback_%s_%s",
                model.getNumber(), dataSet.getNumber())));

        // forceMkdir creates the folder if it is missing and throws IOException if it cannot. That
        // error is thrown before the try, so it is not wrapped.
        FileUtils.forceMkdir(genDataDir);

        // The backup command writes into the folder given by its absolute path.
        BackupCommandInfo commandInfo = new BackupCommandInfo(new DirectFile(genDataDir.getAbsolutePath()));

        OlapConnection conn = null;
        try {
            conn = getConnection(model, dataSet);
            // The connection is opened before the command is built and run.
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, commandInfo);
            cmd.executeBackup();

            // Only *.backup files directly in the folder are listed. The list is sorted by last
            // modified time and the last one is returned, so the newest backup is picked even when
            // older backups remain. An empty list makes get(-1) throw, and that is wrapped by the
            // catch below.
            List<File> files = (List<File>) FileUtils.listFiles(genDataDir, new String[]{"backup"}, false);
            files.sort(Comparator.comparingLong(File::lastModified));
            return files.get(files.size() - 1);
        } catch (Exception e) {

            // The message fills its three placeholders with the dataset id, the folder path and
            // the cause's message.
            String errMsg = ResManager.loadResFormat("备份CUBE: %1 到文件 %2 失败: %3",
                    "OlapServiceHelper_8", "epm-eb-common",
                    new Object[]{dataSetId, genDataDir.getAbsolutePath(), e.getMessage()});
            // Every failure in the try, including an empty file list, is thrown again as a
            // KDBizException that keeps the original cause.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
        } finally {
            // The connection is closed on success and on failure alike.
            ShrekOlapUtils.close(conn);
        }
    }
}
