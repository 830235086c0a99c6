/*
 * Moves EAS budget organisation units into the model's Entity dimension. $upgrade checks both
 * synced tables and picks one edit view from the BG_Organization references. It then loads that
 * view's non-virtual units and translates each through transMember. transMember also records, in
 * run data, which org unit id belongs to each budget unit id. buildNewMember later reads that
 * record, so the mapping uses the org unit id whenever one exists. Saving the members and clearing
 * the root's leaf flag share one transaction.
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
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EASEntityUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASEntityUpgrade(param, context);
    }

    protected EASEntityUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        return "upgrade-entity";
    }

    @Override
    protected void $upgrade() {
        String[] checkTables = {"T_MBG_BGORGUNIT", "T_MBG_BGORGVIEW"};
        if (!existTables(getParam(), getResult(), "BG_Organization", SysDimensionEnum.Entity.getNumber(), getUpgradeInfo(),
                checkTables)) {
            return;
        }
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim orgDim = easSchema.getEASDim("BG_Organization");
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
        // The root is the member whose number equals the dimension number. Its id is the one whose
        // fisleaf flag is cleared after import.
        Member rootMember = dimension.getMember(dimension.getNumber());

        EASMember editView = null;
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Organization", 2);
        // Every reference is kept on orgDim, but only a type-2 reference can become the edit view.
        // When several have type 2, the last one wins.
        for (EASMember easMember : easMembers) {
            orgDim.members.add(easMember);
            if (2 == easMember.type) {
                editView = easMember;
            }
        }
        // When no reference has type 2, the first reference is used as the view.
        if (editView == null && !easMembers.isEmpty()) {
            editView = easMembers.get(0);
        }
        // This is reached only when getDimRefMember returned no references at all.
        if (editView == null) {
            String msg = ResManager.loadKDString("EAS组织维度没有关联的编制视图，请检查。", "EASEntityChecker_0",
                    "epm-eb-business");
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg));
            return;
        }

        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
        String entityNumber = SysDimensionEnum.Entity.getMemberTreemodel();

        String orgTable = getParam().getSyncTableName("T_MBG_BGORGUNIT");
        SqlBuilder sql = new SqlBuilder();
        // The filter keeps only units of the chosen view with fisvirtual 0, so virtual units are
        // never imported.
        sql.append("select fid, fnumber, flongnumber, fpolalgorithm, fname_l1, fname_l2, fname_l3, fisousealup, fparentid, " +
                "fdescription_l1, fdescription_l2, fdescription_l3, fsimplename, forgunitid from ")
                .append(orgTable).append(" where fviewid = ?", editView.memberId)
                .append(" and fisvirtual = 0");
        try (DataSet ds = DB.queryDataSet("queryEASOrg", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    transMember(entityNumber, row, dimension, idsMap);
                }
            }
        }

        dealMembers(orgDim, dimension, idsMap);

        if (isSuccess()) {
            // Saving and the root update run in one required transaction. Any failure marks it for
            // rollback and is rethrown as a KDBizException carrying only the original message.
            try (TXHandle tx = TX.required()) {
                try {
                    saveMembers(idsMap.values().toArray(new DynamicObject[0]));
                    // The imported units sit under the root, so the root stops being a leaf. An
                    // empty import leaves the flag untouched.
                    if (!idsMap.isEmpty()) {
                        DB.execute(BgBaseConstant.epm, "update t_eb_structofent set fisleaf = 0 where fid = ?", new Object[]{rootMember.getId()});
                    }
                    getResult().add(EASUpgradeResult.run(getUpgradeInfo(),
                            ResManager.loadKDString("组织成员升级完成。", "EASEntityUpgrade_0",
                                    "epm-eb-business"), null,
                            orgDim.getNumber(), dimension.getId(), dimension.getNumber()));
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        } else {
            getStats().addInfo("members upgrade exist error.");
        }
    }

    @Override
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> idsMap) {
        DynamicObject orgUnit = super.transMember(entityNumber, row, dimension, idsMap);
        // An fisousealup value of 1 marks the member disabled ('1'); any other value leaves it
        // enabled.
        orgUnit.set("disable", row.getInteger("fisousealup") == 1 ? '1' : '0');
        // Every imported unit takes the run's default currency, whatever the source row holds.
        orgUnit.set("currency", getContext().getRunData().getDefaultCurrency());

        orgUnit.set("mergernode", '0');
        orgUnit.set("isinnerorg", '0');
        orgUnit.set("isouterorg", '0');
        orgUnit.set("isexchangerate", '0');
        orgUnit.set("executor", 0L);
        orgUnit.set("owner", 0L);
        //成员id，成本中心id
        IRunData runData = getContext().getRunData();
        // Both directions are recorded: budget unit id to org unit id, and the reverse. If two
        // units share one forgunitid, the reverse map keeps the last one read.
        runData.getBgOrgUnits().put(row.getString("fid"), row.getString("forgunitid"));
        runData.getBaseOrgUnits().put(row.getString("forgunitid"), row.getString("fid"));

        return orgUnit;
    }

    /**
     * Swaps the EAS id stored in the mapping for the unit's org unit id when one was recorded. For
     * example, a unit with fid A and forgunitid B is mapped under old id B; without a recorded
     * forgunitid it stays under A. This depends on transMember having filled getBgOrgUnits before
     * the members are built.
     */
    @Override
    protected NewMember buildNewMember(Long newId, String newNumber, String newName, String oldId, String oldNumber) {
        String costCenterId = getContext().getRunData().getBgOrgUnits().get(oldId);
        NewMember member;
        if (StringUtils.isNotEmpty(costCenterId)) {
            member = super.buildNewMember(newId, newNumber, newName, costCenterId, oldNumber);
        } else {
            member = super.buildNewMember(newId, newNumber, newName, oldId, oldNumber);
        }
        return member;
    }

}
