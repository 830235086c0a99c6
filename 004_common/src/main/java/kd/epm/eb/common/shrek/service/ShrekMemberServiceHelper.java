/*
 * Applies member add, update and drop operations to one or more OLAP cubes, and queries cubes for
 * members that hold data. Each multi-dataset method first validates its inputs through
 * SHREK_METADATA. It then, for each dataset in turn, opens a connection, resolves the cube number,
 * delegates to SHREK_MEMBER and closes the connection in an inner finally. An outer finally writes
 * one LogStats timeline to the log. checkRangeDetail and existNoDetailData work on a single cube:
 * the first reads each member's factor JSON to find dynamically calculated members, the second
 * runs a one-row select to detect stored values.
 */
package kd.epm.eb.common.shrek.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.bean.FactorBean;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 维度成员维护操作类，添加成员、更新成员、删除成员等操作
 */
public class ShrekMemberServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekMemberServiceHelper.class);

    /**
     * 添加成员：可批量到多个多维数据集
     * @param model 模型对象
     * @param datasets 数据集列表
     * @param dimensionNumber 维度编码
     * @param members 成员列表
     * @param config 沙盒配置
     */
    public static void addMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {
        // Validation runs before any connection is opened, so bad input fails without touching a
        // cube.
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-addMembers.");
        // The stats object goes to createMember through config, so anything it records ends up in
        // the single log line written in the finally block.
        config.setStats(stats);

        OlapConnection conn = null;
        try {
            stats.addInfo("addCubeMembers begin create members.");
            // The model cache is fetched once per call; it supplies, for each dataset, the view
            // bound to this dimension.
            IModelCacheHelper modelCache =  ModelCacheContext.getOrCreate(model.getId());

            for (Dataset dataset : datasets) {
                try {
                    // Each dataset gets its own connection, which is closed in the inner finally
                    // before the next dataset is processed.
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    // The view id is looked up by dataset id and dimension number, so it can
                    // differ between datasets.
                    Long viewId = modelCache.getViewByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimensionNumber, viewId, members, config);
                    stats.add("end-add-dataset=" + dataset.getNumber());
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
            
            stats.add("addCubeMembers end create members.");
        } finally {
            // conn still holds the last dataset's connection, which the inner finally already
            // closed; the stats line is logged whether or not an exception escaped.
            ShrekOlapUtils.close(conn);
            stats.addInfo("addCubeMembers finally create members.");
            log.info(stats.toString());
        }
    }

    /**
     * 获取此数据集下所有成员编码
     * @param model 模型对象
     * @param dataset 数据集对象
     * @param dimensionNumber 维度编码
     * @return 成员编码
     */
    public static Set<String> getAllMembers(Model model, Dataset dataset, String dimensionNumber) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);

        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // The connection is closed in finally after the delegate returns its member set.
            return ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimensionNumber, false);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * 更新成员：可批量到多个多维数据集
     * @param model 模型对象
     * @param datasets 数据集列表
     * @param dimensionNumber 维度编码
     * @param members 成员列表
     * @param config 沙盒配置
     */
    public static void updateCubeMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {
        // Unlike addMembers, this validation takes config together with model.
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, config);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);

        LogStats stats = new LogStats("budget-shrek-log : ");
        OlapConnection conn = null;
        try {
            // Only Entity dimension updates carry cube parameters from the model cache. Any other
            // dimension clears them, so a value left on a reused config by an earlier Entity
            // update is not passed on.
            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                //实体维需要cubeParams
                config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(model.getId()));
            } else {
                config.setCubeParams(null);
            }
            
            stats.addInfo("updateCubeMembers begin update members.");
            for (Dataset dataset : datasets) {
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    // The same members and config go to every dataset's cube in list order. An
                    // exception on one dataset stops the loop, so earlier cubes stay updated and
                    // later ones are never touched.
                    ShrekServiceFactory.SHREK_MEMBER.updateMembers(conn, ShrekOlapUtils.getCubeNumber(dataset), dimensionNumber, members, config);
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
            stats.add("updateCubeMembers end update members.");
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("updateCubeMembers finally update members.");
            log.info(stats.toString());
        }
    }

    /**
     * 删除成员：可批量到多个多维数据集
     * @param model 模型对象
     * @param datasets 数据集列表
     * @param dimensionNumber 维度编码
     * @param memberNumbers 成员编码列表
     */
    public static void dropCubeMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<String> memberNumbers) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        // The input here is member numbers rather than Member objects, so verifyMemberList is used
        // instead of verifyMembers.
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("dropCubeMembers end drop begin.");

        OlapConnection conn = null;
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            for (Dataset dataset : datasets) {
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    // A dataset whose cube does not exist is skipped without error, and the stats
                    // record only the datasets where a drop actually ran.
                    if (ShrekOlapServiceHelper.existCube(model, dataset)) {
                        ShrekServiceFactory.SHREK_MEMBER.dropMembers(conn, cubeNumber, dimensionNumber, memberNumbers, modelCache);
                        stats.add("dropCubeMembers end drop member.");
                    }
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("dropCubeMembers finally drop member.");
            log.info(stats.toString());
        }
    }
    /**
     * 判断多个多维数据集的维度成员是否存在数据
     * @param model 模型对象
     * @param datasets 数据集列表
     * @param dimensionNumber 维度编码
     * @param memberNumbers 成员编码列表
     * @return 是否已有数据
     */
    public static boolean existCubeDatas(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {


        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("existCubeDatas begin.");

        // One delegate call checks all datasets together and returns its boolean unchanged.
        boolean existDatas = ShrekServiceFactory.SHREK_MEMBER.existData(model, datasets, dimensionNumber, memberNumbers);

        stats.add("existCubeDatas end check member.");
        log.info(stats.toString());
        return existDatas;
    }

    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
        // Null or empty input returns an immutable empty set before validation, so callers must
        // not add to the result in that case.
        if(memberNumbers == null || memberNumbers.isEmpty()){
            return Collections.emptySet();
        }

        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("getExistDataMember begin.");
        // The result is the union of the per-dataset sets, presized to the requested member count.
        Set<String> returnDatas = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        for(int i=0;i<datasets.size(); i++){
            for (Dataset dataset : datasets){
                // Merging into a set means a member that holds data in several datasets appears
                // once.
                Set<String> existDataMember = ShrekServiceFactory.SHREK_MEMBER.getExistDataMember(model, dataset,dimensionNumber,memberNumbers);
                returnDatas.addAll(existDataMember);
            }
        }
        stats.add("getExistDataMember end check member.");
        log.info(stats.toString());
        return returnDatas;
    }

    /**
     * Unlike getExistDataMember, there is no early return for empty input; every input goes
     * through validation, and isIgnoreZero is passed unchanged to the delegate for each dataset.
     */
    public static Set<String> getExistDataMemberByNotNull(Model model, List<Dataset> datasets,
        String dimensionNumber, Set<String> memberNumbers,  boolean isIgnoreZero) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("getExistDataMemberByNotNull begin.");
        Set<String> returnDatas = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        for(int i=0;i<datasets.size(); i++){
            for (Dataset dataset : datasets){
                Set<String> existDataMember = ShrekServiceFactory.SHREK_MEMBER.getExistDataMemberByNotNull(model, dataset,dimensionNumber,memberNumbers, isIgnoreZero);
                returnDatas.addAll(existDataMember);
            }
        }
        stats.add("getExistDataMemberByNotNull end check member.");
        log.info(stats.toString());
        return returnDatas;
    }

    /**
     * Returns, per dimension, the members of changeRange whose first factor has storage type
     * "dynamicCalc"; dimensions with no such member are left out. Example: {"Account": {"A1",
     * "A2"}} where only A2 is dynamicCalc gives {"Account": {"A2"}}.
     */
    public static Map<String, Set<String>> checkRangeDetail(Model model,Dataset dataset, Map<String, Set<String>> changeRange) {
        OlapConnection conn = null;
        Map<String,Set<String>> returnMap  =Maps.newHashMapWithExpectedSize(changeRange.size());
        try{
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            modelCache.getViewsByDataSet(dataset.getId());
            for (Map.Entry<String, Set<String>> entry:changeRange.entrySet()){
                String dimNumber = entry.getKey();
                Set<String> members = entry.getValue();
                for(String member:members){
                    // One metadata request is made per member, so the cost grows with the total
                    // number of members across all dimensions.
                    PropertyBag factors = ShrekServiceFactory.SHREK_METADATA.getFactors(conn, cubeNumber, dimNumber, member);
                    String result = factors.get("result");
                    // A member whose "result" property is empty is skipped and never added to the
                    // map.
                    if(StringUtils.isNotEmpty(result)){
                        List<FactorBean> factorBeans = JsonUtils.readValue(result, new TypeReference< ArrayList<FactorBean>>() {});
                        // Only the first factor decides the storage type; an empty JSON array
                        // would make get(0) throw.
                        String storageType = factorBeans.get(0).getStorageType();
                        if("dynamicCalc".equals(storageType)){
                            Set<String> strings = returnMap.computeIfAbsent(dimNumber, v -> new HashSet<>(4));
                            strings.add(member);
                        }
                    }
                }
            }
        } catch (Exception e){
            // Failures are logged at warn and rethrown unchanged, and the finally still closes the
            // connection.
            log.warn("checkRangeNoDetail", e);
            throw e;
        } finally {
            ShrekOlapUtils.close(conn);
        }

        return returnMap;
    }

    /**
     * 判断非明细数据是否存在
     * @param model 模型对象
     * @param dataset 数据集对象
     * @param dimensionNumber 维度编码
     * @param memberNumbers 成员编码列表
     * @param metricNumber 指标编码
     * @return 是否存在
     */
    public static boolean existNoDetailData(Model model, Dataset dataset, String dimensionNumber, Set<String> memberNumbers, String metricNumber) {
        // Missing or empty inputs answer false without opening a connection; dataset is not
        // checked here.
        if (model == null || dimensionNumber == null || memberNumbers == null || memberNumbers.isEmpty() || metricNumber == null) {
            return false;
        }

        boolean hasData = false;
        OlapConnection conn = null;
        OlapDataReader reader = null;

        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            
            // A distinct select limited to the given members of one dimension and the single given
            // metric, reading only the money measure.
            SelectCommandInfo select = new DistinctSelectCommandInfo();
            select.addFilter(dimensionNumber, memberNumbers.toArray(new String[0]));
            select.addFilter(SysDimensionEnum.Metric.getNumber(), new String[]{ metricNumber });
            select.addMeasures(new String[]{ FacTabFieldDefEnum.FIELD_MONEY.getField() });
            // Null cells and dynamically calculated results are excluded, so only stored values
            // count, and one row is enough to answer.
            select.setExcludeNull(true);
            select.setExcludeDynamicCalcResult(true);
            select.setTop(1);
            select.setDimensions(CollectionUtils.asList(new String[]{
                    dimensionNumber, SysDimensionEnum.Metric.getNumber()
            }));

            reader = new OlapCommand(conn, select).executeReader(StringMetadataBuilder.INSTANCE);
            // Any returned row means at least one member holds stored money data for this metric.
            if (reader.next()) {
                hasData = true;
            }
        } catch (Exception ex) {
            log.error("existNoDetailData", ex);
            throw ex;
        } finally {
            // The reader and the connection are closed together, including when the query throws.
            ShrekOlapUtils.close(reader, conn);
        }
        
        return hasData;
    }

}
