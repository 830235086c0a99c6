/*
 * Upgrades EAS budget periods into the model in two passes: standard year and period members under
 * the BudgetPeriod root, then one member tree per EAS period type in the "EasPeriod" dimension.
 * $upgrade checks that the sync tables exist and that the EAS period dimension has referenced
 * members, and only then runs both passes in order. The standard pass builds a year tree over the
 * schema's date range, drops years the model already has, and saves the rest. The custom pass
 * reads period types and their periods from the sync tables and prefixes period numbers that lack
 * the type's number. It records each prefixed number against its original in a map that
 * getOldNumber reads back.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.EASPeriod;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EASPeriodUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASPeriodUpgrade(param, context);
    }

    protected EASPeriodUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        // Tag passed as the item name to every result and warning this class adds.
        return "upgrade-period";
    }

    /**
     * Sync tables that existTables must find before any period data is read.
     */
    private static final String[] checkTables = new String[]{"T_MBG_BgPeriod", "T_MBG_BgPeriodType", "T_MBG_BgPeriodDisp"};

    @Override
    protected void $upgrade() {
        // When existTables reports the tables unusable, the upgrade stops here with nothing saved.
        if (!existTables(getParam(), getResult(), "BG_Period",
                SysDimensionEnum.BudgetPeriod.getNumber(), this.getUpgradeInfo(), checkTables)) {
            return;
        }
        Dimension dimension = getContext().getRunData().getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        // 标准期间
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim periodDim = easSchema.getEASDim("BG_Period");
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(), "BG_Period");
        // The referenced members are appended to the schema's own BG_Period dimension object, so
        // later readers of easSchema see them too.
        periodDim.members.addAll(easMembers);

        // An empty member list means no view uses the EAS period dimension; the error is recorded
        // and neither pass runs.
        if (periodDim.members.isEmpty()) {
            String msg = ResManager.loadKDString("EAS期间维度没有关联的视图，请检查。",
                    "EASPeriodChecker_0",
                    "epm-eb-business");
            getResult().add(EASUpgradeResult.error(this.getUpgradeInfo(), msg));
            return;
        }
        dealStandardPeriod(dimension);
        dealCustomPeriod();
    }

    /**
     * Builds years from the schema's first to last year, removes those whose number already exists
     * among the dimension's getAllMembers(2) members, then generates periods only under the
     * remaining years and saves them in one batch.
     */
    private void dealStandardPeriod(Dimension dimension) {
        CalendarHelper calendarHelper = new CalendarHelper();
        int beginYear = calendarHelper.getCurrentlyYear(getContext().getEASSchema().getDateFrom());
        int endYear = calendarHelper.getCurrentlyYear(getContext().getEASSchema().getDateTo());

        DynamicObject modelObj = getContext().getRunData().getModel();
        DynamicObject dimObj = getContext().getRunData().getDimension(dimension.getId());

        // The generated years hang under the member whose number equals the BudgetPeriod dimension
        // number, so that member must exist in the cache.
        Member root = dimension.getMember(SysDimensionEnum.BudgetPeriod.getNumber());

        // 已存在的年份成员不再生成
        BudgetPeriodMemTree budgetPeriodMemTree = new BudgetPeriodMemTree(modelObj, dimObj);
        budgetPeriodMemTree.setNumber(root.getNumber());
        budgetPeriodMemTree.setLongnumber(root.getLongNumber());
        // initYearTree's end year is exclusive: the scheme's last year (the model's preset years count it) is included
        budgetPeriodMemTree.initYearTree(beginYear, endYear + 1, 1);
        List<Member> allPeriods = dimension.getAllMembers(2);
        Set<String> allPeriodNumbers = allPeriods.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        List<AbstractDimensionMemTree> yearTree = budgetPeriodMemTree.getChildren();
        // Years are removed before initPeriodTree runs, so no period members are generated for a
        // year the model already holds.
        yearTree.removeIf(year -> allPeriodNumbers.contains(year.getNumber()));
        budgetPeriodMemTree.initPeriodTree(1, true, true, true);
        List<DynamicObject> members = Lists.newLinkedList();
        // After the filter, getChildren holds only new years; each is attached to the root and
        // flattened with all its descendants.
        for (AbstractDimensionMemTree treeNode : budgetPeriodMemTree.getChildren()) {
            // 挂在期间根成员下面
            treeNode.setParent(root.getId());
            init(treeNode, members);
        }

        this.saveMembers(members.toArray(new DynamicObject[0]));
        getResult().add(EASUpgradeResult.run(this.getUpgradeInfo(),
                ResManager.loadKDString("期间成员升级完成。", "EASPeriodUpgrade_0",
                        "epm-eb-business"), null, "BG_Period",
                dimension.getId(), dimension.getNumber()));
    }

    /**
     * Appends the node, then its children recursively (pre-order), so every parent precedes its
     * descendants in the list.
     */
    private void init(AbstractDimensionMemTree treeNode, List<DynamicObject> members) {
        members.add(treeNode.initToDyna());
        for (AbstractDimensionMemTree child : treeNode.getChildren()) {
            init(child, members);
        }
    }


    /**
     * Runs only when the run data has a custom period dimension; it collects the members of all
     * period types in insertion order, passes them through dealMembers and saves them only if no
     * error has been recorded.
     */
    private void dealCustomPeriod() {
        IRunData runData = getContext().getRunData();
        if (!runData.hasCustomPeriodDim()) {
            return;
        }
        IEASSchema easSchema = getContext().getEASSchema();
        EASDim periodDim = easSchema.getEASDim("BG_Period");
        EASPeriod easPeriod = runData.getEASPeriod();
        Dimension dimension = runData.getModelCache().getDimension("EasPeriod");

        // eas期间分类ID 和 编码 映射
        Map<String, String> periodTypeNumMap = Maps.newHashMapWithExpectedSize(easPeriod.getPeriodTypes().size());
        Set<String> periodTypeIds = easPeriod.getPeriodTypes().keySet();
        // The IN query is built only when there are type ids, so an empty IN list is never sent.
        if (!periodTypeIds.isEmpty()) {
            final String syncPeriodType = this.getParam().getSyncTableName("T_MBG_BgPeriodType");
            final SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, fnumber from " + syncPeriodType + " where ");
            sql.appendIn("fid", periodTypeIds.toArray());
            try (DataSet ds = DB.queryDataSet("queryEASPeriod", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        periodTypeNumMap.put(row.getString("fid"), row.getString("fnumber"));
                    }
                }
            }
        }
        Map<String, DynamicObject> membersMap = Maps.newLinkedHashMap();
        for (EASPeriod.EASPeriodType periodType : easPeriod.getPeriodTypes().values()) {
            // The number comes from the sync table; a type id the query did not return leaves the
            // number null.
            periodType.number = periodTypeNumMap.get(periodType.id);
            // Maps are keyed by member id, so a later period type overwrites an entry with the
            // same id.
            membersMap.putAll(dealCustomPeriod(dimension, periodType));
        }
        this.dealMembers(periodDim, dimension, membersMap);

        // isSuccess reflects errors recorded so far, including any from dealMembers; on failure
        // nothing from this pass is saved.
        if (isSuccess()) {
            this.saveMembers(membersMap.values().toArray(new DynamicObject[0]));
            getResult().add(EASUpgradeResult.run(this.getUpgradeInfo(),
                    ResManager.loadKDString("期间分类成员升级完成。", "EASPeriodUpgrade_2",
                            "epm-eb-business"), null, "EasPeriod",
                    dimension.getId(), dimension.getNumber()));
        } else {
            getStats().addInfo("members upgrade exist error.");
        }
    }

    /**
     * 期间分类树的成员
     */
    private Map<String, DynamicObject> dealCustomPeriod(Dimension dimension, EASPeriod.EASPeriodType periodType) {
        // Returns a map whose first entry is a new member for the period type, followed by the
        // converted periods of that type in query order.
        if (dimension == null || periodType == null) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();

        final SqlBuilder sql = new SqlBuilder();
        String syncPeriodDisp = this.getParam().getSyncTableName("T_MBG_BgPeriodDisp");
        sql.append("select fid, fnumber, fparentid, fname_l1, fname_l2, fname_l3, fsimplename, fdescription_l1, fdescription_l2, fdescription_l3, " +
                "1 as fpolalgorithm from " + syncPeriodDisp + " where ftypeid = ?", periodType.id);
        // Fiscal-year types are limited by date: a period is kept only if it starts on or after
        // dateFrom and ends on or before dateTo.
        if (periodType.fiscalYear) {
            sql.append(" and fbegindate >= ? and fenddate <= ?",
                    getContext().getEASSchema().getDateFrom(), getContext().getEASSchema().getDateTo());
        } else {
            // 非会计期间分类需要先获取年成员
            CalendarHelper calendarHelper = new CalendarHelper();
            int beginYear = calendarHelper.getCurrentlyYear(getContext().getEASSchema().getDateFrom());
            int endYear = calendarHelper.getCurrentlyYear(getContext().getEASSchema().getDateTo());

            final SqlBuilder year = new SqlBuilder();
            year.append("select fnumber, flongnumber from " + syncPeriodDisp + " where ftypeid = ? and fperiodtype = 1"
                    , periodType.id);
            List<String> years = new LinkedList<>();
            try (DataSet ds = DB.queryDataSet("queryYear", BgBaseConstant.epm, year)) {
                if (ds != null) {
                    for (Row row : ds) {
                        // Year rows are matched by the second dot-separated part of fnumber with
                        // every "Y" removed, e.g. "T1.Y2021" gives 2021, kept when within
                        // beginYear..endYear inclusive.
                        String[] numbers = row.getString("fnumber").split("\\.");
                        if (numbers.length > 1) {
                            String number = numbers[1];
                            try {
                                int currYear = Integer.parseInt(number.replaceAll("Y", ""));
                                if (currYear >= beginYear && currYear <= endYear) {
                                    years.add(row.getString("flongnumber"));
                                }
                            } catch (Exception ex) {
                                // A year number that does not parse is logged and skipped; a
                                // number without a dot is skipped silently.
                                log.error("eas-period-trans-error:"+ row.getString("fnumber"));
                            }
                        }
                    }
                }
            }
            // Without any matching year no filter is added, so every period of the type is
            // selected.
            if (!years.isEmpty()) {
                sql.append(" and (");
                boolean isFirst = true;
                for (String _year : years) {
                    if (isFirst) {
                        // Matches the year itself or any long number below it, e.g. year "A!2021"
                        // matches "A!2021" and "A!2021!M01".
                        sql.append("(flongnumber = ? or flongnumber like ?)", _year, _year + '!' + '%');
                        isFirst = false;
                    } else {
                        sql.append(" or (flongnumber = ? or flongnumber like ?)", _year, _year + '!' + '%');
                    }
                }
                sql.append(")");
            }
        }

        // Carries only the id, model and member model for createDefaultMember; it is not saved.
        final DynamicObject easPeriodDim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        easPeriodDim.set("id", dimension.getId());
        easPeriodDim.set("model", dimension.getModel().getId());
        easPeriodDim.set("membermodel", dimension.getMemberModel());
        DynamicObject ptMember = createDefaultMember(easPeriodDim);
        // The type member gets a fresh id, so each run creates a new one.
        ptMember.set("id", DBServiceHelper.genGlobalLongId());
        ptMember.set("number", periodType.number);
        ptMember.set("name", periodType.name);
        // The period-type member uses SKIP aggregation while its periods use ADD.
        ptMember.set("aggoprt", AggOprtEnum.SKIP.getSign());

        // Added first, so the type member precedes its periods in the linked map and in the save
        // order.
        idsMap.put(ptMember.getString("id"), ptMember);

        try (DataSet ds = DB.queryDataSet("queryEASPeriod", BgBaseConstant.epm, sql)) {
            if (ds == null) {
                // With no result set the map holds only the type member.
                return idsMap;
            }
            for (Row row : ds) {
                transMember("epm_userdefinedmembertree", row, dimension, periodType, ptMember, idsMap);
            }
        }
        return idsMap;
    }

    /**
     * Extends the base conversion: sets ADD aggregation and storage type, prefixes numbers that
     * lack the type number, and ties top-level periods to the type member.
     */
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension,
                                        @NotNull EASPeriod.EASPeriodType periodType, @NotNull DynamicObject ptMember, @NotNull Map<String, DynamicObject> idsMap) {
        final DynamicObject member = transMember(entityNumber, row, dimension, idsMap);
        member.set("aggoprt", AggOprtEnum.ADD.getSign());
        member.set("storagetype", StorageTypeEnum.STORAGE.getIndex());

        String memberNumber = member.getString("number");
        // The check is a plain prefix test on the raw number; type "PT01" with member "M1" gives
        // "PT01.M1", with a warning naming the new number.
        if (!memberNumber.startsWith(periodType.number)) {
            final String advNumber = periodType.number + '.' + memberNumber;
            member.set("number", advNumber);
            // Stores the prefixed number against the original so getOldNumber can map the saved
            // member back.
            getAdvanceNumberMap().put(advNumber, memberNumber);

            String msg = ResManager.loadResFormat("期间分类下期间编码成员没有前缀（%1 - %2）", "EASPeriodUpgrade_1", "epm-eb-business",
                    memberNumber, advNumber);
            IEASUpgradeResult result = EASUpgradeResult.warring(getUpgradeInfo(), msg, null, "EasPeriod", dimension.getId(), dimension.getNumber());
            result.setMemberNumber(advNumber);
            getResult().add(result);
        }
        // Rows with an empty parent id are top-level within the type and get the type member's id
        // as parent in the shared parent map.
        String _parentId = row.getString(this.getDefaultParentIdField());
        if (StringUtils.isEmpty(_parentId)) {
            String _id = row.getString(this.getDefaultIdField());
            // 顶层成员记录期间分类成员为父成员，后续再添加父子关系
            getMemberParentMap().put(_id, ptMember.getString("id"));
        }
        return member;
    }

    /**
     * Maps each prefixed number to its original EAS number, shared by all period types in this
     * run.
     */
    private final Map<String, String> advanceNumberMap = Maps.newLinkedHashMap();

    protected Map<String, String> getAdvanceNumberMap() {
        return advanceNumberMap;
    }

    @Override
    protected String getOldNumber(@NotNull DynamicObject member) {
        String _oldNumber = getAdvanceNumberMap().get(member.getString("number"));
        if (_oldNumber != null) {
            return _oldNumber;
        }
        return super.getOldNumber(member);
    }
}
