/*
 * Loads start-plan rows from eb_controlversion and rebuilds model objects from them.
 * queryStartVersion selects the FIELDS columns for every row and returns each row as a map keyed
 * by field path. getBizModel takes one such map and assembles an epm_model DynamicObject from its
 * "model.*" keys, with nested creator and datasource objects. It then wraps the object in a
 * BizModel and attaches the start version that getStartVersion decodes from the same map. The keys
 * read by getBizModel must appear in FIELDS.
 */
package kd.epm.eb.common.utils.control;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ObjectSerializer;

/**
 * 启动管理服务工具类
 */
public class StartVersionServiceHelper {

    /**
     * Comma-separated select list. Each path, such as "model.id" or "model.creator.name", becomes
     * a key in the maps returned by queryStartVersion.
     */
    public static final String FIELDS = "id, effectivetime, invalidtime, model.id, model.name, model.number, " +
            "model.shownumber, model.reporttype, model.creator.id, model.creator.name, model.datasource.id, " +
            "scenario.id, scenario.name, scenario.number, version.id, version.name, version.number, acversion.id, " +
            "acversion.name, acversion.number, datatype.id, datatype.name, datatype.number, audittrail.id, " +
            "audittrail.name, audittrail.number,bussmodel.id,bussmodel.name,bussmodel.number";


    /**
     * 查询所有启动方案（eb_controlversion）
     *
     * @return 启动方案
     */
    public static Collection<Map<String, Object>> queryStartVersion() {
        Collection<Map<String, Object>> startVersions = null;

        // The filter and order arguments are null, so every row is read. Try-with-resources closes
        // the DataSet once its rows have been converted.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryControlVersion",
                "eb_controlversion", FIELDS, null, null)) {
            startVersions = CommonServiceHelper.transDataSet(ds);
        }

        return startVersions;
    }

    /**
     * 封装启动方案模型对象
     *
     * @param modelVersion 报表模型数据
     * @return 模型处理对象
     */
    public static BizModel getBizModel(Map<String, Object> modelVersion) {

        // A null or empty row yields no model.
        if (modelVersion == null || modelVersion.isEmpty()) {
            return null;
        }

        // The cast expects a Long. Any other type in this column throws ClassCastException.
        Long modelId = (Long) modelVersion.get("model.id");

        // An id of 0 is treated the same as a missing model.
        if (modelId == null || modelId == 0L) {
            return null;
        }

        //封装模型
        DynamicObject model = new DynamicObject(MetadataServiceHelper.getDataEntityType("epm_model"));
        model.set("id", modelId);
        model.set("name", modelVersion.get("model.name"));
        model.set("number", modelVersion.get("model.number"));
        model.set("shownumber", modelVersion.get("model.shownumber"));
        model.set("reporttype", modelVersion.get("model.reporttype"));

        // Only the creator's id and name are filled in, because these are the only user columns in
        // FIELDS.
        DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"));
        user.set("id", modelVersion.get("model.creator.id"));
        user.set("name", modelVersion.get("model.creator.name"));

        model.set("creator", user);

        DynamicObject dataSource = new DynamicObject(MetadataServiceHelper.getDataEntityType("epm_datasource"));
        dataSource.set("id", modelVersion.get("model.datasource.id"));
        model.set("datasource", dataSource);

        BizModel bizModel = new BizModel(model);

        //设置启动版本
        bizModel.setStartVersion(getStartVersion(modelVersion));

        return bizModel;
    }

    /**
     * 解析启动版本
     *
     * @param modelVersion 模型启动方案
     * @return 启动版本
     */
    public static DynamicObject getStartVersion(Map<String, Object> modelVersion) {
        // The whole row map is handed to ObjectSerializer.decoded, and its result is returned as
        // the start version.
        DynamicObject version = ObjectSerializer.decoded(modelVersion);
        return version;
    }

}
