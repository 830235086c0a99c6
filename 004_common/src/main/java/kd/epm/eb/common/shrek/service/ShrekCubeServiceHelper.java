/*
 * Static helpers that manage the OLAP cubes behind a model's datasets. They can check whether a
 * cube exists, build a cube with its dimensions, measure, members and analyze views, refresh an
 * existing cube, drop cubes, clear cube data, and test OLAP connections. Each operation first
 * checks its inputs through SHREK_METADATA, takes connections from ConnectionManager, passes the
 * work to the SHREK_CUBE, SHREK_DIMENSION and SHREK_MEMBER services, and closes the connection in
 * a finally block. Steps are collected in a LogStats that is written to the log once, at the end.
 * The model.isModelByEB() flag selects the dimension list, the views, the partitioning and whether
 * the cube is moved to another database.
 */
package kd.epm.eb.common.shrek.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.CollectionUtils;

public class ShrekCubeServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekCubeServiceHelper.class);

    /**
     * Uses a connection from getEmptyConnection, which is obtained from the model alone, because
     * only a lookup by cube number is needed; the finally block closes it even if the lookup
     * throws.
     */
    public static boolean existCube(Model model, Dataset dataset) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset);

        OlapConnection conn = null;
        try {
            conn = getEmptyConnection(model);
            return ShrekServiceFactory.SHREK_CUBE.existCube(conn, ShrekOlapUtils.getCubeNumber(dataset));
        }finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Builds the cube in a fixed order: cube, dimensions, measure, members with their analyze
     * views, then partition and database move. Dimensions are created before members because
     * members are created under each dimension's number.
     */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset, modelCacheHelper, config);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin create cube.");

        OlapConnection conn = null;
        try {
            stats.addInfo("cubeNumber:" + ShrekOlapUtils.getCubeNumber(dataset));
            // Returns early when the cube already exists; the finally block still logs "end create
            // cube".
            if (ShrekOlapServiceHelper.existCube(model, dataset)) {
                return;
            }

            //创建Cube
            conn = getConnection(model, null);
            conn.Open();
            String cubeNumber = ShrekServiceFactory.SHREK_CUBE.createCube(conn, model, dataset);
            // This connection is closed here because the variable is about to be reassigned, and
            // the finally block only closes the last connection held.
            ShrekOlapUtils.close(conn);

            //创建维度
            conn = getConnection(model, dataset);
            conn.Open();
            // EB models use the model-wide dimension list; other models use the dimensions bound
            // to this dataset.
            List<Dimension> dimensions = model.isModelByEB() ? modelCacheHelper.getDimensionList() : modelCacheHelper.getDimensionList(dataset.getId());
            ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);
            stats.add("end create dimension.");

            //创建度量
            ShrekServiceFactory.SHREK_CUBE.createMeasure(conn, cubeNumber);
            stats.add("end create measure.");

            //维度创建成员、维度成员重新定义层级
            Map<String, Long> viewsByDataSet = (model.isModelByEB() ? new HashMap<>(16) : modelCacheHelper.getViewsByDataSet(dataset.getId()));

            for (Dimension dimension : dimensions) {
                final View view = dimension.getView(viewsByDataSet.get(dimension.getNumber()));
                // viewId stays null when the dimension has no view for this dataset.
                final Long viewId = (view == null ? null : view.getId());

                final List<Member> allMembers;
                // The Account dimension of a model not built by EB takes its members by dataset id and never by view.
                if (!model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    allMembers = dimension.getAllMembersByDataSetId(dataset.getId());
                } else {
                    allMembers = view == null ? dimension.getAllMembers() : view.getAllMembers();
                }

                // CollectionUtils.isNotEmpty is false for both null and empty lists, so dimensions
                // without members are skipped.
                if (CollectionUtils.isNotEmpty(allMembers)) {
                    ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimension.getNumber(), viewId, allMembers, config);
                }

                final List<Long> analyzeViewIds;
                // When there is no dataset view (null or 0), the analyze views are found from the
                // mapping that also includes base views.
                if(viewId == null || viewId == 0) {
                    final Long newViewId = modelCacheHelper.getViewsByDataSetIncludeBase(dataset.getId()).get(dimension.getNumber());
                    analyzeViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(newViewId);
                } else {
                    analyzeViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(viewId);
                }
                // Analyze view ids rejected by IDUtils.isNotNull are skipped and not logged.
                for (Long analyzeViewId : analyzeViewIds)
                    if (IDUtils.isNotNull(analyzeViewId)) {
                        stats.addInfo("begin-update-analyzeView:viewid=" + analyzeViewId);
                        ShrekServiceFactory.SHREK_DIMENSION.updateAnalyzeViewDimension(model, conn, dataset, cubeNumber, dimension.getNumber(), analyzeViewId, modelCacheHelper, config, stats);
                    }
            }

            stats.add("end create members.");

            //创建分区
            if (!model.isModelByEB()) {
                ShrekServiceFactory.SHREK_CUBE.createPartition(conn, cubeNumber, SysDimensionEnum.BudgetPeriod.getNumber());
            }

            // 修改cube所属数据库
            if (!model.isModelByEB()) {
                // Moves the cube into the database named by the model number.
                ShrekServiceFactory.SHREK_CUBE.alterCubeDatabase(conn, cubeNumber, model.getNumber());
            }
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("end create cube.");
            log.info(stats.toString());
        }
    }

    /**
     * Refreshes a cube without first checking that it exists. It reruns createDimension for the
     * dataset's dimensions, then updates each dimension and its analyze views on one dataset
     * connection.
     */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {

        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyModel(modelCacheHelper);
        ShrekServiceFactory.SHREK_METADATA.verify(config);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-update-cube.");

        OlapConnection conn = null;
        try {
            stats.addInfo("cubeNumber:" + ShrekOlapUtils.getCubeNumber(dataset));

            conn = getConnection(model, dataset);
            conn.Open();
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            List<Dimension> dimensions = model.isModelByEB() ? modelCacheHelper.getDimensionList() : modelCacheHelper.getDimensionList(dataset.getId());

            ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);

            for(Dimension dimension : dimensions)
            {
                String dimNumber = dimension.getNumber();
                stats.addInfo("begin-update-dimension:dimNumber=" + dimNumber);
                ShrekServiceFactory.SHREK_DIMENSION.updateDimension(model, conn, cubeNumber, dimNumber, modelCacheHelper, null, dataset, config, stats, true);

                // The view is looked up per dimension through getViewByDataSetAndDimNumber, not
                // through a dataset view map as in createCube.
                Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(dataset.getId(), dimNumber);
                final List<Long> analyzeViewIds;
                if(viewId == null || viewId == 0) {
                    final Long newViewId = modelCacheHelper.getViewsByDataSetIncludeBase(dataset.getId()).get(dimension.getNumber());
                    analyzeViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(newViewId);
                } else {
                    analyzeViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(viewId);
                }
                for (Long analyzeViewId : analyzeViewIds)
                {
                    // Every analyze view id is logged before the check, including ids that are
                    // then skipped.
                    stats.addInfo("begin-update-analyzeView:viewid=" + analyzeViewId);
                    // Here ids are filtered with IDUtils.isNotEmptyLong, whereas createCube uses
                    // IDUtils.isNotNull.
                    if(IDUtils.isNotEmptyLong (analyzeViewId)) {
                        ShrekServiceFactory.SHREK_DIMENSION.updateAnalyzeViewDimension(model, conn, dataset, cubeNumber, dimNumber, analyzeViewId, modelCacheHelper, config, stats);
                    }
                }
            }

            // 修改cube所属数据库
            if (!model.isModelByEB()) {
                ShrekServiceFactory.SHREK_CUBE.alterCubeDatabase(conn, cubeNumber, model.getNumber());
            }
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-update-cube.");
            log.info(stats.toString());
        }
    }

    /**
     * Drops the cube of each dataset in list order. An exception from one dataset stops the loop,
     * so later datasets are not processed.
     */
    public static void dropCube(Model model ,List<Dataset> datasets) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-drop-cube.");

        OlapConnection conn = null;
        try {
            for (Dataset dataset : datasets) {
                try {
                    // A dataset connection is opened before the existence check, even when the
                    // dataset has no cube.
                    conn = getConnection(model, dataset);
                    conn.Open();
                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    // existCube opens and closes its own connection, so two connections are open
                    // at once for each dataset.
                    if(existCube(model, dataset))
                    {
                        ShrekServiceFactory.SHREK_CUBE.dropCube(conn, cubeNumber);
                        stats.add("over-drop-dataset-cube.");
                    }
                } finally {
                    // The inner finally closes each dataset's connection before the next iteration
                    // reassigns the variable.
                    ShrekOlapUtils.close(conn);
                }
            }
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-drop-cube.");
            log.info(stats.toString());
        }
    }

    /**
     * Same loop as dropCube, but this removes the cube's data and leaves the cube in place.
     */
    public static void clearData(Model model, List<Dataset> datasets) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-clearData-cube.");

        OlapConnection conn = null;
        try {
            for (Dataset dataset : datasets) {
                try {
                    conn = getConnection(model, dataset);
                    conn.Open();
                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    // Datasets without a cube are skipped. For them the connection is still opened
                    // and then closed.
                    if(existCube(model, dataset))
                    {
                        ShrekServiceFactory.SHREK_CUBE.clearCubeData(conn, cubeNumber);
                        stats.add("over-clearData-dataset-cube.");
                    }
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-clearData-cube.");
            log.info(stats.toString());
        }
    }

    /**
     * The connection is obtained from the model alone; existCube uses it for its lookup.
     */
    public static OlapConnection getEmptyConnection(Model model) {
        return ConnectionManager.getInstance().getEmptyConnection(model);
    }

    /**
     * dataset may be null, as in createCube, to get a model-level connection for creating the
     * cube.
     */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return ConnectionManager.getInstance().getConnection(model, dataset);
    }

    /**
     * Tests a connection using a data source name and credentials; the result comes straight from
     * ConnectionManager.
     */
    public static boolean tryOlapConnect(String datasource, String userName, String password) {
        return ConnectionManager.getInstance().tryOlapConnect(datasource, userName, password);
    }

    /**
     * Overload that tests a connection using an address and a port, both passed as strings.
     */
    public static boolean tryOlapConnect(String address, String port, String userName, String password) {
        return ConnectionManager.getInstance().tryOlapConnect(address, port, userName, password);
    }

    /**
     * Returns the connection count that ConnectionManager reports for this data source and user.
     */
    public static int getOlapConnectCount(String datasource, String userName, String password) {
        return ConnectionManager.getInstance().getOlapConnectCount(datasource, userName, password);
    }
}
