/*
 * Upgrades the model's account dimension from the synced EAS account tables. $upgrade first checks
 * that the sync tables exist and adds every member that the schema's BG_Account dimension
 * references to that dimension. It then takes the last of those members as the account view and
 * reads the synced account rows that belong to that view. Each row is turned into a member in
 * idsMap through transMember. dealMembers then handles the parent-child order, and the members are
 * saved in one transaction. datasetId is set inside $upgrade before any row is converted, because
 * transMember writes it onto each member.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 科目维度
 */
public class EASAccountUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASAccountUpgrade(param, context);
    }

    protected EASAccountUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    protected @Override String getUpgradeInfo() {
        return "upgrade-account";
    }

    /**
     * Holds the default dataset id. It stays null until $upgrade sets it, so transMember must not
     * run before that assignment.
     */
    private Long datasetId = null;

    protected void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    protected Long getDatasetId() {
        return datasetId;
    }

    @Override
    protected void $upgrade() {
        // 检测设置的表是否存在
        final String[] checkTables = {"T_MBG_BGACCOUNT", "T_MBG_BGACCOUNTVIEW"};
        // When existTables reports a problem with the two sync tables, the upgrade stops here and
        // nothing is queried or saved.
        if (!existTables(getParam(), getResult(), "BG_Account", SysDimensionEnum.Account.getNumber(), getUpgradeInfo(), checkTables)) return;
        // 待同步的科目成员列表
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim accountDim = easSchema.getEASDim("BG_Account");
        // 备用科目视图
        EASMember accountView = null;
        // 科目维度
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        Member rootMember = dimension.getMember(dimension.getNumber());
        // 科目成员
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Account");
        // Every referenced member is added to the dimension, but accountView is overwritten on
        // each pass, so only the last member in list order is used as the view. An empty list
        // leaves accountView null.
        for (EASMember easMember : easMembers) {
            accountDim.members.add(easMember);
            // 选取最后一个视图
            accountView = easMember;
        }
        // No referenced member means there is no view to filter on, so an error is recorded
        // against the account dimension and nothing is converted.
        if (accountView == null) {
            // EAS科目维度没有关联的视图，请检查。
            String msg = ResManager.loadKDString("EAS科目维度没有关联的视图，请检查。", "EASAccountChecker_0", "epm-eb-business", new Object[0]);
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg, null, "BG_Account", dimension.getId(), dimension.getNumber()));
            return;
        }
        // 需要转换的科目成员 key number
        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
        // 高斯科目模板
        String entityNumber = SysDimensionEnum.Account.getMemberTreemodel();
        // 高斯数据集Id
        setDatasetId(getContext().getRunData().getDefaultDataset().getLong("id"));
        // 科目同步表 t_mbg_bgaccount
        String syncAccount = getParam().getSyncTableName("T_MBG_BGACCOUNT");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, flongnumber, fname_l1, fname_l2, fname_l3," +
                " fpolalgorithm, fbgdecreditalgorithm, fisenabled, fdisableddate," +
                "fparentid, fdescription_l1, fdescription_l2, fdescription_l3, fsimplename" +
                " from ", new Object[0])
                .append(syncAccount, new Object[0])
                .append(" where fbgaccountviewid = ?", new Object[]{accountView.memberId});
        // The try-with-resources block closes the DataSet. A null result skips conversion and
        // leaves idsMap empty.
        try (DataSet ds = DB.queryDataSet("queryEASAccount", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    transMember(entityNumber, row, dimension, idsMap);
                }
            }
        }
        // 保存成员 有父子关系，先存储最高级，再存储子级
        dealMembers(accountDim, dimension, idsMap);
        // 更新 fisleaf值
        if (isSuccess()) {
            // The member save and the root-leaf update share one transaction. Any exception marks
            // it for rollback, so neither change is kept, and it is rethrown as a KDBizException
            // that carries only the original message.
            try (TXHandle tx = TX.required()) {
                try {
                    saveMembers(idsMap.values().toArray(new DynamicObject[0]));
                    // 有子级的,更新fisleaf
                    if (!idsMap.isEmpty()) {
                        // Runs only when at least one member was converted. The root member's row
                        // then gets fisleaf 0, so the root now has children. With an empty idsMap
                        // the root is left unchanged.
                        DB.execute(BgBaseConstant.epm, "update t_eb_structofent set fisleaf = 0 where fid = ?", new Object[]{rootMember.getId()});
                    }
                    // 成功，科目成员升级完成。
                    getResult().add(EASUpgradeResult.run(getUpgradeInfo(), ResManager.loadKDString("科目成员升级完成。", "EASAccountUpgrade_3", "epm-eb-business", new Object[0]), null, accountDim.getNumber(), dimension.getId(), dimension.getNumber()));
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        } else {
            // On failure nothing is saved, and only a stats note is added.
            getStats().addInfo("members upgrade exist error.");
        }
    }

    /**
     * 转换 科目成员
     * @param entityNumber 科目高斯模版
     * @param row EAS同步信息
     * @param dimension 科目维度
     * @param idsMap 需要保存的科目成员
     * @return 科目成员
     */
    @Override
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> idsMap) {
        DynamicObject account = super.transMember(entityNumber, row, dimension, idsMap);
        account.set("dataset", getDatasetId());
        // 1 禁用,0启用
        account.set("disable", row.getInteger("fisenabled") == 0? '1' : '0');
        account.set("disabledate", row.getDate("fdisableddate"));
        // 成员类型 50 运营
        account.set("accounttype", "50");
        // 数据源类型,默认录入 0
        account.set("datatype", '0');
        // The EAS algorithm code maps to a direction code: 10 gives '5', 20 gives '6', and any
        // other value, such as 0 or 30, gives the neutral '0'.
        int drcrdirect = row.getInteger("fbgdecreditalgorithm");
        // 多收少支，多支少收: 10 / 20
        if (drcrdirect == 10) {
            account.set("drcrdirect", '5');
        } else if (drcrdirect == 20) {
            account.set("drcrdirect", '6');
        } else {
            // 默认个中性：0
            account.set("drcrdirect", '0');
        }
        return account;
    }
}
