/*
 * Moves EAS budget element members into the model's Metric dimension. $upgrade first checks that
 * the synced element table exists and collects the members referenced by the BG_Element dimension.
 * It then reads those rows from the synced table and turns each row except number "01" into a
 * Metric member through transMember. transMember sets aggregation and data type from fdatatype.
 * After dealMembers, and only when isSuccess is true, the members are saved and the EAS "01"
 * element is mapped onto an existing default Metric member instead of being created.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Maps;

import java.util.HashMap;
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
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

public class EASElementUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASElementUpgrade(param, context);
    }

    protected EASElementUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        return "upgrade-element";
    }

    @Override
    protected void $upgrade() {
        // Without the synced element table there is nothing to read, so the element upgrade stops
        // here.
        String[] checkTables = {"T_MBG_BGELEMENT"};
        if (!existTables(getParam(), getResult(), "BG_Element",
                SysDimensionEnum.Metric.getNumber(), getUpgradeInfo(), checkTables)) {
            return;
        }
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim elementDim = easSchema.getEASDim("BG_Element");
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.Metric.getNumber());

        // These references go into elementDim.members, which supplies the ids for the query below
        // and is later handed to dealMembers.
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Element");
        elementDim.members.addAll(easMembers);
        // An empty reference list is recorded as an error result, and nothing is queried or saved.
        if (elementDim.members.isEmpty()) {
            String msg = ResManager.loadKDString("EAS要素维度没有关联的成员，请检查。", "EASElementChecker_0",
                    "epm-eb-business");
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg));
            return;
        }
        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
        String entityNumber = SysDimensionEnum.Metric.getMemberTreemodel();

        String syncElementTable = getParam().getSyncTableName("T_MBG_BGELEMENT");
        List<Object> elementIds = elementDim.members.stream().map(version -> version.memberId).collect(Collectors.toList());
        SqlBuilder sql = new SqlBuilder();
        // fpolalgorithm is a constant 1 in the select, so every element row passes the same value
        // to transMember.
        sql.append("select fid, fnumber, fname_l1, fname_l2, fname_l3, fparentid, fdescription_l1, fdescription_l2, fdescription_l3, fsimplename, 1 as fpolalgorithm, fdatatype from " +
                        syncElementTable + " where ")
                .appendIn("fid", elementIds);
        // This stays empty when no queried row has number 01. It is still passed to
        // addDefaultMap01.
        String element01Id = "";
        try (DataSet ds = DB.queryDataSet("queryEASVer", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    String fnumber = row.getString("fnumber");
                    // Element 01 never becomes a new member; only its EAS id is kept for the
                    // default mapping. If several rows carry number 01, the last one read wins.
                    if ("01".equals(fnumber)) {
                        element01Id = row.getString("fid");
                    } else {
                        transMember(entityNumber, row, dimension, idsMap);
                    }
                }
            }
        }

        // Runs only after every row has been translated, so idsMap (a linked map, keeping query
        // order) holds the full set of new members.
        dealMembers(elementDim, dimension, idsMap);

        if (isSuccess()) {
            saveMembers(idsMap.values().toArray(new DynamicObject[0]));
            // The default mapping is added only after the translated members have been saved
            // successfully.
            this.addDefaultMap01(element01Id);
            getResult().add(EASUpgradeResult.run(getUpgradeInfo(),
                    ResManager.loadKDString("度量（要素）成员升级完成。", "EASElementUpgrade_0",
                            "epm-eb-business"), null,
                    elementDim.getNumber(), dimension.getId(), dimension.getNumber()));
        } else {
            getStats().addInfo("members upgrade exist error.");
        }
    }

    /**
     * Maps the EAS element "01" to an existing Metric member, which is found by the number that
     * DEFAULT_ELEMENT_NUMBER_MAP gives for "01". One NewMember is registered in run data under
     * both the EAS id (element01Id) and the EAS number "01", so later lookups by either key
     * resolve to that member. A missing target member aborts with KDBizException.
     */
    private void addDefaultMap01(String element01Id) {
        Map<String, NewMember> memberNumMap = new HashMap<>(16);
        Map<String, NewMember> memberIdMap = new HashMap<>(16);
        IModelCacheHelper modelCache = getContext().getRunData().getModelCache();
        String number = EasUpgradeConstants.DEFAULT_ELEMENT_NUMBER_MAP.get("01");
        Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), number);
        if (member == null) {
            throw new KDBizException(number + " is not exist");
        }
        NewMember newMember = new NewMember(member.getId(), member.getNumber(),
                member.getName(), element01Id, "01");
        memberIdMap.put(element01Id, newMember);
        memberNumMap.put("01", newMember);

        getContext().getRunData().addMemberMapping(SysDimensionEnum.Metric.getNumber(), memberIdMap, memberNumMap);
    }

    /**
     * The base translation is extended for metrics: each one gets SKIP aggregation and use "1",
     * and fdatatype chooses the data type and the isagg flag. For example, fdatatype 3 gives
     * PROPORTION with isagg '0'. Codes 0 and 1 both give CURRENCY, differing only in isagg ('1'
     * and '0'). Code 2, or any unlisted code, falls to the default UNCURRENCY with isagg '1'.
     */
    @Override
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> idsMap) {
        DynamicObject metric = super.transMember(entityNumber, row, dimension, idsMap);
        metric.set("aggoprt", AggOprtEnum.SKIP.getSign());
        metric.set("use", "1");

        switch (row.getInteger("fdatatype")) {
            case 0:
                metric.set("datatype", DataTypeEnum.CURRENCY.getOIndex());
                metric.set("isagg", '1');
                break;
            case 1:
                metric.set("datatype", DataTypeEnum.CURRENCY.getOIndex());
                metric.set("isagg", '0');
                break;
            case 3:
                metric.set("datatype", DataTypeEnum.PROPORTION.getOIndex());
                metric.set("isagg", '0');
                break;
            case 4:
                metric.set("datatype", DataTypeEnum.DATETP.getOIndex());
                metric.set("isagg", '0');
                break;
            case 5:
                metric.set("datatype", DataTypeEnum.TXT.getOIndex());
                metric.set("isagg", '0');
                break;
            // Every code not listed above, including 2, lands here.
            default:
                metric.set("datatype", DataTypeEnum.UNCURRENCY.getOIndex());
                metric.set("isagg", '1');
        }
        return metric;
    }

    @Override
    protected boolean hasParent() {
        return false;
    }
}
