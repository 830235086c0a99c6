/*
 * Builds and looks up dimension metadata for planning models, using only static methods and no
 * shared state. It makes root and "None" members from a dimension's number or short number. It
 * decides whether a dimension is user-defined by looking at its member model entity. It reads
 * epm_dimension records for one or more models and returns Dimension objects or plain maps. Every
 * DataSet-based query closes its DataSet in a finally block. The model-level overloads all lead to
 * getDimensionByModel(Long, String, boolean), which can read from the cache or from the database.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class BgDimensionServiceHelper {

    public BgDimensionServiceHelper() {
    }

    /**
     * FIELDS includes model.id so getDimensionByModels can assign each row to its model;
     * FIELDS_NOMODEL leaves out model and adds issysdimension and version.
     */
    public static final String FIELDS = "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel";
    public static final String FIELDS_NOMODEL = "id, name, number, shortnumber, dseq, fieldmapped, membermodel, issysdimension, version";

    /**
     * 获取维度的根成员。
     */
    public static Member getRootMember(Dimension dimension) {

        // The root member has a null id, and its number and name are both the dimension number; a
        // missing dimension or number gives null instead of a half-built member.
        if (dimension == null || StringUtils.isEmpty(dimension.getNumber())) return null;
        Member member = new Member(null, dimension.getNumber(), dimension.getNumber());
        member.setDimension(dimension);
        return member;
    }

    /**
     * 获取维度的None成员。
     */
    public static Member getNoneMember(Dimension dimension) {

        if (dimension == null || StringUtils.isEmpty(dimension.getShortNumber())) return null;
        // The None member is keyed by the short number, not the full number, with "None" appended,
        // so a short number "ET" gives number and name "ETNone".
        Member member = new Member(null, dimension.getShortNumber() + "None", dimension.getShortNumber() + "None");
        member.setDimension(dimension);
        return member;
    }

    /**
     * 判断维度是否为自定义维度。
     */
    public static boolean hasUserDefinedDimension(Dimension dimension) {

        // Both conditions must hold: there is a mapped field, and the member model is one of the
        // user-defined member tree entities.
        return dimension != null && StringUtils.isNotEmpty(dimension.getFieldMapped()) && hasUserDefinedDimension(dimension.getMemberModel());
    }

    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {

        // The cache-model variant also rejects preset dimensions before it checks the mapped field
        // and the member model.
        return dimension != null && !dimension.isPreset() && StringUtils.isNotEmpty(dimension.getFieldMapped()) && hasUserDefinedDimension(dimension.getMemberModel());
    }

    /**
     * 判断维度是否为自定义维度。
     */
    public static boolean hasUserDefinedDimension(String memberModel) {

        return "epm_userdefinedmembertree".equals(memberModel) || "bcm_userdefinedmembertree".equals(memberModel);
    }

    /**
     * 判断维度是否为自定义维度。
     */
    public static boolean hasUserDefinedDimension(Map<String, Object> dimension) {

        if (dimension == null || dimension.isEmpty()) return false;
        Object memberModel = dimension.get("membermodel");
        // Only "epm_userdefinedmembertree" counts here, while the String overload also accepts
        // "bcm_userdefinedmembertree"; a null, empty or key-less map gives false.
        return memberModel != null && "epm_userdefinedmembertree".equals(memberModel);
    }

    /**
     * 查询模型下指定编码的维度。
     */
    public static Dimension getDimension(Long modelId, String dimNumber) {

        // Both the model id and the number must be present, or null is returned without querying.
        if (modelId == null || StringUtils.isEmpty(dimNumber)) return null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("number", "=", dimNumber));
        DynamicObject object = QueryServiceHelper.queryOne("epm_dimension", FIELDS, builder.toArrays());
        return Dimension.loadFromDynamicobject(object);
    }

    /**
     * 查询模型下指定编码的维度。
     */
    public static Map<String, Object> queryDimension(Long modelId, String dimNumber) {

        Map<String, Object> dimension = null;
        if (modelId == null || StringUtils.isEmpty(dimNumber)) return dimension;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("number", "=", dimNumber));
        // The final argument limits the DataSet to one row, which transDataMap turns into a single
        // field map; the finally block closes the DataSet even if the conversion throws.
        DataSet ds = QueryServiceHelper.queryDataSet("queryDimension", "epm_dimension", FIELDS, builder.toArrays(), null, 1);
        try {
            dimension = CommonServiceHelper.transDataMap(ds);
        } finally {
            if (ds != null) {
                ds.close();
                ds = null;
            }
        }
        return dimension;
    }

    /**
     * 查询模型下维度集合。
     */
    public static List<Dimension> getDimensionByModel(Long modelId) {

        return getDimensionByModel(modelId, null, false);
    }

    /**
     * 查询模型下维度集合。
     *
     * @param loadFromCache 是否从缓存加载，否则从数据库查询
     */
    public static List<Dimension> getDimensionByModel(BizModel bizModel, boolean loadFromCache) {

        // bizModel must not be null, because its id and report type are read directly.
        return getDimensionByModel(bizModel.getId(), bizModel.getReportType(), loadFromCache);
    }

    /**
     * 查询模型下维度集合。
     *
     * @param modelId       模型ID
     * @param reportType    模型的应用类型
     * @param loadFromCache 是否从缓存加载，否则从数据库查询
     */
    public static List<Dimension> getDimensionByModel(Long modelId, String reportType, boolean loadFromCache) {

        List<Dimension> dimensions = new ArrayList<>();
        if (modelId == null) return dimensions;
        String dimEntityNumber = "epm_dimension";
        // Without a report type, the method reads it from the cached epm_model record; if no
        // record is found, reportType stays empty and the query below still runs.
        if (StringUtils.isEmpty(reportType)) {
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id, reporttype");
            if (modelObj == null) modelObj = BusinessDataServiceHelper
                .loadSingleFromCache(modelId, "epm_model", "id, reporttype");
            if (modelObj != null) reportType = modelObj.getString("reporttype");
        }
        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
            dimEntityNumber = "epm_dimension";
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // Both paths filter only by model id and set the model id on each Dimension from the
        // argument, so every result carries the requested model.
        if (loadFromCache) {
            Map<Object, DynamicObject> dims = BusinessDataServiceHelper
                .loadFromCache(dimEntityNumber, builder.toArrays());
            if (dims != null) {
                dims.values().forEach(dim -> {
                    Dimension dimension = Dimension.loadFromDynamicobject(dim);
                    dimension.setModelId(modelId);
                    dimensions.add(dimension);
                });
            }
            // The cache returns a map with no guaranteed order, so the list is sorted by getSeq
            // here; the database path gets its order from "dseq" in the query instead.
            dimensions.sort(Comparator.comparingInt(Dimension::getSeq));
        } else {
            List<Map<String, Object>> rst = null;
            DataSet ds = QueryServiceHelper
                .queryDataSet("queryDimension", dimEntityNumber, FIELDS, builder.toArrays(), "dseq");
            try {
                rst = CommonServiceHelper.transDataSet(ds);
            } finally {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
            }
            // The query branch builds each Dimension from a field map with loadFromMap, not from a
            // DynamicObject.
            if (rst != null) {
                rst.forEach(dim -> {
                    Dimension dimension = Dimension.loadFromMap(dim);
                    dimension.setModelId(modelId);
                    dimensions.add(dimension);
                });
            }
        }
        return dimensions;
    }

    /**
     * 查询模型下维度集合。
     *
     * @param modelIds 模型id列表
     */
    public static Map<Long, List<Dimension>> getDimensionByModels(Set<Long> modelIds) {

        Map<Long, List<Dimension>> dimensionMap = new HashMap<>();
        // A null or empty id set returns an empty map, not null, and runs no query.
        if (modelIds == null || modelIds.isEmpty()) return dimensionMap;
        QFBuilder builder = new QFBuilder();
        // A single "in" query covers all models, and its sort on "model, dseq" keeps each model's
        // list in dseq order as rows are added.
        builder.add(new QFilter("model", "in", modelIds));
        DynamicObjectCollection dimensionObjs = QueryServiceHelper
            .query("epm_dimension", FIELDS, builder.toArrays(), "model, dseq");
        dimensionObjs.forEach(dimensionObj -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dimensionObj);
            dimension.setModelId(dimensionObj.getLong("model.id"));
            // The list for a model is created the first time that model appears; models with no
            // dimensions get no key in the map.
            List<Dimension> dimensions = dimensionMap.get(dimension.getModelId());
            if (dimensions == null) {
                dimensions = new ArrayList<>();
                dimensionMap.put(dimension.getModelId(), dimensions);
            }
            dimensions.add(dimension);
        });
        return dimensionMap;
    }

    /**
     * 批量查询维度
     */
    public static Collection<Map<String, Object>> queryDimensions(Long modelId) {

        Collection<Map<String, Object>> dimensions = new ArrayList<>();
        // An id of zero is treated the same as null and returns an empty collection without
        // querying.
        if (modelId == null || modelId == 0) return dimensions;
        QFilter filter = new QFilter("model", "=", modelId);
        DataSet ds = QueryServiceHelper
            .queryDataSet("queryDimension", "epm_dimension", FIELDS, filter.toArray(), "dseq");
        try {
            dimensions = CommonServiceHelper.transDataSet(ds);
        } finally {
            if (ds != null) {
                ds.close();
                ds = null;
            }
        }
        return dimensions;
    }

    /**
     * Collects the dimension numbers used by a dataset; Account is always added for a valid id,
     * but a null or zero id returns an empty set without Account.
     */
    public static Set<String> getDataSetDims(Long dataSetID) {

        Set<String> datasetDims = new HashSet<>();

        if (dataSetID == null || dataSetID == 0)
            return datasetDims;

        datasetDims.add(SysDimensionEnum.Account.getNumber());

        // The query returns one row per dataset-dimension entry, and the Set removes numbers that
        // appear more than once.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.number", new QFilter[]{new QFilter("id", "=", dataSetID)});

        dynamicObjects.forEach(e -> datasetDims.add(e.getString("entryentity.datasetdim.number")));

        return datasetDims;
    }
}
