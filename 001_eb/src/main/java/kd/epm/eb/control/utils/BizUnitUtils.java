/*
 * Instance helpers for budget control that pick the models in force at a business time, keep those
 * whose entity dimension contains the bill's org, and look up a bill's number field and registered
 * account base data. The number-field and account-type lookups are cached per instance, keyed by
 * bill entity, so one instance reused across bills avoids repeated metadata reads and queries.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 预控工具类：按业务时间和业务组织取参与控制的体系，单据编号字段、单据科目（项目）类型
 */
public class BizUnitUtils {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private IControlParameter parameter = null;

    /**
     * 单据编号字段缓存：单据标识 -> 字段
     */
    private Map<String, String> billNumberFields = new HashMap<>(4);

    /**
     * 单据科目类型缓存：单据标识 -> 基础资料标识
     */
    private Map<String, String> bizItemTypes = new HashMap<>(4);

    public BizUnitUtils() {
    }

    public BizUnitUtils(IControlParameter controlParameter) {
        this.parameter = controlParameter;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    /**
     * 查询业务时间生效的控制体系（启动版本）
     *
     * @param bizTime 业务时间
     * @param isCheckBusinessModel 是否移除控制业务模型与启动版本业务模型不一致的体系
     * @return
     */
    public Collection<BizModel> queryModel(Date bizTime, boolean isCheckBusinessModel) {
        // Models come from the cache for the version active at bizTime; none found yields an empty
        // list, not null.
        Collection<BizModel> versions = CacheServiceHelper.queryCacheByScenVer(bizTime);
        if (versions == null || versions.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The cached collection is copied so that control dimensions and the business-model check
        // apply to this list.
        Collection<BizModel> models = new ArrayList<>(versions);
        BgControlUtils.queryControlDimension(models);
        if (isCheckBusinessModel) {
            BgControlUtils.checkBusinessModel(models);
        }
        return models;
    }

    /**
     * 按单据业务组织过滤体系：业务组织须是体系组织维度的成员
     */
    public Collection<BizModel> filterModel(Collection<BizModel> models, BgControlData controlData) {
        // Null or empty input is returned as it is, while a missing org number returns an empty
        // list, so no model passes.
        if (models == null || models.isEmpty()) {
            return models;
        }
        BizOrgUnit orgUnit = controlData == null ? null : controlData.getBizOrgUnit();
        if (orgUnit == null || StringUtils.isEmpty(orgUnit.getNumber())) {
            return new ArrayList<>(0);
        }
        String entityDim = SysDimensionEnum.Entity.getNumber();
        Collection<BizModel> result = new ArrayList<>(models.size());
        for (BizModel model : models) {
            if (model == null || model.getModelCache() == null) {
                continue;
            }
            // With an entity-dimension view set on the model, the org must be a member within that
            // view; otherwise any member of the dimension counts.
            Long viewId = model.getView() == null ? null : model.getView().get(entityDim);
            if (viewId != null && viewId != 0L) {
                if (model.getModelCache().getMember(entityDim, viewId, orgUnit.getNumber()) != null) {
                    result.add(model);
                }
            } else if (model.getModelCache().getMember(entityDim, orgUnit.getNumber()) != null) {
                result.add(model);
            }
        }
        // Logs the counts before and after, e.g. filterModel:5->2 when two of five models contain
        // the org.
        if (controlData.getStats() != null) {
            controlData.getStats().addInfo("filterModel:" + models.size() + "->" + result.size());
        }
        return result;
    }

    /**
     * 单据编号字段：billno优先，其次number
     */
    public String getBillNumberField(String entityNumber) {
        // An empty entity number falls back to billno without caching.
        if (StringUtils.isEmpty(entityNumber)) {
            return "billno";
        }
        return billNumberFields.computeIfAbsent(entityNumber, f -> {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(f);
            // Only an entity that has number but no billno property uses number; an unknown entity
            // gets billno, and either answer is cached.
            if (entityType != null && !entityType.getProperties().containsKey("billno")
                    && entityType.getProperties().containsKey("number")) {
                return "number";
            }
            return "billno";
        });
    }

    /**
     * 单据注册的科目字段引用的基础资料；未注册或不是基础资料时返回null
     */
    public String getBizItemType(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        // containsKey is used so that a cached null, for an unregistered bill, also skips the
        // query.
        if (bizItemTypes.containsKey(entityNumber)) {
            return bizItemTypes.get(entityNumber);
        }
        String itemType = null;
        QFilter filter = new QFilter("fieldtable", QCP.equals, entityNumber);
        filter.and(new QFilter("type", QCP.equals, BillFieldTypeEmum.ACCOUNT.getNumber()));
        // The registration is the eb_bgcontrolbizreg row whose field table is this bill and whose
        // type is account.
        DynamicObject reg = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filter.toArray());
        if (reg != null && StringUtils.isNotEmpty(reg.getString("number"))) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String field = reg.getString("number");
            // Entry fields are registered as "entry.field"; the property is looked up by its own key.
            field = field.substring(field.lastIndexOf('.') + 1);
            IDataEntityProperty property = entityType == null ? null : entityType.findProperty(field);
            // Only a base-data property gives a type; any other field leaves null, which is cached
            // as well.
            if (property instanceof BasedataProp) {
                itemType = ((BasedataProp) property).getBaseEntityId();
            }
        }
        bizItemTypes.put(entityNumber, itemType);
        return itemType;
    }

    /**
     * 查询单据科目（项目）对象：id -> 对象
     */
    public Map<Object, DynamicObject> queryBizItem(String itemType, Set<Long> itemIds) {
        if (StringUtils.isEmpty(itemType) || itemIds == null || itemIds.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("id", QCP.in, itemIds);
        Map<Object, DynamicObject> items = BusinessDataServiceHelper.loadFromCache(itemType, "id, number, name",
                filter.toArray());
        // A null load result becomes an empty map, so callers can iterate without checks.
        return items == null ? new HashMap<>(0) : items;
    }
}
