/*
 * Upgrades the Version dimension. It reads the EAS version members linked to the current scheme
 * from the synced T_MBG_BGVERSION table and turns each row into a member object through the base
 * class. The row numbered "Ve" is not converted; its fversionid is instead mapped onto the model's
 * default version member. The context's scheme object and the run data's model cache are the
 * shared state read here. Conversion goes through transMember, dealMembers and saveMembers in that
 * order, and members are saved only when the base reports success.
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
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * EAS版本维度升级
 */
public class EASVersionUpgrade extends AbstractEASUpgrade{

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context){
        return new EASVersionUpgrade(param, context);
    }

    protected EASVersionUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        return "upgrade-version";
    }

    @Override
    protected void $upgrade() {
        String[] checkTables = {"T_MBG_BGVERSION"};
        // Unlike the scheme upgrade, the EAS dimension "BG_Version" and the Version dimension
        // number are passed to the table check.
        if(!existTables(getParam(), getResult(), "BG_Version", SysDimensionEnum.Version.getNumber(),
                getUpgradeInfo(), checkTables)) {
            return;
        }

        IEASSchema easSchema = getContext().getEASSchema();
        EASDim versionDim = easSchema.getEASDim("BG_Version");
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.Version.getNumber());
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Version");
        // The linked members are appended to the scheme's version dimension, so the list is kept
        // on the shared scheme object.
        versionDim.members.addAll(easMembers);
        // An empty member list ends this item with an error result, and nothing is saved or
        // mapped.
        if(versionDim.members.isEmpty()){
            String msg = ResManager.loadKDString("EAS版本维度没有关联的成员，请检查。", "EASVersionChecker_0", "epm-eb-business");
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg));
        }else {

            // A linked map keeps the converted members in query order for the save.
            Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
            String entityNumber = SysDimensionEnum.Version.getMemberTreemodel();
            String syncVersionTable = getParam().getSyncTableName("T_MBG_BGVERSION");

            // The memberId values of the linked members form the IN list for the query.
            List<Object> versionIds = versionDim.members.stream().map(version -> version.memberId).collect(Collectors.toList());
            SqlBuilder sql = new SqlBuilder();
            // Every row gets the constant 1 in the fpolalgorithm column.
            sql.append("select fid, fnumber, fname_l1, fname_l2, fname_l3, fparentid, fdescription_l1, fdescription_l2, fdescription_l3," +
                    " fsimplename, 1 as fpolalgorithm, fversionid from "+syncVersionTable + " where ")
                    .appendIn("fid", versionIds);
            String veId = "";
            try(DataSet ds = DB.queryDataSet("queryEASVer", BgBaseConstant.epm, sql) ){
                if(ds != null) {
                    for (Row row : ds) {
                        String fnumber = row.getString("fnumber");
                        // The "Ve" row is skipped and only its fversionid is kept. If no such row
                        // comes back, veId stays an empty string.
                        if ("Ve".equals(fnumber)) {
                            veId = row.getString("fversionid");
                            continue;
                        }
                        this.transMember(entityNumber, row, dimension, idsMap);
                    }
                }
            }
            // dealMembers runs on every converted member before the success check decides whether
            // anything is saved.
            dealMembers(versionDim, dimension, idsMap);

            // On failure only a stats note is written; no members are saved and no default mapping
            // is added.
            if(this.isSuccess()) {
                saveMembers(idsMap.values().toArray(new DynamicObject[0]));
                addDefaultMap(veId);
                getResult().add(EASUpgradeResult.run(getUpgradeInfo(), ResManager.loadKDString("版本成员升级完成。", "EASVersionUpgrade_0",
                        "epm-eb-business"), null, versionDim.getNumber(), dimension.getId(), dimension.getNumber()));
            }else {
                getStats().addInfo("members upgrade exist error.");
            }
        }
    }

    /**
     * Registers a single mapping for the Version dimension: the EAS "Ve" member, keyed by veId in
     * the id map and by "Ve" in the number map, points to the model member whose number
     * DEFAULT_VERSION_NUMBER_MAP gives for "Ve". A KDBizException is thrown if the model cache has
     * no member with that number.
     */
    private void addDefaultMap(String veId){
        Map<String, NewMember> memberNumMap = new HashMap<>(16);
        Map<String, NewMember> memberIdMap = new HashMap<>(16);
        // 缺省必须映射
        IModelCacheHelper modelCache = getContext().getRunData().getModelCache();
        String number = EasUpgradeConstants.DEFAULT_VERSION_NUMBER_MAP.get("Ve");
        Member member = modelCache.getMember(SysDimensionEnum.Version.getNumber(), number);
        if(null == member){
            throw new KDBizException(number + " is not exist");
        }
        NewMember newMember = new NewMember(member.getId(), member.getNumber(), member.getName(), veId, "Ve");
        memberIdMap.put(veId, newMember);
        memberNumMap.put("Ve", newMember);
        getContext().getRunData().addMemberMapping(SysDimensionEnum.Version.getNumber(), memberIdMap, memberNumMap);
    }


    @Override
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension,
                                        @NotNull Map<String, DynamicObject> idsMap) {
        // Each converted version gets the SKIP aggregation sign on top of what the base conversion
        // sets.
        DynamicObject version = super.transMember(entityNumber, row, dimension, idsMap);
        version.set("aggoprt", AggOprtEnum.SKIP.getSign());
        return version;
    }

    @Override
    protected String getDefaultIdField() {
        // Reports fversionid to the base class as the id column name for version rows.
        return "fversionid";
    }

    @Override
    protected boolean hasParent() {
        return false;
    }
}
