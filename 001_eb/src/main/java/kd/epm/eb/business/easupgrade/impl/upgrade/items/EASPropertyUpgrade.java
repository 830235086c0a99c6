/*
 * Migrates EAS custom properties and their values into eb_customproperty and
 * eb_custompropertyvalue records, and links already-migrated members to those values. $upgrade
 * first confirms that the source tables exist. It then walks every dimension of the rebuilt model
 * cache, resolves the matching EAS dimension, and for entity or user-defined member tree
 * dimensions passes the queried properties to dealDimProperty. dealDimProperty builds all records
 * in memory, keyed by EAS ids so that values can find their property and member links can find
 * their value. It then writes properties, values and links in one transaction, relying on the
 * member id mapping stored in run data for the dimension.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASBase;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASProperty;
import kd.epm.eb.business.easupgrade.impl.dao.EASPropertyValue;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeCheckUtils;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义属性、属性值同步。
 */
public class EASPropertyUpgrade extends AbstractEASUpgrade {

    /**
     * Builds a new instance on every call; nothing is shared between calls.
     */
    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASPropertyUpgrade(param, context);
    }

    protected EASPropertyUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }


    @Override
    protected String getUpgradeInfo() {
        return "upgrade-property";
    }

    @Override
    protected void $upgrade() {
        // Returns before any dimension is visited when existTables reports false for the tables
        // listed in checkTables.
        if (!existTables(getParam(), getResult(), null, null,
                getUpgradeInfo(), checkTables)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = getContext().getRunData().getModelCacheByReBuilder();
        List<Dimension> dimensions = modelCacheHelper.getDimensionList();
        for (Dimension dimension : dimensions) {
            // 优先取映射字典中的EAS维度编码
            String oldDimNumber = EasUpgradeConstants.EB_DIMNUMBERMAP.get(dimension.getNumber());
            if (oldDimNumber == null) {
                oldDimNumber = getContext().getRunData().getOldDimNumber(dimension.getNumber());
            }
            // getEASDim may yield null for a number with no EAS counterpart; needDeal is then
            // false and the dimension is skipped.
            EASDim easDim = getContext().getEASSchema().getEASDim(oldDimNumber);
            // 只处理实体维度或自定义成员树维度的属性
            boolean needDeal = easDim != null && (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    || "epm_userdefinedmembertree".equals(dimension.getMemberModel()));
            if (needDeal) {
                // step1. 自定义属性。
                List<EASProperty> properties = EASUpgradeCheckUtils.queryProperty(getParam(), easDim);
                // A failure is caught per dimension, so the loop goes on with the next one. Two
                // error results are added: one with the localized message and one carrying the
                // exception under the "upgrade" info. dealDimProperty rolls back its own
                // transaction before throwing.
                try {
                    dealDimProperty(easDim, properties, dimension);
                } catch (Exception ex) {
                    log.error("eas-upgrade-error:", ex);
                    String msg = ResManager.loadResFormat("自定义属性及属性值同步失败(%1)，请检查。",
                            "EASPropertyUpgrade_0", "epm-eb-business", ex.getMessage());
                    getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg, easDim.getId(), easDim.getNumber(), dimension.getId(), dimension.getNumber()));
                    getResult().add(EASUpgradeResult.error("upgrade", ex, easDim.getId(), easDim.getNumber(), dimension.getId(), dimension.getNumber()));
                }
            }
        }
    }


    /**
     * Builds and saves the records of one dimension in three passes that must run in order:
     * properties, values keyed by the property map, then member links keyed by the value id map.
     * Returns without any result entry on null or empty input, or when the dimension has no member
     * id mapping.
     */
    protected void dealDimProperty(EASDim easDim,
                                   List<EASProperty> properties,
                                   Dimension dimension) {
        if (easDim == null || properties == null || properties.isEmpty() || dimension == null) {
            return;
        }

        IRunData runData = getContext().getRunData();

        // Old EAS member id to migrated member, looked up by dimension number in the run data's id
        // mapping.
        Map<String, NewMember> memberMap = (Map) runData.getIdMappingMap().get(dimension.getNumber());
        if (memberMap == null) {
            // 当前维度，未同步成员。
            return;
        }

        // 维度下属性, key=EAS属性Id
        Map<String, DynamicObject> propertiesMap = Maps.newHashMapWithExpectedSize(32);
        // 属性值
        List<DynamicObject> propertyValues = Lists.newLinkedList();

        // Each row is {new member id, entry id, seq 1, new property value id}, in the column order
        // of the insert below; slot 1 stays null until the ids are generated.
        List<Object[]> refParams = Lists.newLinkedList();
        // --- 自定义属性。
        int seqIndex = 1;
        for (EASProperty property : properties) {
            DynamicObject customProperty = BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
            customProperty.set("id", DBServiceHelper.genGlobalLongId());
            customProperty.set("number", EASUpgradeUtils.getNumber1("EAS", property.getNumber()));
            customProperty.set("name", property.getName());
            customProperty.set("dseq", seqIndex++);
            customProperty.set("source", '1');
            customProperty.set("model", dimension.getModel().getId());
            customProperty.set("dimension", dimension.getId());
            // Keyed by EAS property id, because the property value map below is grouped by the
            // same key.
            propertiesMap.put(property.getId(), customProperty);
        }

        // --- 自定义属性值（属性下属性值）。
        Map<String, Long> propertyValueIds = Maps.newLinkedHashMap();  // key=EAS属性值Id, value=新属性值Id
        // EAS property id to that property's EAS values.
        Map<String, List<EASPropertyValue>> propertyValueMap = EASUpgradeCheckUtils.queryPropertyValue(getParam(), properties);
        for (Map.Entry<String, List<EASPropertyValue>> entry : propertyValueMap.entrySet()) {
            // 属性
            DynamicObject customProperty = propertiesMap.get(entry.getKey());
            if (customProperty != null) {
                // 属性值
                seqIndex = 1;
                for (EASPropertyValue easPropertyValue : entry.getValue()) {
                    DynamicObject customPropertyValue = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                    customPropertyValue.set("id", DBServiceHelper.genGlobalLongId());
                    customPropertyValue.set("number", EASUpgradeUtils.getNumber1("EAS", easPropertyValue.getNumber()));
                    customPropertyValue.set("name", easPropertyValue.getName());
                    customPropertyValue.set("dseq", seqIndex++);
                    // Points at the id generated above for the property record, which is saved in
                    // the same transaction.
                    customPropertyValue.set("property", customProperty.getLong("id"));
                    propertyValues.add(customPropertyValue);

                    // Only values whose property was found reach this map, so orphan values are
                    // never queried for member references.
                    propertyValueIds.put(easPropertyValue.getId(), customPropertyValue.getLong("id"));
                }
            } else {
                // 属性值没有对应的属性。
                Set<String> propertyValNums = entry.getValue().stream().map(EASBase::getNumber).collect(Collectors.toSet());
                String msg = ResManager.loadResFormat("%1 维度下存在无效关联的属性值 (%2)，请检查。",
                        "EASPropertyUpgrade_1", "epm-eb-business",
                        easDim.getNumber(), StringUtils.join(propertyValNums, ','));
                getResult().add(EASUpgradeResult.warring(getUpgradeInfo(), msg, easDim.getId(), easDim.getNumber(), dimension.getId(), dimension.getNumber()));
            }
        }

        // --- 成员关联属性值信息
        Map<String, Set<String>> propertyRefMap = EASUpgradeCheckUtils.queryPropertyRef(getParam(), propertyValueIds.keySet());
        if (!propertyRefMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : propertyRefMap.entrySet()) {
                String oldPropValueId = entry.getKey();
                for (String oldMemberId : entry.getValue()) {
                    Long propValueId = propertyValueIds.get(oldPropValueId);
                    NewMember member = memberMap.get(oldMemberId);
                    // References to members absent from memberMap are dropped without a result
                    // entry.
                    if (member != null) {
                        refParams.add(new Object[]{member.getId(), null, 1, propValueId});
                    }
                }
            }
            if (!refParams.isEmpty()) {
                int index = 0;
                // One batch of ids covers every row, assigned in list order to slot 1 (fentryid):
                // with 3 rows, ids[0], ids[1] and ids[2] go to the first, second and third rows.
                long[] ids = DBServiceHelper.genLongIds("t_eb_memberpropertyvalue", refParams.size());
                for (Object[] sqlParam : refParams) {
                    sqlParam[1] = ids[index++];
                }
            }
        }

        // Properties, values and links commit together. On any failure the error is recorded, the
        // transaction is marked for rollback, and a KDBizException with the same message is
        // thrown, so $upgrade records the dimension as failed.
        try (TXHandle tx = TX.required()) {
            try {
                // --- 属性、属性值.
                DynamicObjectUtils.save(propertiesMap.values().toArray(new DynamicObject[0]));
                DynamicObjectUtils.save(propertyValues.toArray(new DynamicObject[0]));

                if (!refParams.isEmpty()) {
                    String sql = "insert into t_eb_memberpropertyvalue (fid, fentryid, fseq, fpropertyvalueid) values (?,?,?,?)";
                    DB.executeBatch(BgBaseConstant.epm, sql, refParams);
                }

                // --- 记录成功日志。
                String msg = ResManager.loadKDString("自定义属性升级成功。", "EASPropertyUpgrade_2",
                        "epm-eb-business");
                // Added inside the try, so the success result appears only after all saves and the
                // batch insert have returned.
                getResult().add(EASUpgradeResult.run(getUpgradeInfo(), msg, easDim.getId(), easDim.getNumber(), dimension.getId(), dimension.getNumber()));
            } catch (Throwable ex) {
                // --- 记录错误日志。
                getResult().add(EASUpgradeResult.error(getUpgradeInfo(), ex, easDim.getId(), easDim.getNumber(), dimension.getId(), dimension.getNumber()));
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Source tables whose presence $upgrade checks before processing any dimension.
     */
    private static final String[] checkTables = new String[]{
            "T_MBG_BGPROPERTYSORT",
            "T_MBG_BGPROPERTY",
            "T_MBG_PROPERTYREFSOURCE"
    };

}
