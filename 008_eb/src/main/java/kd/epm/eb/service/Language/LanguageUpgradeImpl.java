/*
 * Upgrade step that fills in missing language rows. For each base table it opens the matching "_l"
 * table and copies every zh_CN row to each target locale that has no row yet for the same fid.
 * beforeExecuteSqlWithResult goes through getTables in insertion order and adds up the rows that
 * upgradeTable inserts. It then reports either that total or the message of the first exception in
 * the UpgradeResult, and the loop stops at the table that failed.
 */
package kd.epm.eb.service.Language;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * 多语言升级：体系、维度、数据集、业务模型及各维度成员的多语言表（*_l）中，只有中文的记录按中文内容补齐其他语言
 */
public class LanguageUpgradeImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(LanguageUpgradeImpl.class);

    /**
     * Rows in this locale are the source that gets copied.
     */
    private static final String SOURCE_LOCALE = "zh_CN";

    /**
     * Each source row gets one copy per locale listed here, unless that locale already exists for
     * its fid.
     */
    private static final String[] TARGET_LOCALES = {"en_US", "zh_TW"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            int count = 0;
            for (String table : getTables()) {
                count += upgradeTable(table + "_l");
            }
            result.setLog("language upgrade, rows = " + count);
            result.setSuccess(true);
        } catch (Exception ex) {
            log.error("LanguageUpgradeService-error:", ex);
            result.setSuccess(false);
            result.setErrorInfo(ex.getMessage());
        }
        return result;
    }

    private Set<String> getTables() {
        // A LinkedHashSet keeps the processing order fixed and merges duplicates, for example when
        // two system dimensions share one member tree table.
        Set<String> tables = new LinkedHashSet<>(32);
        tables.add("t_eb_model");
        tables.add("t_eb_dimension");
        tables.add("t_eb_dataset");
        tables.add("t_eb_businessmodel");
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            if (dimension.getMemberTreetable() != null) {
                tables.add(dimension.getMemberTreetable().toLowerCase());
            }
        }
        tables.add("t_eb_structofdefined");
        return tables;
    }

    /**
     * 按中文记录补齐缺少的语言记录
     * @return 补齐的记录数
     */
    private int upgradeTable(String lTable) {
        if (!SqlBatchUtils.hasTable(lTable)) {
            return 0;
        }
        Set<String> columns = SqlBatchUtils.getColumns(lTable);
        // Without fpkid, fid and flocaleid the code cannot match language rows or assign new keys,
        // so the table is skipped.
        if (columns == null || !columns.contains("fpkid") || !columns.contains("fid") || !columns.contains("flocaleid")) {
            return 0;
        }
        // Every column except the key and the locale is copied, fid included, so each new row
        // keeps its fid and text but gets a new fpkid and locale.
        List<String> copyColumns = new ArrayList<>(columns);
        copyColumns.remove("fpkid");
        copyColumns.remove("flocaleid");

        // Keys of the rows that already exist in a non-source locale, in the form fid#locale, for
        // example "1001#en_US".
        Set<String> exists = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("LanguageUpgrade", BgBaseConstant.epm,
                "select fid, flocaleid from " + lTable + " where flocaleid <> ?", new Object[]{SOURCE_LOCALE})) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                exists.add(row.getString("fid") + '#' + row.getString("flocaleid"));
            }
        }
        List<Object[]> params = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("LanguageUpgrade", BgBaseConstant.epm,
                "select " + String.join(",", copyColumns) + " from " + lTable + " where flocaleid = ?", new Object[]{SOURCE_LOCALE})) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                for (String locale : TARGET_LOCALES) {
                    // Skipping existing fid/locale pairs means a second run inserts nothing for
                    // rows the first run already filled.
                    if (exists.contains(row.getString("fid") + '#' + locale)) {
                        continue;
                    }
                    // Slot 0 holds the new primary key, which is filled in after ids are
                    // generated; slot 1 holds the locale; the copied columns follow in copyColumns
                    // order. With 3 copied columns the array has 5 slots.
                    Object[] values = new Object[copyColumns.size() + 2];
                    values[1] = locale;
                    for (int i = 0; i < copyColumns.size(); i++) {
                        values[i + 2] = row.get(copyColumns.get(i));
                    }
                    params.add(values);
                }
            }
        }
        if (params.isEmpty()) {
            return 0;
        }
        // Ids are generated in one call once the total row count is known, one id per planned
        // insert.
        long[] ids = DB.genGlobalLongIds(params.size());
        for (int i = 0; i < params.size(); i++) {
            params.get(i)[0] = ids[i];
        }
        // The column list fpkid, flocaleid, then copyColumns must match the layout of each values
        // array built above.
        String sql = "insert into " + lTable + " (fpkid,flocaleid," + String.join(",", copyColumns) + ") values ("
                + SqlBatchUtils.getBatchParamsSql(copyColumns.size() + 2) + ")";
        DB.executeBatch(BgBaseConstant.epm, sql, params);
        return params.size();
    }
}
