/*
 * Creates, updates, drops and checks dimensions and their members in the OLAP cube behind each
 * dataset of a model. Each method validates its inputs through SHREK_METADATA and opens an
 * OlapConnection from ShrekOlapServiceHelper for a model and dataset. It then hands the work to
 * SHREK_DIMENSION or SHREK_MEMBER and closes the connection in a finally block, which also writes
 * the step timings gathered in a LogStats to the log. The create methods first create every given
 * dimension in the cube in one call, then create each dimension's members, taking them from a view
 * when one resolves for the dataset. The methods that take a dataset list open and close one
 * connection per dataset, in list order.
 */
package kd.epm.eb.common.shrek.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * Stateless static helper; the only shared state is the logger, so concurrent calls share nothing
 * else.
 */
public class ShrekDimensionServiceHelper {

    /**
     * Receives the whole LogStats text once per call, from each method's finally block, so timings
     * are logged even when the work throws.
     */
    private final static Log log = LogFactory.getLog(ShrekDimensionServiceHelper.class);

    /**
     * 创建维度
     */
    public static void addCubeDimensions(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // Validation runs before any connection is opened, so a rejected argument never reaches
        // the OLAP server.
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyModel(modelCacheHelper);
        ShrekServiceFactory.SHREK_METADATA.verify(config);
        // Collects step markers that are logged together at the end, rather than one log line per
        // step.
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("addDimensionsToCube begin create dimension.");

        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            // The connection must be opened before any dimension or member call uses it.
            conn.Open();
            // EB-built models take the model-wide dimension list; other models take only the
            // dimensions bound to this dataset.
            List<Dimension> dimensions = model.isModelByEB() ? modelCacheHelper.getDimensionList() : modelCacheHelper.getDimensionList(dataset.getId());
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);

            // 创建维度
            ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);
            stats.add("addDimensionsToCube end create dimensions.");

            // For EB models the empty map makes every lookup below yield null, so getView receives
            // null; otherwise the map gives, per dimension number, the view id bound to this
            // dataset.
            Map<String, Long> viewsByDataSet = model.isModelByEB() ? new HashMap<>(16) : modelCacheHelper.getViewsByDataSet(dataset.getId());
            for (Dimension dimension : dimensions) {
                // Member creation runs only after all dimensions exist in the cube, because the
                // dimension call above covers the whole list first.
                View view = dimension.getView(viewsByDataSet.get(dimension.getNumber()));
                Long viewId = view == null ? null : view.getId();
                // When no view resolves, the dimension's full member list is used; otherwise only
                // the view's members, and viewId stays null in the first case.
                List<Member> allMembers = view == null ? dimension.getAllMembers() : view.getAllMembers();
                // 创建维度成员
                ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimension.getNumber(), viewId, allMembers, config);
            }
            stats.add("addDimensionsToCube end create members.");

        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("addDimensionsToCube finally create dimensions.");
            log.info(stats.toString());
        }
    }

    /**
     * 创建维度
     */
    public static void addCubeDimension(Model model, Dataset dataset, List<Long> dimIds, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyModel(modelCacheHelper);
        ShrekServiceFactory.SHREK_METADATA.verify(config);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("addDimensionsToCube begin create dimension.");

        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();
            // Dimensions are resolved from the cache in the same order as dimIds, so creation
            // order follows the caller's list.
            List<Dimension> dimensions = new ArrayList<>(dimIds.size());
            for (Long dimId : dimIds) {
                dimensions.add(modelCacheHelper.getDimension(dimId));
            }
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // 创建维度
            ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);
            stats.add("addDimensionsToCube end create dimensions.");

            Map<String, Long> viewsByDataSet = model.isModelByEB() ? new HashMap<>(16) : modelCacheHelper.getViewsByDataSet(dataset.getId());
            for (Dimension dimension : dimensions) {
                View view = dimension.getView(viewsByDataSet.get(dimension.getNumber()));
                Long viewId = view == null ? null : view.getId();
                List<Member> allMembers = view == null ? dimension.getAllMembers() : view.getAllMembers();
                // Only a resolved view can add virtual members; without a view the dimension's own
                // members are used unchanged.
                if (view != null) {
                    List<Member> virtualMembers = view.buildVirtualMemberAndChildren(viewId);
                    if (virtualMembers != null) {
                        // Copies into a new list so the list returned by the view or dimension is
                        // not modified; for example, 5 members plus 2 virtual ones give a
                        // 7-element list.
                        List<Member> newMembers = new ArrayList<>(allMembers);
                        newMembers.addAll(virtualMembers);
                        // The combined list is wrapped read-only before it is passed on.
                        allMembers = Collections.unmodifiableList(newMembers);
                    }
                }
                ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimension.getNumber(), viewId, allMembers, config);
            }
            stats.add("addDimensionsToCube end create members.");

        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("addDimensionsToCube finally create dimensions.");
            log.info(stats.toString());
        }
    }

    /**
     * 创建维度
     */
    public static void addCubeDimension(Model model, Dataset dataset, List<Dimension> dimensions,  Map<String, List<Member>> memberMap, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyModel(modelCacheHelper);
        ShrekServiceFactory.SHREK_METADATA.verify(config);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("addDimensionsToCube begin create dimension.");

        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();

            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // 创建维度
            ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);
            stats.add("addDimensionsToCube end create dimensions.");

            // Dimensions and members come from the caller here, so only the view id is looked up
            // from the cache.
            Map<String, Long> viewsByDataSet = model.isModelByEB() ? new HashMap<>(16) : modelCacheHelper.getViewsByDataSet(dataset.getId());
            for (Dimension dimension : dimensions) {
                String dimNumber = dimension.getNumber();
                // Members are taken as supplied, keyed by dimension number, with no virtual
                // members added; a number missing from memberMap yields null, which is passed on
                // as is.
                List<Member> members = memberMap.get(dimNumber);
                View view = dimension.getView(viewsByDataSet.get(dimNumber));
                Long viewId = view == null ? null : view.getId();
                // The view only supplies viewId here; its own member list is not read.
                ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimNumber, viewId, members, config);
            }
            stats.add("addDimensionsToCube end create members.");

        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("addDimensionsToCube finally create dimensions.");
            log.info(stats.toString());
        }
    }

    /**
     * @param oldMembers 若不为空，则分析视图执行更新动作，若为空，则基础维度执行更新动作
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, Map<String, Member> oldMembers, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimNumber);
        ShrekServiceFactory.SHREK_METADATA.verify(config);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-update-dimension.dimNumber=" + dimNumber);
        OlapConnection conn = null;
        try {
            // Fetches the model cache once and reuses it for every dataset in the loop.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId(), true);
            for (Dataset dataset : datasets) {
                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                stats.addInfo("datasetNumber=" + dataset.getNumber() + " cubeNumber=" + cubeNumber);
                // The inner try closes each dataset's connection before the next one is opened, so
                // only one connection is open at a time.
                try {
                    // An exception from any dataset leaves this loop uncaught, so later datasets
                    // are not updated, while the outer finally still logs.
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    // The two branches differ only in the final flag: true when oldMembers is
                    // null, false otherwise, with oldMembers passed through either way.
                    if (oldMembers == null) {//基础维度，创建所有新增的成员
                        ShrekServiceFactory.SHREK_DIMENSION.updateDimension(model, conn, cubeNumber, dimNumber, modelCache, oldMembers, dataset, config, stats, true);
                    } else {//分析视图
                        ShrekServiceFactory.SHREK_DIMENSION.updateDimension(model, conn, cubeNumber, dimNumber, modelCache, oldMembers, dataset, config, stats, false);
                    }
                } finally {
                    //关闭连接
                    ShrekOlapUtils.close(conn);
                }
            }
        } finally {
            //关闭连接
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-update-dimension.");
            log.info(stats.toString());
        }
    }

    /**
     * Updates the given analyze view's dimension in each dataset's cube, one connection per
     * dataset; unlike the drop method below, it does not first check that the cube exists.
     */
    public static void updateAnalyzeViewDimension(Model model, List<Dataset> datasets, String dimNumber, Long analyzeViewId, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimNumber);
        ShrekServiceFactory.SHREK_METADATA.verify(config);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-update-analyzeViewDimension.");
        OlapConnection conn = null;
        try {
            // Uses getOrCreate without the extra flag that updateDimension passes.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            // Datasets are processed in list order; a failure in one stops the loop and skips the
            // rest.
            for (Dataset dataset : datasets) {
                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                stats.addInfo("datasetNumber=" + dataset.getNumber() + " cubeNumber=" + cubeNumber);
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    //分析视图
                    ShrekServiceFactory.SHREK_DIMENSION.updateAnalyzeViewDimension(model, conn, dataset, cubeNumber, dimNumber, analyzeViewId, modelCache, config, stats);
                } finally {
                    //关闭连接
                    ShrekOlapUtils.close(conn);
                }
            }

        } finally {
            //关闭连接
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-update-analyzeViewDimension.");
            log.info(stats.toString());
        }
    }

    /**
     * Drops the analyze view's dimension from each dataset's cube, using the same
     * one-connection-per-dataset pattern as the update methods.
     */
    public static void dropAnalyzeViewDimension(Model model, List<Dataset> datasets, String dimNumber, Long analyzeViewId, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimNumber);
        ShrekServiceFactory.SHREK_METADATA.verify(config);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-drop-analyzeViewDimension.");
        OlapConnection conn = null;
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            for (Dataset dataset : datasets) {
                // Cube existence is checked before any connection is opened, so datasets without a
                // cube cost no connection.
                if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                    // Skips only this dataset: the remaining datasets in the list are still
                    // processed, and those whose cubes exist have the dimension dropped.
                    continue;
                }
                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);

                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    //分析视图
                    ShrekServiceFactory.SHREK_DIMENSION.dropAnalyzeDimension(conn, model, cubeNumber, dimNumber, analyzeViewId, modelCache, config);
                } finally {
                    //关闭连接
                    ShrekOlapUtils.close(conn);
                }
            }

        } finally {
            //关闭连接
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-drop-analyzeViewDimension.");
            log.info(stats.toString());
        }
    }


    /**
     * 删除维度
     */
    public static void dropCubeDimension(Model model, Dataset dataset, String dimensionNumber) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-drop-cubeDimension.");

        // Declared outside the try but only assigned and used inside it.
        String cubeNumber = null;
        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();
            // The connection is opened before the existence check, so a connection is made even
            // when no cube is found.
            cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // When the cube is absent, nothing is dropped and the method returns normally, with no
            // error.
            if (ShrekOlapServiceHelper.existCube(model, dataset)) {
                // 删除维度
                ShrekServiceFactory.SHREK_DIMENSION.dropDimension(conn, cubeNumber, dimensionNumber);
            }
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-drop-cubeDimension.");
            log.info(stats.toString());
        }
    }

    /**
     * 删除维度
     */
    public static void dropCubeDimensions(Model model, Dataset dataset) {
        // Unlike dropCubeDimension, this variant takes no dimension number and removes all of the
        // dataset's dimensions in a single call.
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin drop cube.");

        String cubeNumber = null;
        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();
            // The array passed below holds the numbers of every dimension the dataset lists, in
            // that list's order.
            cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            if (ShrekOlapServiceHelper.existCube(model, dataset)) {
                // 删除维度
                ShrekServiceFactory.SHREK_DIMENSION.dropDimension(conn, cubeNumber,
                        dataset.getDimensions().stream().map(BaseCache::getNumber).toArray(String[]::new));
                // Recorded only when the cube existed and the drop call returned, so its absence
                // in the log shows no drop took place.
                stats.add("end drop dataset cube.");
            }
        } finally {
            //关闭连接
            ShrekOlapUtils.close(conn);
            stats.addInfo("end drop cube.");
            log.info(stats.toString());
        }
    }

    /**
     * Answers whether the named dimension exists in the dataset's cube, opening a connection for
     * the check.
     */
    public static boolean existCubeDimension(Model model, Dataset dataset, String dimensionNumber) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-drop-cubeDimension.");

        String cubeNumber = null;
        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();
            cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // cube不存在时维度也不存在
            if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                // The finally block still closes the connection and writes the log on this early
                // return.
                return false;
            }
            // Reached only when the cube exists; the result comes straight from SHREK_DIMENSION.
            return ShrekServiceFactory.SHREK_DIMENSION.existDimension(conn, cubeNumber, dimensionNumber);
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-drop-cubeDimension.");
            log.info(stats.toString());
        }
    }

}
