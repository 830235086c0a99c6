/*
 * Deletes the data tied to one or more budget models, along with the model records themselves, and
 * clears a shared cache. getAllEntityTable finds the bill and base form entities of the EB
 * application whose ids start with eb_. clearModels then walks those entities inside one
 * transaction. For each entity it picks the first property path that refers to a model and deletes
 * the matching rows, and it deletes the epm_model rows at the end. Any failure marks the
 * transaction for rollback and is rethrown as a KDBizException.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.constant.BCMConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.MQMessagePublisherServiceHelper;

public class ModelDataClearUtils {

    /**
     * Only entities whose model type is one of these two are collected by getAllEntityTable.
     */
    private static final String[] modelTypes = {"BillFormModel", "BaseFormModel"};

    //获取所有业务表
    public static Set<String> getAllEntityTable() {
        // The conditions added below narrow the query to EB entities whose id starts with eb_,
        // minus the two excluded ids, limited to the model types in modelTypes.
        QFBuilder qf = new QFBuilder("bizappid.number", "=", ApplicationTypeEnum.EB.getAppnum());
        qf.add("id", "like", "eb_%");//eb_常见的表
        qf.add("id", "not in", new String[]{"eb_currencytmpl", "eb_analysischart"});//排除的表
        qf.add("modeltype", "in", modelTypes);
        DynamicObjectCollection doc = QueryServiceHelper.query("bos_entityobject", "id", qf.toArray());
        // A HashSet gives no fixed order, so the order in which clearModels deletes entities is
        // not defined.
        Set<String> tableEntitys = new HashSet<>();
        for (DynamicObject dy : doc) {
            tableEntitys.add(dy.getString("id"));
        }
        return tableEntitys;
    }

    /**
     * 删除模型中的数据
     */
    public static void clearModelData(long modelId) {
        clearModels(modelId);
    }

    /**
     * 删除模型下单据分配的数据
     */
    public static void clearModels(Object... modelId) {
        // The entity list is read before the transaction opens, so this metadata query is not part
        // of the rollback.
        Set<String> forms = getAllEntityTable();

        // Every delete below runs under this handle, so one failing entity undoes the deletes
        // already made for the others.
        try (TXHandle tx = TX.required()) {
            try {

                // The filter is shared across loop passes, but every branch either assigns it or
                // skips, so an earlier entity's filter is never reused.
                QFilter filter = null;
                for (String entity : forms) {
                    String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
                    // Entities with no table alias, or whose table is absent from the BCM route,
                    // are skipped rather than treated as errors.
                    if (StringUtils.isEmpty(table) || !DB.exitsTable(BCMConstant.DBROUTE, table)) {
                        continue;
                    }
                    DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();

                    // The first property that exists wins, so the order of these checks matters;
                    // for example, an entity with both model and modelid is filtered on model
                    // only.
                    if (dy.get("model") != null) {
                        filter = new QFilter("model", "in", modelId);
                    } else if (dy.get("taskcatalog.model") != null) {
                        filter = new QFilter("taskcatalog.model", "in", modelId);
                    } else if (dy.get("template.model") != null) {
                        filter = new QFilter("template.model", "in", modelId);
                    } else if (dy.get("noteinfo.model") != null) {//行里面有模型
                        filter = new QFilter("noteinfo.model", "in", modelId);
                    } else if (dy.get("modelid") != null) {
                        filter = new QFilter("modelid", "in", modelId);
                    } else if (dy.get("issueid") != null) {
                        filter = new QFilter("issueid", "in", modelId);
                    } else if (dy.get("guidemenuids.model") != null) {//特殊处理导航菜单（行里面有模型）
                        filter = new QFilter("guidemenuids.model", "in", modelId);
                    } else {
                        // Entities with none of these model references are left untouched.
                        continue;
                    }
                    DeleteServiceHelper.delete(entity, new QFilter[]{filter});
                }
                // The model rows are removed only after every dependent entity has been cleared.
                BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("epm_model"), modelId);
            } catch (Exception e) {
                tx.markRollback();
                // The message is e.toString(), which carries the cause's class name and text but
                // not its stack.
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * 只删除模型主表数据
     */
    public static void deleteModel(long modelId) {
        // Unlike clearModels, this removes no dependent rows and opens no transaction of its own.
        BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("epm_model"), new Object[]{modelId});
    }

    public static void reMoveCatalogCache(String catalog) {
        // The entry is removed locally from the "_eb." region, then the common cache is
        // invalidated here and through a published message.
        AppCache.get("_eb.").remove(catalog);
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);
        MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.CommonCache);
    }
}
