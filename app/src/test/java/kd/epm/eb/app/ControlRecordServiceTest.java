package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.formplugin.utils.RuleAggregatePlugin;

/** The control record upgrade of RuleAggregatePlugin reaches "ControlRecordService" and adds the new columns to the control record tables. */
class ControlRecordServiceTest {

    @Test
    void theUpgradeAddsTheMissingColumnsToEachControlRecordTable() throws Exception {
        Models.reset();
        DB.executeScript("drop table if exists t_eb_bgmcontroldimension; drop table if exists t_eb_crtst;"
                + "create table t_eb_bgmcontroldimension(fid bigint, fmodel bigint, fbasedatafield varchar(50));"
                + "insert into t_eb_bgmcontroldimension values(1, 1, 'tst');"
                + "create table t_eb_crtst(fid bigint)");

        Method upgrade = RuleAggregatePlugin.class.getDeclaredMethod("upBgControlRecord");
        upgrade.setAccessible(true);
        upgrade.invoke(new RuleAggregatePlugin());

        assertTrue(SqlBatchUtils.hasColumn("t_eb_crtst", "fstatus"), () -> "columns: " + DB.getColumnNames(BgBaseConstant.epm, "t_eb_crtst"));
        assertTrue(SqlBatchUtils.hasColumn("t_eb_crtst", "fentryid"));
    }
}
