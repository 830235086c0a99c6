/*
 * Resolves the names of tables synced from an EAS source and reads dimension settings from them.
 * Table names come either from an upgrade parameter's table map or from eb_eas_table records keyed
 * by data source, data center and source table. The settings queries join a scheme's dimension
 * settings to their members and wrap each row as an EASMember, while isCustomDim tells custom
 * dimension fields apart by their form.
 */
package kd.epm.eb.business.easupgrade.utils;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.NumberUtils;

import org.jetbrains.annotations.NotNull;

public class EASDimUpgradeUtils {


    /**
     * 根据升级参数获取同步后的目标表
     *
     * @param param     升级参数
     * @param tableName 数据源来源表名
     * @return 同步后的目标表名
     */
    public static String getSyncTable(@NotNull IEASUpgradeParam param, @NotNull String tableName, boolean showException) {
        // A missing mapping either throws or yields null, as showException selects, so callers
        // passing false must handle null.
        String tarName = param.getTableMap().get(tableName);
        if (tarName != null) {
            return tarName;
        }
        if (showException) {
            throw new KDBizException(ResManager.loadResFormat("数据表%1不存在", "", "epm-eb-business", tableName));
        }
        return null;
    }

    public static String getSyncTable(@NotNull Long dataSourceId, @NotNull String tableName) {
        // The data center is looked up from the data source before the table is resolved.
        return getSyncTable(dataSourceId, EASUpgradeUtils.getDataCenter(dataSourceId), tableName);
    }

    public static String getSyncTable(@NotNull Long dataSourceId, String dataCenter, @NotNull String tableName) {
        QFilter qFilter = new QFilter("easdbsource", "=", dataSourceId);
        qFilter.and(new QFilter("easdbcenter", "=", dataCenter));
        qFilter.and(new QFilter("srctable", "=", tableName));
        // Read through the cache. Unlike the parameter-based overload, this one never returns null
        // and throws when no record matches.
        DynamicObject easTable = BusinessDataServiceHelper.loadSingleFromCache("eb_eas_table", "tartable", qFilter.toArray());
        if (easTable != null) {
            return easTable.getString("tartable");
        } else {
            throw new KDBizException(ResManager.loadResFormat("数据表%1不存在", "EASDimUpgradeUtils_1", "epm-eb-business", tableName));
        }
    }


    /**
     * 获取维度成员关联关系
     *
     * @param param       参数
     * @param easSchemaId 方案编码
     * @param dimNumber   维度编码
     * @return List<EASMember>
     */
    public static List<EASMember> getDimRefMember(@NotNull IEASUpgradeParam param, @NotNull String easSchemaId, @NotNull String dimNumber, Object... memberTypes) {
        SqlBuilder sql = new SqlBuilder();
        // Rows are limited to one scheme and one dimension number, both bound as parameters.
        sql.append("select t.fid, t.fdimnumber, m.fmemberid, m.ftype from " + param.getSyncTableName("T_MBG_BGDIMSETTINGS") + " t join " + param.getSyncTableName("T_MBG_BGDIMSETTINGSMEMBER") + " m on t.fid = m.fbgdimsettingsid where t.fbgschemeid = ? and t.fdimnumber = ?",
                easSchemaId, dimNumber);
        // memberTypes narrows the rows by ftype; null or empty means all types.
        if (memberTypes != null && memberTypes.length > 0) {
            sql.append(" and ").appendIn("ftype", memberTypes);
        }
        List<EASMember> easMembers = Lists.newArrayListWithCapacity(32);
        // try-with-resources closes the DataSet even if EASMember.of throws, and a null DataSet
        // yields an empty list.
        try (DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    easMembers.add(EASMember.of(row));
                }
            }
        }
        return easMembers;
    }

    /**
     * 获取维度成员关联关系
     *
     * @param param       参数
     * @param easSchemaId 方案编码
     * @param dimNumber   维度编码
     * @return List<EASMember>
     */
    public static List<EASMember> getDimRefMember(@NotNull IEASUpgradeParam param, @NotNull String easSchemaId, @NotNull String dimNumber) {
        // Passing null as the varargs array makes memberTypes null, so no ftype filter is added.
        return getDimRefMember(param, easSchemaId, dimNumber, null);
    }


    /**
     * 获取自定义维度成员关联关系
     *
     * @return List<EASMember>
     */
    public static List<EASMember> getCusDimRefMember(@NotNull IEASUpgradeParam param, @NotNull String easSchemaId) {
        SqlBuilder sql = new SqlBuilder();
        // Custom dimensions are taken to be every dimension of the scheme other than the eight
        // listed system dimensions.
        sql.append("select t.fid, t.fdimnumber, m.fmemberid, m.ftype from "
                        + param.getSyncTableName("T_MBG_BGDIMSETTINGS")
                        + " t join " + param.getSyncTableName("T_MBG_BGDIMSETTINGSMEMBER")
                        + " m on t.fid = m.fbgdimsettingsid where t.fbgschemeid = ? and t.fdimnumber not in (?,?,?,?,?,?,?,?)",
                easSchemaId, "BG_Organization", "BG_Account"
                , "BG_Period", "BG_Currency"
                , "BG_Scenario", "BG_Consolidation"
                , "BG_Element", "BG_Version");

        List<EASMember> easMembers = Lists.newArrayListWithCapacity(32);
        try (DataSet ds = DB.queryDataSet("queryEASDims", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    easMembers.add(EASMember.of(row));
                }
            }
        }
        return easMembers;
    }


    /**
     * 判断是否为自定义维度字段
     *
     * @param field
     * @return
     */
    public static boolean isCustomDim(String field) {
        if (field == null) {
            return false;
        }
        // The name must start with f or F, and the rest, such as "12" from "F12", must pass
        // NumberUtils.isNumber.
        if (!(field.startsWith("f") || field.startsWith("F"))) {
            return false;
        }
        return NumberUtils.isNumber(field.substring(1));
    }


}
