/*
 * Migrates an EAS budget scheme's dimension setup into the current model. It first registers seven
 * default system dimensions and every row of the synced T_MBG_MBGDIM table into the EAS schema.
 * For each custom dimension linked to the scheme, it then builds a new epm_dimension with a
 * default view and default members, and it adds a period-category dimension when the scheme's
 * period types call for one. The period check also fills the shared run data's EASPeriod map and
 * records warnings, and it must run before the final isSuccess gate. All records are saved in one
 * transaction, after which the model version is bumped and the model cache rebuilt.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASPeriod;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;

import org.jetbrains.annotations.NotNull;

public class EASDimsUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        // Instances are created through this factory, which only wraps the protected constructor.
        return new EASDimsUpgrade(param, context);
    }

    protected EASDimsUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    public String getUpgradeInfo() {
        // Label for this step, passed to the table check and used as the source of the result
        // entries it records.
        return "upgrade-dims";
    }

    /**
     * Synced tables this step reads; if existTables reports a problem, $upgrade returns before
     * reading or writing anything.
     */
    private final static String[] checkTables ={"T_MBG_MBGDIM" ,"T_MBG_MBGVIEW" ,"T_MBG_BGDIMSETTINGS","T_MBG_BGDIMSETTINGSMEMBER","T_MBG_BgPeriod","T_MBG_BgPeriodType","T_MBG_BgPeriodDisp"};
    @Override
    protected void $upgrade() {
        //检查表是否存在
        if(!existTables(getParam(), getResult(), null, null, getUpgradeInfo(), checkTables)){
            // Returning here leaves the schema, the run data and the model untouched.
            return;
        }

        IEASSchema easSchema = getContext().getEASSchema();
        IRunData runData = getContext().getRunData();
        IEASUpgradeParam param = getParam();
        //查询系统维度
        SqlBuilder sql = new SqlBuilder();
        // Each row becomes one EASDim in the schema, added in freffield order; createCustomDim
        // later looks these up by number.
        sql.append("select fid, fnumber, fsrcnumber, freffield, fname_l1, fname_l2, fname_l3, fdescription_l1, fdescription_l2, fdescription_l3 from ");
        sql.append(param.getSyncTableName("T_MBG_MBGDIM"));
        sql.append(" order by freffield");
        // The seven default dimensions are only registered when the query returns a data set.
        try (DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                // 默认存在的系统维度 避免EAS方案维度方案中未关联
                easSchema.addEASDim(EASDim.defaultEAS("BG_Organization", "BG_Organization"));
                easSchema.addEASDim(EASDim.defaultEAS("BG_Account", "BG_Account"));
                easSchema.addEASDim(EASDim.defaultEAS("BG_Period", "BG_Period"));
                easSchema.addEASDim(EASDim.defaultEAS("BG_Scenario", "BG_Scenario"));
                easSchema.addEASDim(EASDim.defaultEAS("BG_Version", "BG_Version"));
                easSchema.addEASDim(EASDim.defaultEAS("BG_Currency", "BG_Currency"));
                easSchema.addEASDim(EASDim.defaultEAS("BG_Element", "BG_Element"));

                for (Row row : ds) {
                    EASDim easDim = EASDim.of(row);
                    easSchema.addEASDim(easDim);
                }
            }
        }

        String syncDimSetMember = param.getSyncTableName("T_MBG_BGDIMSETTINGSMEMBER");
        String syncDimSet = param.getSyncTableName("T_MBG_BGDIMSETTINGS");
        String syncDimView = param.getSyncTableName("T_MBG_MBGVIEW");
        String syncDim = param.getSyncTableName("T_MBG_MBGDIM");

        //判断是否存在自定义维度
        sql = new SqlBuilder();
        // Joins the scheme's dimension settings to their members and member views. It keeps only
        // settings whose dimension number exists in the synced dimension table and members whose
        // view has fstandby = 0.
        sql.append("select t.fid, t.fdimnumber, m.fmemberid, v.fstandby from " + syncDimSet +
                " t join " + syncDimSetMember + " m on t.fid = m.fbgdimsettingsid join " + syncDimView + " v on m.fmemberid = v.fid " +
                "where t.fbgschemeid = ? and t.fdimnumber in (select fnumber from " + syncDim + ") and v.fstandby = 0", easSchema.getSchemaId());

        // These lists grow together: each new dimension adds one entry to dims, one default view
        // to views and its default members to members. setDimensionDefaultValue reads dims.size()
        // to place the next dimension.
        List<DynamicObject> dims = Lists.newArrayListWithExpectedSize(32);
        List<DynamicObject> views = Lists.newArrayListWithExpectedSize(32);
        List<DynamicObject> members = Lists.newArrayListWithExpectedSize(32);
        //排除合并维度
        try (DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    if ("BG_Consolidation".equals(row.getString("fdimnumber"))) {
                        continue;
                    }
                    // dims is passed before the new dimension is appended, so its size gives the
                    // next slot; with two dimensions already collected, the new one gets
                    // fieldmapped dim3.
                    DynamicObject dimension = createCustomDim(row, dims);
                    // createCustomDim returns null only for a null row; a dimension number missing
                    // from the schema throws instead.
                    if (dimension != null) {
                        dims.add(dimension);
                        views.add(createDefaultView(dimension));
                        members.addAll(createDefaultMembers(dimension));
                    }
                }
            }
        }

        // Besides its result, this call loads the scheme's period types into the run data and may
        // record a warning result.
        runData.setHasCustomPeriodDim(hasCustomPeriodTypeDim());
        // Stops before anything is saved if a failure was recorded by the steps above.
        if (!isSuccess()) {
            return;
        }

        if (runData.hasCustomPeriodDim()) {
            // Created after all custom dimensions, so its fieldmapped and dseq come after theirs.
            DynamicObject dimension = createCusPeriodDim(dims);
            dims.add(dimension);
            views.add(createDefaultView(dimension));
            members.addAll(createDefaultMembers(dimension));
        }

        // Dimensions, views and members are saved in that order inside one required transaction,
        // so a failure in any batch rolls back all three.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(dims.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(views.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
            } catch (Throwable ex) {
                // Marks the rollback and records the error before rethrowing the message as a
                // business exception to the caller.
                tx.markRollback();
                getResult().add(EASUpgradeResult.error("upgrade-dims", ex));
                throw new KDBizException(ex.getMessage());
            }
        }

		if (isSuccess()) {
			// 更新模型版本并重建模型缓存
			Long modelId = getContext().getRunData().getModelCache().getModelobj().getId();
			// Uses the model id from the cache held before the rebuild below.
			CubeUtils.updateCubeVersion(modelId);
			getContext().getRunData().getModelCacheByReBuilder();
		}

    }


    /**
     * Builds an unsaved epm_dimension for one settings row. It takes the short number, name and
     * description from the EAS dimension registered under fdimnumber, then records the old-to-new
     * id and number pair in the run data.
     */
    private DynamicObject createCustomDim(Row row, List<DynamicObject> dims) {
        if (row == null) {
            return null;
        }
        String oldDimNumber = row.getString("fdimnumber");

        EASDim easDim = getContext().getEASSchema().getEASDim(oldDimNumber);
        if (easDim == null) {
            // A settings dimension that is not registered in the schema aborts the whole upgrade.
            throw new KDBizException(ResManager.loadResFormat("EAS方案关联的维度（%1）不存在，请检查。", "EASDimsUpgrade_0", "epm-eb-business", oldDimNumber));
        }

        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        setDimensionDefaultValue(dimension, dims);
        //维度编码
        if (SysDimensionEnum.include(oldDimNumber)
                || NumberCheckUtils.checkNumber(oldDimNumber)
                || Character.isDigit(oldDimNumber.charAt(0))) {
            // Numbers that are system dimension numbers, pass NumberCheckUtils.checkNumber or
            // start with a digit are built with the EAS prefix; for example, 1Cost goes through
            // getNumber1("EAS", "1Cost").
            dimension.set("number", EASUpgradeUtils.getNumber1("EAS", oldDimNumber));
        } else {
            dimension.set("number", EASUpgradeUtils.getNumber1(null, oldDimNumber));
        }
        //短编码
        dimension.set("shortnumber", easDim.srcNumber);
        dimension.set("name", easDim.name);
        dimension.set("description", easDim.description);

        //set mapping
        getContext().getRunData().addDimMapping(easDim.id, easDim.number, dimension
            .getLong("id"), dimension.getString("number"));
        return dimension;
    }


    /**
     * Reads the period types linked to the scheme and stores those that canDealCustomPeriod
     * accepts in the run data's EASPeriod map, keyed by fid. It returns false when the map is
     * empty or holds only MONT, and true otherwise.
     */
    private boolean hasCustomPeriodTypeDim() {
        IEASUpgradeParam param = getParam();
        String syncPeriodType = param.getSyncTableName("T_MBG_BgPeriodType");
        String syncDimSet = param.getSyncTableName("T_MBG_BGDIMSETTINGS");
        String syncDimSetMember = param.getSyncTableName("T_MBG_BGDIMSETTINGSMEMBER");
        //读取方案关联的期间分类
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fid, t.fnumber, t.fname_l1, t.fname_l2, t.fname_l3, t.fiscalyear, t.fstartyear, t.fendyear, t.fstartmonth, " +
                "t.fyear, t.fhalfyear, t.fquarter, t.fmonth, t.ftenday, t.fyearweek, t.fmothweek, t.fday, t.fselfdefined from " +
                syncPeriodType + " t join " + syncDimSetMember +
                " m on t.fid = m.fmemberid join " + syncDimSet + " dim on m.fbgdimsettingsid = dim.fid where dim.fbgschemeid = ?", getContext().getEASSchema().getSchemaId());

        EASPeriod easPeriod = getContext().getRunData().getEASPeriod();

        try (DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                // A type reached through several settings rows is put under the same fid again, so
                // the last row read wins.
                for (Row row : ds) {
                    if (!canDealCustomPeriod(row)) {
                        continue;
                    }
                    EASPeriod.EASPeriodType periodType = new EASPeriod.EASPeriodType();
                    //fid, fnumber, fname_l1, fname_l2, fname_l3, fiscalyear, fstartyear, fendyear
                    periodType.id = row.getString("fid");
                    periodType.number = row.getString("fnumber");
                    periodType.name = EASUpgradeUtils.getLocaleStr(row, "fname");
                    periodType.beginYear = row.getInteger("fstartyear");
                    periodType.endYear = row.getInteger("fendyear");
                    periodType.year = row.getBoolean("fyear");
                    periodType.halfyear = row.getBoolean("fhalfyear");
                    //"fquarter", "fmonth"
                    periodType.quarter = row.getBoolean("fquarter");
                    periodType.month = row.getBoolean("fmonth");
                    // 1 财年 ， 其他 自然年
                    periodType.fiscalYear = row.getInteger("fiscalyear") == 1;
                    //获取是否自定义维度：1自定义
                    periodType.custom = row.getBoolean("fselfdefined");
                    // Filling the shared map here is what later steps read through
                    // runData.getEASPeriod().
                    easPeriod.getPeriodTypes().put(periodType.id, periodType);
                }

            }
        }

        // Counts every entry in the shared map, including any put there before this call.
        Set<String> periodTypeIds = new HashSet<>(easPeriod.getPeriodTypes().keySet());
        if (periodTypeIds.isEmpty()) {
            String msg = ResManager.loadKDString("EAS方案关联的期间分类不可升级（不支持旬、年周、月周、日期间），请检查。", "EASDimsUpgrade_1", "epm-eb-business");
            getResult().add(EASUpgradeResult.warring(getUpgradeInfo(), msg));
            // No period-category dimension is made; the warning is recorded and the caller
            // continues to its isSuccess check.
            return false;
        }
        //如果只剩余MONT一个期间分类，不需要创建期间分类维度
        boolean hasCustomPeriod = false;
        if (easPeriod.getPeriodTypes().isEmpty()) {
            String msg = ResManager.loadKDString("EAS方案关联的期间分类不可升级（不支持旬、年周、月周、日期间），请检查。", "EASDimsUpgrade_1", "epm-eb-business");
            getResult().add(EASUpgradeResult.warring(getUpgradeInfo(), msg));
        } else {
            //年度，半年，季度，月度
            // 仅有的唯一一个期间数据如果是MONT，说明无需创建“期间分类”维度
            // 否则，有两种情况：
            // 1. 有且仅有一个期间数据且不为MONT
            // 2. 不止一个期间数据，无论其如何
            EASPeriod.EASPeriodType MONT = easPeriod.getPeriodTypes().values().iterator().next();
            if (easPeriod.getPeriodTypes().size() == 1 && "MONT".equals(MONT.number)) {
                String msg = ResManager.loadKDString("EAS方案关联升级的期间分类只有MONT期间分类，因此不创建期间分类自定义维度。", "EASDimsUpgrade_4", "epm-eb-business");
                getResult().add(EASUpgradeResult.run(getUpgradeInfo(), msg));
            } else {
                hasCustomPeriod = true;
            }
        }
        return hasCustomPeriod;
    }


    /**
     * Builds the extra dimension with fixed number EasPeriod and short number epd; unlike
     * createCustomDim, it adds no dimension mapping to the run data.
     */
    private DynamicObject createCusPeriodDim(List<DynamicObject> dims) {
        DynamicObject cutPeriodDim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        setDimensionDefaultValue(cutPeriodDim, dims);

        cutPeriodDim.set("number", "EasPeriod");
        cutPeriodDim.set("shortnumber", "epd");
        cutPeriodDim.set("name", ResManager.loadKDString("期间分类", "EASDimsUpgrade_2", "epm-eb-business"));
        return cutPeriodDim;
    }

    /**
     * Fills the fields shared by every new dimension. Both derived values rely on dims not yet
     * holding this dimension.
     */
    private void setDimensionDefaultValue(DynamicObject dimension, List<DynamicObject> dims) {
        // Generated here so callers can read the id before the record is saved.
        dimension.set("id", DBServiceHelper.genGlobalLongId());
        dimension.set("creator", getContext().getRunData().getUserId());
        dimension.set("createtime", getContext().getRunData().getTime());
        dimension.set("modifier", getContext().getRunData().getUserId());
        dimension.set("modifytime", getContext().getRunData().getTime());
        dimension.set("model", getContext().getRunData().getModelCache().getModelobj().getId());
        int dimSize = getContext().getRunData().getModelCache().getDimensionList().size();
        // dseq is existing model dimensions + collected dims + 10; for example, 8 existing and 2
        // collected give 20.
        dimension.set("dseq", dimSize + dims.size() + 10);
        dimension.set("issysdimension", '0');
        dimension.set("status", 'C');
        dimension.set("enable", '1');

        //维度成员模型表
        dimension.set("membermodel", "epm_userdefinedmembertree");
        dimension.set("membertable", "t_eb_structofdefined");
        // The nth new dimension in this run maps to column dim n; for example, an empty list gives
        // dim1.
        String fieldmapped = "dim" + (dims.size() + 1);
        dimension.set("fieldmapped", fieldmapped);
    }




    /**
     * 根级， 不区分
     *
     * @param dimension
     */
    private List<DynamicObject> createDefaultMembers(@NotNull DynamicObject dimension) {
        // Returns two members: a root carrying the dimension's own name and number at level 1, and
        // a level-2 "none" member beneath it.
        List<DynamicObject> defaultMembers = new ArrayList<>();
        //根级， 不区分
        DynamicObject root = createDefaultMember(dimension);
        root.set("name", dimension.getString("name"));
        root.set("number", dimension.getString("number"));
        root.set("longnumber", dimension.getString("number"));
        root.set("isleaf", '0');
        root.set("level", 1);
        root.set("storagetype", StorageTypeEnum.DYNAMIC.getIndex());
        defaultMembers.add(root);

        //不区分分录
        DynamicObject none = createDefaultMember(dimension);
        none.set("name", ResManager.loadResFormat("不区分%1", "AddDimemsionPlugin_1", "epm-eb-formplugin", dimension.getString("name")));
        // Built from the short number; for example, epd gives epdNone with long number
        // EasPeriod!epdNone.
        none.set("number", dimension.get("shortnumber") + "None");
        none.set("longnumber", dimension.getString("number") + '!' + none.get("number"));
        none.set("level", 2);
        // Links to the root by the root's id, which is why the root is built first.
        none.set("parent", root.getLong("id"));
        defaultMembers.add(none);
        return defaultMembers;
    }



}
