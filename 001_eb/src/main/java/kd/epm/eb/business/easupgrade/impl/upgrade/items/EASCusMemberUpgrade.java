/*
 * Migrates the members of each EAS custom dimension view into the matching dimension of the new
 * model, then records how EAS ids and numbers map to the new members. $upgrade checks that the
 * source tables exist and runs dealCustomDimension once for each view. dealCustomDimension reads
 * the view's rows from the synced member table and converts every ordinary row through
 * transMember. It then resolves parents with dealMembers and, only if the run has no errors, saves
 * the members. The system-default root and none rows are not converted; instead they are mapped to
 * the members the new dimension already has.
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

import org.jetbrains.annotations.NotNull;

/**
 * 迁移自定义维度成员
 **/
public class EASCusMemberUpgrade extends AbstractEASUpgrade {

    /**
     * Factory that returns a new instance bound to the given upgrade parameters and shared
     * context.
     */
    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASCusMemberUpgrade(param, context);
    }

    protected EASCusMemberUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        // Tag used as the source of every result entry this step adds, and passed to the
        // table-existence check.
        return "upgrade-cus";
    }

    @Override
    protected void $upgrade() {
        // Both tables must be present; the first one is also the base name of the synced table
        // that member rows are read from.
        String[] checkTables = {"T_MBG_MBGMEMBER", "T_MBG_MBGVIEW"};

        // If either table is missing, the whole step stops here and no view is processed.
        if (!existTables(getParam(), getResult(), null, null, getUpgradeInfo(), checkTables)) {
            return;
        }

        IEASSchema easSchema = getContext().getEASSchema();
        IModelCacheHelper modelCacheHelper = getContext().getRunData().getModelCache();
        String syncCusTable = getParam().getSyncTableName(checkTables[0]);
        // Returns one entry per custom dimension view; each view's member id later filters the
        // member rows by fviewid.
        List<EASMember> cusViews = EASDimUpgradeUtils.getCusDimRefMember(getParam(), easSchema.getSchemaId());
        for (EASMember cusView : cusViews) {
            // Each view is handled on its own, so an exception in one view is logged and added as
            // an error result while the loop goes on to the next view.
            try {
                dealCustomDimension(syncCusTable, cusView, modelCacheHelper);
            } catch (Exception ex) {
                log.error("upgrade-custom-dim-error:", ex);
                getResult().add(EASUpgradeResult.error(getUpgradeInfo(), ex));
            }
        }
    }

    protected void dealCustomDimension(String syncCusTable, EASMember cusView, IModelCacheHelper modelCacheHelper) {

        // Keyed map shared with transMember and dealMembers; the linked order keeps members in
        // query order when they are saved.
        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();

        // The EAS view number is first translated to the new dimension number from run data, and
        // only then looked up in the model cache.
        Dimension dimension = modelCacheHelper.getDimension(getContext().getRunData().getNewDimNumber(cusView.number));

        // Without a target dimension this view is reported as an error and nothing of it is read
        // or saved.
        if (dimension == null) {
            String msg = ResManager.loadResFormat("没有找到自定义维度升级后的对应维度数据，请检查。",
                    "EASCusMemberUpgrade_0", "epm-eb-business", cusView.number);
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg));
            return;
        }

        SqlBuilder sql = new SqlBuilder();
        // faggregation is aliased, so the row exposes it under the name fpolalgorithm.
        sql.append("select fissystemdefault,fisleaf, fid, fnumber, fparentid, fname_l1, fname_l2, fname_l3, fsimplename, fdescription_l1, fdescription_l2, fdescription_l3, faggregation as fpolalgorithm, fisenabled, fdisableddate from ");
        sql.append(syncCusTable).append(" where fviewid = ?", cusView.getMemberId());

        // These are set only by system-default rows; if several such rows share a kind, the last
        // one read wins.
        String noneMemberId = "";
        String rootMemberId = "";
        String noneMemberNumber = "";
        String rootMemberNumber = "";
        try (DataSet ds = DB.queryDataSet("queryEASCus", BgBaseConstant.epm, sql);) {
            if (ds != null) {
                for (Row row : ds) {

                    String fissystemdefault = row.getString("fissystemdefault");
                    // System-default rows are not converted: the leaf one stands for the none
                    // member and the non-leaf one for the root, and both are mapped to existing
                    // members after saving.
                    if ("1".equals(fissystemdefault)) {
                        String fisleaf = row.getString("fisleaf");
                        if ("1".equals(fisleaf)) {
                            noneMemberId = row.getString("fid");
                            noneMemberNumber = row.getString("fnumber");
                            continue;
                        } else {
                            rootMemberId = row.getString("fid");
                            rootMemberNumber = row.getString("fnumber");
                            continue;
                        }
                    }

                    // Ordinary rows become new member objects that are collected into idsMap.
                    transMember("epm_userdefinedmembertree", row, dimension, idsMap);
                }
            }
        }

        // 处理目标端的父数据
        EASDim cusEasDim = new EASDim();
        // The view's id and number stand in for the parent dimension so that dealMembers can
        // resolve parent links for the collected members.
        cusEasDim.setId(cusView.getMemberId());
        cusEasDim.setNumber(cusView.getNumber());
        dealMembers(cusEasDim, dimension, idsMap);

        // 保存
        if (isSuccess()) {
            // Runs only when no error has been recorded; it saves the members first and then adds
            // the root and none mappings.
            saveMembers(idsMap.values().toArray(new DynamicObject[0]));
            // 补充默认的根成员、最底层成员与原EAS自定义维度的对应关系
            addDefaultRootMap(dimension, rootMemberId, rootMemberNumber);
            addDefaultMap(dimension, noneMemberId, noneMemberNumber);
            getResult().add(EASUpgradeResult.run(getUpgradeInfo(), ResManager.loadResFormat("%1维度成员升级完成。", "EASCusMemberUpgrade_0", "epm-eb-business", dimension.getName()), null,
                    cusView.getNumber(), dimension.getId(), dimension.getNumber()));
        } else {
            // When errors exist, nothing is saved for this dimension and no mapping is added; only
            // a stats note is recorded.
            getStats().addInfo(dimension.getNumber() + " members upgrade exist error.");
        }
    }

    /**
     * Links the EAS none member to the target dimension's none member in the shared id and number
     * maps, then registers those whole maps for this dimension.
     */
    private void addDefaultMap(Dimension dimension, String noneMemberId, String noneMemberNumber) {
        Map<String, NewMember> memberNumMap = getMemberNumMap();
        Map<String, NewMember> memberIdMap = getMemberIdMap();
        // The target member is looked up by the dimension's none-member number.
        Member member = dimension.getMember(dimension.getNoneNumber());
        NewMember newMember = new NewMember(member.getId(), member.getNumber(), member.getName(), noneMemberId, noneMemberNumber);
        memberIdMap.put(noneMemberId, newMember);
        memberNumMap.put(noneMemberNumber, newMember);
        getContext().getRunData().addMemberMapping(dimension.getNumber(), getMemberIdMap(), getMemberNumMap());
    }

    private void addDefaultRootMap(Dimension dimension, String rootMemberId, String rootMemberNumber) {
        Map<String, NewMember> memberNumMap = getMemberNumMap();
        Map<String, NewMember> memberIdMap = getMemberIdMap();
        // The root member of the new dimension is the one whose number equals the dimension's own
        // number.
        Member member = dimension.getMember(dimension.getNumber());
        NewMember newMember = new NewMember(member.getId(), member.getNumber(), member.getName(), rootMemberId, rootMemberNumber);
        memberIdMap.put(rootMemberId, newMember);
        memberNumMap.put(rootMemberNumber, newMember);
        getContext().getRunData().addMemberMapping(dimension.getNumber(), getMemberIdMap(), getMemberNumMap());
    }

    @Override
    protected DynamicObject transMember(@NotNull String entityNumber
            , @NotNull Row row
            , @NotNull Dimension dimension
            , @NotNull Map<String, DynamicObject> idsMap) {

        DynamicObject cusMember = super.transMember(entityNumber, row, dimension, idsMap);

        // Every custom member gets data type '0'; the enabled flag is inverted, so fisenabled 0
        // gives disable '1' and fisenabled 1 gives disable '0'.
        cusMember.set("datatype", '0');
        cusMember.set("disable", row.getInteger("fisenabled") == 0 ? '1' : '0');
        cusMember.set("disabledate", row.getDate("fdisableddate"));

        return cusMember;
    }
}
