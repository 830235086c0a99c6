/*
 * Upgrades the model's currency dimension from the synced T_BD_CURRENCY table. $upgrade checks
 * that the table exists and adds every member referenced by the schema's BG_Currency dimension. It
 * then reads only the synced rows whose fid matches one of those members' ids. Each row goes
 * through transMember, which adds the SKIP aggregation sign to the base conversion, and the
 * results collect in idsMap. dealMembers then runs, and the members are saved only when no error
 * was recorded. hasParent returns false, which tells the base class that currency members have no
 * parent.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 币别维度
 */
public class EASCurrencyUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASCurrencyUpgrade(param, context);
    }

    protected EASCurrencyUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    protected @Override String getUpgradeInfo() {
        return "upgrade-currency";
    }

    @Override
    protected void $upgrade() {
        // 检测设置的表是否存在
        final String[] checkTables = {"T_BD_CURRENCY"};
        // When existTables reports a problem with T_BD_CURRENCY, the upgrade stops before any
        // member is read.
        if (!existTables(getParam(), getResult(), "BG_Currency", SysDimensionEnum.Currency.getNumber(), getUpgradeInfo(), checkTables)) return;
        // 待同步的币别成员列表
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim currencyDim = easSchema.getEASDim("BG_Currency");
        // 币别维度
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.Currency.getNumber());
        // 币别成员
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Currency");
        // The emptiness check below is made on the dimension's whole member list after this
        // append, not only on easMembers.
        currencyDim.members.addAll(easMembers);
        if (currencyDim.members.isEmpty()) {
            //  EAS币别维度没有关联的成员，请检查。
            String msg = ResManager.loadKDString("EAS币别维度没有关联的成员，请检查。", "EASCurrencyChecker_0", "epm-eb-business", new Object[0]);
            // This error is recorded without dimension ids, and the method returns before any
            // query runs.
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg));
            return;
        }
        // 需要转换的维度成员 key number
        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
        // 高斯维度模版
        String entityNumber = SysDimensionEnum.Currency.getMemberTreemodel();
        // 币别同步表 t_bd_currency
        String syncCurrencyTable = getParam().getSyncTableName("T_BD_CURRENCY");
        // 查询id
        List<Object> currencyIds = currencyDim.members.stream().map(version -> version.memberId).collect(Collectors.toList());
        // The query selects a constant 1 as fpolalgorithm, so every row carries the same value.
        // The IN filter on fid limits the rows to the memberIds of the referenced members. For
        // example, three referenced members give an IN list of three ids.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname_l1, fname_l2, fname_l3, fdescription_l1" +
                ", fdescription_l2, fdescription_l3, fsimplename, 1 as fpolalgorithm from " + syncCurrencyTable + " where ", new Object[0])
                .appendIn("fid", currencyIds);
        try (DataSet ds = DB.queryDataSet("queryEASCur", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    transMember(entityNumber, row, dimension, idsMap);
                }
            }
        }
        // 保存成员
        dealMembers(currencyDim, dimension, idsMap);
        if (isSuccess()) {
            // The save is only reached when dealMembers left no error, and it is not wrapped in an
            // explicit transaction here.
            saveMembers(idsMap.values().toArray(new DynamicObject[0]));
            // 成功，币别成员升级完成。
            getResult().add(EASUpgradeResult.run(getUpgradeInfo(), ResManager.loadKDString("币别成员升级完成。", "EASCurrencyUpgrade_0", "epm-eb-business", new Object[0]), null, currencyDim.getNumber(), dimension.getId(), dimension.getNumber()));
        } else {
            getStats().addInfo("members upgrade exist error.");
        }
    }

    /**
     * 转换 币别成员
     * @param entityNumber 币别高斯模版
     * @param row EAS同步信息
     * @param dimension 维度
     * @param idsMap 需要保存的成员
     * @return 成员
     */
    @Override
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> idsMap) {
        DynamicObject currency = super.transMember(entityNumber, row, dimension, idsMap);
        // Every currency member gets the SKIP aggregation sign in place of whatever the base
        // conversion set.
        currency.set("aggoprt", AggOprtEnum.SKIP.getSign());
        return currency;
    }

    @Override
    protected boolean hasParent() {
        return false;
    }
}
