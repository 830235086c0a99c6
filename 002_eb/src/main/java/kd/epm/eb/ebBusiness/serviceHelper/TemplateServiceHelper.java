/*
 * Reads budget template models and keeps their caches in step. There are two cache layers: a
 * serialized model per template id in AppCacheServiceHelper, and a per-model "Template2AcctModel"
 * entry that maps template ids to the account member numbers each template uses. Reads fall back
 * to loading the entity when the per-id cache is empty. Writes and removals update the per-id
 * cache, invalidate ReportRedisCache and GlobalCacheServiceHelper entries, publish an MQ
 * invalidation, then patch the mapping. getTemplateIdsByIncludeAccts builds that mapping on first
 * use from every valid template whose type is not 2.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.constant.BCMConstant;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.mq.MQMessagePublisherServiceHelper;
import kd.epm.eb.ebBusiness.reportlist.cache.ReportRedisCache;
import kd.epm.eb.ebBusiness.template.model.Template2AcctModel;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;

/**
 * 模板业务服务类
 *
 */
public class TemplateServiceHelper {

    private static final String templateimport_class_path = "kd.epm.eb.budget.formplugin.template.TemplateImport";

    private static final String templateimport_method_name  = "importTemplate";

    /**
     * 判断模板是否不是财务模板，模板不存在时返回false
     */
    public static boolean isNotFinTemplate(Object pk){
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity_bg",
                "isfintemplate",
                new QFilter[]{new QFilter("id", "=", pk)});
        if(template != null) {
            return !template.getBoolean("isfintemplate");
        }
        return false;
    }

    /**
     * 通过模板id获取模板模型
     */
    public static TemplateModel getTemplateModelById(Object templateId) {
        // The cache key is the id's string form, the same key cacheTemplateWholeModel writes with
        // model.getId() + "".
        String templateSerial = AppCacheServiceHelper.get(templateId.toString(), String.class);
        TemplateModel model = new TemplateModel();
        if(StringUtils.isEmpty(templateSerial)) {
            // On a miss the loaded model is returned without being written back to the cache.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity_bg");
            model.loadDynaObj2Model(template);
        }
        else {
            model = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return model;
    }

    /**
     * 从缓存中获取指定模板模型, 未命中返回未命中的模板Id
     */
    public static Pair<List<TemplateModel>, Collection<Object>> getTemplateModelsFromCache(Collection<?> ids){
        // 命中的缓存
        List<TemplateModel> templates = new ArrayList<>();
        // The set removes duplicate ids and, after hits are dropped, becomes the list of misses.
        Set<Object> idSet = new HashSet<>(ids);
        idSet.forEach(id -> {
            String templateSerial = AppCacheServiceHelper.get(id.toString(), String.class);

            if(StringUtils.isEmpty(templateSerial)) { // 缓存中没有, 需要由调用方决定是否加载
                return;
            }

            TemplateModel model = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
            templates.add(model);
        });

        // Hits are removed by equals on getId(), so ids of a different type than getId() returns
        // stay in the miss set.
        templates.forEach(t -> idSet.remove(t.getId()));
        // 缓存的模板模型，未缓存到的Id
        return Pair.onePair(templates, idSet);
    }

    /**
     * 删除多个模板的缓存
     */
    public static void removeTemplateModelCacheByIds(Object modelId, Object[] ids) {
        // The mapping is read before the per-id entries are cleared.
        final Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(modelId);

        for(Object id : ids) {
            String idStr = id.toString();
            AppCacheServiceHelper.remove(idStr);
            // 通知其他节点删除此模板缓存
            ReportRedisCache.removeTemplateModelFromCache(id);
            GlobalCacheServiceHelper.invalidateTemplateModel(idStr);
        }

        // 从模板与科目的映射中移除这些模板
        if (mapModel != null) {
            mapModel.remove(ids);
            // The shrunk mapping is written back under the same key it was read from.
            AppCacheServiceHelper.put("Template2AcctModel" + modelId, ObjectSerialUtil.toByteSerialized(mapModel));
        }

        // Dropping the global node makes the next getTemplateIdsByIncludeAccts call reload the
        // mapping from the per-id cache.
        GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + modelId);
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(Arrays.stream(ids).map(Object::toString).collect(Collectors.toList()));
    }

    /**
     * 缓存整个模板
     */
    public static void cacheTemplateWholeModel(TemplateModel... models) {
        // models must not be empty: models[0] is read below, after the per-id caches were already
        // updated and the invalidation published.
        List<String> ids =  new ArrayList<>(models.length);

        for(TemplateModel model : models) {
            AppCacheServiceHelper.put(model.getId() + "", ObjectSerialUtil.toByteSerialized(model));
            ReportRedisCache.removeTemplateModelFromCache(model.getId());
            GlobalCacheServiceHelper.invalidateTemplateModel(model.getId() + "");
            ids.add(model.getId() + "");
        }
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(ids);

        // update model map redis
        final Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(models[0].getModelId());
        if(mapModel != null) {
            for(TemplateModel model : models) {
                // Type 2 templates stay out of the mapping, matching the FTemplatetype filter in
                // queryAllValidataTemplateIds.
                if (model.getTemplateType().intValue() != 2) {
                    mapModel.putPair(model.getId(), findAcctNumbsInTemplateModel(model));
                }
            }
            AppCacheServiceHelper.put("Template2AcctModel" + models[0].getModelId(), ObjectSerialUtil.toByteSerialized(mapModel));
        }
        
        // Only the first model's type decides whether the global mapping node is invalidated.
        if (models[0].getTemplateType().intValue() != 2) {
            GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + models[0].getModelId());
        }
    }

    /**
     * 查询模型下所有有效的，表多维模板id
     */
    public static List<Long> queryAllValidataTemplateIds(Object modelId) {
        // Keeps rows of the given model with version status "1" and template type other than "2".
        // The parameters bind positionally to the three placeholders.
        StringBuilder sql = new StringBuilder("select fid from t_eb_ebtemplate where FModelid =? and FVersionstatus = ?  and FTemplatetype != ?");
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FModelid", java.sql.Types.BIGINT, modelId);
        params[1] = new SqlParameter(":FVersionstatus", java.sql.Types.VARCHAR, "1");
        params[2] = new SqlParameter(":FTemplatetype", java.sql.Types.VARCHAR, "2");

        List<Long> list = new ArrayList<>();
        // The callback drains every row into list and returns nothing.
        DB.query(BCMConstant.DBROUTE, sql.toString(), params,rs ->{
            while (rs.next()) {
                list.add(rs.getLong("fid"));
            }
            return null;
        });
        return list;
    }


    /**
     * 通过所有参与的科目编码，查找子集的模板
     *
     * @param acctNums 科目编码
     * @param modelId 模型id
     * @return 模板id与这些模板使用的科目编码
     */
    public static Pair<List<Long>, Set<String>> getTemplateIdsByIncludeAccts(Set<String> acctNums, Object modelId) {

        // 命中的缓存
        Template2AcctModel model = GlobalCacheServiceHelper.getOrLoadNode("Template2AcctModel" + modelId, ()->{
            // Runs only when the global node is absent. It prefers the per-id mapping and rebuilds
            // from the database only if that is empty too, then stores the rebuilt map for later
            // calls.
            Template2AcctModel cache = getTemplate2AcctModelFromRedis(modelId);
            if(cache == null) {
                List<Long> ids = queryAllValidataTemplateIds(modelId);
                List<TemplateModel> templates = TemplateRangeService.getWholeTemplateModels(ids);
                final Template2AcctModel newmodel = new Template2AcctModel();
                for(TemplateModel template : templates) {
                    newmodel.putPair(template.getId(), findAcctNumbsInTemplateModel(template));
                }
                AppCacheServiceHelper.put("Template2AcctModel" + modelId,  ObjectSerialUtil.toByteSerialized(newmodel));
                return newmodel;
            }
            return cache;
        });

        List<Long> ids = new ArrayList<>();
        // 使用的科目集合
        Set<String> acctNumSet = new HashSet<>();

        // A template is taken when any requested number is among its accounts, and break adds each
        // template once. Example: acctNums {A, B}, template 1 uses {A, C}, template 2 uses {D}.
        // The result is ids [1] and account set {A, C}, so the set can include numbers that were
        // not requested.
        model.iterator().forEachRemaining(t->{
            for(String numb : acctNums) {
                if(t.getValue().contains(numb)) {
                    ids.add(Long.valueOf(t.getKey()));
                    acctNumSet.addAll(t.getValue());
                    break;
                }
            }
        });
        return Pair.onePair(ids, acctNumSet);
    }

    /**
     * 从Redis里取模板关联的科目
     */
    public static Template2AcctModel getTemplate2AcctModelFromRedis(Object modelId) {
        String cache = AppCacheServiceHelper.get("Template2AcctModel" + modelId, String.class);
        // Returns null when the entry is missing or empty.
        if(StringUtils.isNotEmpty(cache)) {
            return (Template2AcctModel) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return null;
    }


    private static Set<String> findAcctNumbsInTemplateModel(TemplateModel template) {
        // A template's account numbers are its members in the epm_accountmembertree dimension.
        return TemplateRangeService.findMembsBySpecificDim("epm_accountmembertree", template);
    }

}
