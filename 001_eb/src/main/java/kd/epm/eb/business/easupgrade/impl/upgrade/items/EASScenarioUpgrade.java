/*
 * Migrates members of the EAS scenario dimension into the data type dimension. $upgrade checks the
 * scenario table, collects the members linked to the EAS scenario dimension, and reads their rows
 * from the sync table, leaving out two numbers. Each row is converted through transMember, which
 * here forces the skip aggregation. dealMembers then processes the collected records. Only when
 * isSuccess holds are they saved and the default scenario mappings registered in run data;
 * otherwise just a stats note is left.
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
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 升级项目：情景（数据类型）成员数据。
 *
 */
public class EASScenarioUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASScenarioUpgrade(param, context);
    }

    protected EASScenarioUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        return "upgrade-scenario";
    }

    @Override
    protected boolean hasParent() {
        return false; // 没有上级
    }

    @Override
    protected void $upgrade() {
        String[] checkTables = new String[]{
                "T_MBG_BGSCENARIO"};
        // Here the check names BG_Scenario and the data type dimension, tying a missing-table
        // result to that pair.
        if (!existTables(getParam(), getResult(), "BG_Scenario", SysDimensionEnum.DataType.getNumber(),
                getUpgradeInfo(), checkTables)) {
            return;
        }
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim scenarioDim = easSchema.getEASDim("BG_Scenario");
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.DataType.getNumber());
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Scenario");
        // Appends to the members list of the schema's EAS dimension object, so dealMembers later
        // sees these members on scenarioDim.
        scenarioDim.members.addAll(easMembers);
        // With no linked members, the step ends with an error result and saves nothing.
        if (scenarioDim.members.isEmpty()) {
            String msg = ResManager.loadKDString("EAS情景维度没有关联的成员，请检查。", "EASScenarioChecker_0", "epm-eb-business");
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg, null, "BG_Scenario", dimension.getId(), SysDimensionEnum.DataType.getNumber()));
            return;
        }
        // step3. 同步维度成员
        // 同步EAS维度关联的成员数据。
        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
        String entityNumber = SysDimensionEnum.DataType.getMemberTreemodel();
        String syncScenarioTable = getParam().getSyncTableName("T_MBG_BGSCENARIO");
        // The member ids of the linked EAS scenarios form the IN list that filters the sync table.
        List<Object> scenarioIds = scenarioDim.members.stream().map(scen -> scen.memberId).collect(Collectors.toList());
        SqlBuilder sql = new SqlBuilder();
        // "1 as fpolalgorithm" puts the constant 1 in that column for every row.
        sql.append("select fid, fnumber, fname_l1, fname_l2, fname_l3, fparentid, fdescription_l1, fdescription_l2, fdescription_l3," +
                " fsimplename, 1 as fpolalgorithm, ftype, fscenarioid from " + syncScenarioTable + " where ");
        // Rows numbered BgData or ActData are never converted into new members.
        sql.appendIn("fid", scenarioIds).append(" and fnumber not in ('BgData','ActData')");

        // The DataSet is closed by try-with-resources; a null result converts nothing and leaves
        // idsMap empty.
        try (DataSet ds = DB.queryDataSet("queryEASScen", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    transMember(entityNumber, row, dimension, idsMap);
                }
            }
        }

        // step4. 保存同步数据
        dealMembers(scenarioDim, dimension, idsMap);

        // 保存情景数据
        if (isSuccess()) {
            // Reached only when isSuccess is true. The members are saved before addDefaultMap
            // runs, so a missing default member is detected after this save.
            saveMembers(idsMap.values().toArray(new DynamicObject[0]));
            // 添加情景默认值和mapping
            addDefaultMap();
            getResult().add(EASUpgradeResult.run(getUpgradeInfo(),
                    ResManager.loadKDString("情景（数据类型）成员升级完成。", "EASScenarioUpgrade_0", "epm-eb-business"),
                    null, scenarioDim.getNumber(), dimension.getId(), dimension.getNumber()));
        } else {
            getStats().addInfo("members upgrade exist error.");
        }
    }

    /**
     * 添加默认情景和mapping
     */
    private void addDefaultMap() {
        // For each old id to EB number entry in DEFAULT_SCENARIO_ID_EBNUMBER_MAP, finds the
        // existing EB member. It registers that member under the old id and under the old number
        // taken from DEFAULT_SCENARIO_ID_NUMBER_MAP, then adds the mappings for the data type
        // dimension to run data.
        Map<String, NewMember> memberNumMap = getMemberNumMap();
        Map<String, NewMember> memberIdMap = getMemberIdMap();
        IModelCacheHelper modelCache = getContext().getRunData().getModelCache();
        for (Map.Entry<String, String> entry : EasUpgradeConstants.DEFAULT_SCENARIO_ID_EBNUMBER_MAP.entrySet()) {
            Member member = modelCache.getMember(EasUpgradeConstants.DIMNUMBERMAP.get("BG_Scenario").getNumber(),
                    entry.getValue());
            if(member == null){
                // A default member missing from the model cache aborts the step with
                // KDBizException.
                throw new KDBizException(entry.getValue() + "is not exist");
            }
            String oldNumber = EasUpgradeConstants.DEFAULT_SCENARIO_ID_NUMBER_MAP.get(entry.getKey());
            NewMember newMember = new NewMember(member.getId(), member.getNumber(), member.getName(), entry.getKey(), oldNumber);
            memberIdMap.put(entry.getKey(), newMember);
            memberNumMap.put(oldNumber, newMember);
        }
        getContext().getRunData().addMemberMapping(SysDimensionEnum.DataType.getNumber(), getMemberIdMap(), getMemberNumMap());
    }

    /**
     * 对应易平台：情景维度，情景属性页面:聚合操作为跳过
     *
     * @see Member 聚合操作。
     */
    @Override
    protected DynamicObject transMember(@NotNull String entityNumber,
                                        @NotNull Row row,
                                        @NotNull Dimension dimension,
                                        @NotNull Map<String, DynamicObject> idsMap) {
        // The base conversion builds the record; only aggoprt is overwritten, with the SKIP sign.
        DynamicObject scenario = super.transMember(entityNumber, row, dimension, idsMap);
        scenario.set("aggoprt", AggOprtEnum.SKIP.getSign());
        return scenario;
    }

    @Override
    protected String getDefaultIdField() {
        // fscenarioid is one of the columns selected in $upgrade's query, so every converted row
        // carries it.
        return "fscenarioid";
    }
}
