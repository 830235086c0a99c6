/*
 * Reads the EAS budget scheme chosen in the upgrade parameters from the synced T_MBG_BGSCHEME
 * table and creates a new epm_model from it. It fills the context's shared scheme object with the
 * row's fields. It then makes the model number unique against t_eb_model and saves the model
 * through buildModel. After that it presets model permissions, stores the new model id in the run
 * data, and resolves and post-processes the preset dimension trees. When no scheme row matches,
 * only an error result is recorded and no model is created.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import java.text.DecimalFormat;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.business.model.preDimensionHelper.PreDimensionUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FyEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.serviceHelper.InitModelServiceHelper;

import org.jetbrains.annotations.NotNull;

public class EASSchemaUpgrade extends AbstractEASUpgrade {

    /**
     * Factory used in place of the protected constructor.
     */
    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context){
        return new EASSchemaUpgrade(param, context);
    }

    protected EASSchemaUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        return "upgrade-schema";
    }

    @Override
    protected void $upgrade() {
        String[] checkTables = {"T_MBG_BGSCHEME"};
        // The upgrade stops here, with nothing queried or saved, when existTables reports the
        // scheme table as missing.
        if(!existTables(getParam(), getResult(), null, null, getUpgradeInfo(), checkTables)) {
            return;
        }
        IEASSchema easSchema = null;
        SqlBuilder sql = new SqlBuilder();
        // The table name is resolved through getSyncTableName, and the scheme id is bound as a
        // parameter rather than concatenated.
        sql.append("select fid, fnumber, fname_l1, fname_l2, fname_l3, fdescription_l1, fdescription_l2, fdescription_l3, "
                + "fcreatetime, flastupdatetime, fdatefrom, fdateto, frefcube from ")
                .append(getParam().getSyncTableName("T_MBG_BGSCHEME")).append(" where fid = ?", getParam().getEASSchema().getSchemaId());
        try(DataSet ds = DB.queryDataSet("queryEASSchema", BgBaseConstant.epm, sql) ){
            if(ds != null && ds.hasNext()){
                // 只会有一行
                Row row = ds.next();
                // The context's own scheme object is filled in, not a new one, so the values set
                // here are held in the upgrade context.
                easSchema = getContext().getEASSchema();
                easSchema.setSchemaId(row.getString("fid"));
                easSchema.setNumber(EASUpgradeUtils.getNumber("EAS", row.getString("fnumber")));
                easSchema.setRefCube(row.getString("frefcube"));
                easSchema.setCreateTime(row.getDate("fcreatetime"));
                easSchema.setLastUpdateTime(row.getDate("flastupdatetime"));
                easSchema.setName(EASUpgradeUtils.getLocaleStr(row, "fname"));
                easSchema.setDescription(EASUpgradeUtils.getLocaleStr(row, "fdescription"));
                easSchema.setDateFrom(row.getDate("fdatefrom"));
                // Only dateTo goes through processSetMaxTime before being stored; dateFrom is
                // stored exactly as read.
                CalendarHelper calendarHelper = new CalendarHelper();
                calendarHelper.setTime(row.getDate("fdateto"));
                calendarHelper.processSetMaxTime();
                easSchema.setDateTo(calendarHelper.getTime());
            }
        }
        // easSchema is still null here only when the query returned no row.
        if(easSchema == null){
            String msg = ResManager.loadKDString("EAS预算方案(%1)不存在，请检查。", "EASSchemaUpgrade_0", "epm-eb-business",
                    new Object[]{getParam().getEASSchema().getName()});
            getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg));
        }else {
            // This must run before buildModel, which copies the number into both number and
            // shownumber.
            verifyModelNumber(easSchema);
            DynamicObject model = buildModel(easSchema);
            InitModelServiceHelper.preSetModelPerm(model);
            // The new model id is put into the run data for use beyond this method.
            getContext().getRunData().setModelId(model.getLong("id"));
            PreDimensionUtil pre = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD);
            List<IDimensionComponent> dimTrees = pre.resolveDimemTrees();
            pre.afterModelSaveBGMD(dimTrees);
            String msg = ResManager.loadResFormat("体系(%1 - %2)升级完成。", "EASSchemaUpgrade_1", "epm-eb-business",
                    new Object[]{model.getString("number"), model.getString("name")});
            getResult().add(EASUpgradeResult.run(getUpgradeInfo(), msg));
        }
    }


    /**
     * Builds and saves the model immediately. For example, dateFrom in 2020 and dateTo in 2024
     * give startfy 2020-1996=24 and presetyear 2024-2020+1=5.
     */
    private DynamicObject buildModel(IEASSchema easSchema) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        // The same generated id is used for both id and masterid.
        Long modelId = DBServiceHelper.genGlobalLongId();
        model.set("id", modelId);
        model.set("masterid", modelId);
        model.set("shownumber", easSchema.getNumber());
        model.set("number",easSchema.getNumber());
        model.set("name", easSchema.getName());
        // The model name used here was set on the line above, so the description embeds the scheme
        // name plus its description.
        model.set("description", ResManager.loadResFormat("EAS预算模型(%1)升级体系。 %2", "EASSchemaUpgrade_2", "epm-eb-business", new Object[]{
                model.getString("name"), easSchema.getDescription()
        }));
        model.set("createtime", easSchema.getCreateTime());
        model.set("modifytime", easSchema.getLastUpdateTime());
        model.set("datasource", getParam().getEpmDataSourceId());
        // Any application other than BG gets the BGMD report type.
        model.set("reporttype", getParam().getApplication() == ApplicationTypeEnum.BG ? ApplicationTypeEnum.BG.getIndex() :
                ApplicationTypeEnum.BGMD.getIndex());
        model.set("creator", getContext().getRunData().getUserId());
        model.set("modifier", getContext().getRunData().getUserId());
        model.set("enable", 1);
        CalendarHelper helper = new CalendarHelper();
        int beginYear = helper.getCurrentlyYear(easSchema.getDateFrom());
        int endYear;
        if (easSchema.getDateTo() != null) {
            // The count includes both end years.
            endYear = helper.getCurrentlyYear(easSchema.getDateTo()) - beginYear + 1;
        } else {
            endYear = 5;//默认预置5年
        }
        // startfy is stored as an offset from 1996, not as the calendar year.
        beginYear = beginYear - 1996;
        model.set("startfy", beginYear);
        model.set("presetyear", endYear);
        model.set("sysperiod", 2);//默认分月
        model.set("isdetailtomonth", 1);//默认明细模型
        model.set("modeltype", 1);//默认管理会计预算模型
        model.set("status", 'C');
        model.set("beginyearofmonth", "1");//新建默认属期开始月份为1月
        model.set("beginperiod", "1");//默认属期开始日期为1
        model.set("beginperiodtext",
                ResManager.loadResFormat("%1%2月", "BgmdModelSaveOp_0", "epm-eb-cube",
                        FyEnum.getValue(model.getString("beginyearofmonth")), model.getString("beginperiod")));


        // The model is persisted here, before the caller applies permissions and dimension setup
        // to it.
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model;
    }

    // 此处存在并发问题，暂不考虑
    private void verifyModelNumber(@NotNull IEASSchema easSchema) {
        int count = 0;
        boolean checker = true;
        // The pattern pads the counter to two digits, so 1 becomes "01".
        DecimalFormat format = new DecimalFormat("00");
        String oldNumber = easSchema.getNumber();
        if(oldNumber.length() > 47) {
            oldNumber = oldNumber.substring(0, 47);
        }
        while (checker && count++ <99){
            checker = hasModel(easSchema.getNumber());
            if(checker){
                easSchema.setNumber(oldNumber + '-' + format.format(count));
            }
        }
    }


    /**
     * Returns true when any t_eb_model row has this value in fshownumber.
     */
    private boolean hasModel(String modelNumber){
        String sql = "select fid from t_eb_model where fshownumber = ?";
        try(DataSet ds = DB.queryDataSet("queryModelNum", BgBaseConstant.epm, sql, new Object[]{modelNumber})) {
            if(ds != null && ds.hasNext()){
                return true;
            }
            return false;
        }
    }
}
