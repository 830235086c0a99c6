package kd.epm.eb.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

/** J55: the rule-case upgrade copies old execute cases and their rules into rule-execution cases, once a model. */
class J55RuleExecCaseTest {

    @Test
    void oldCasesAreCopiedOnceAndMigratedModelsAreSkipped() {
        DB.executeScript("drop table if exists t_eb_executecase; drop table if exists t_eb_executecase_rule;"
                + "drop table if exists t_eb_ruleexeccase; drop table if exists t_eb_ruleexeccase_rule;"
                + "create table t_eb_executecase(fid bigint, fnumber varchar(50), fname varchar(50), fmodelid bigint, fbusinessmodelid bigint,"
                + " fcreatetime timestamp, fmodifytime timestamp, fcreatorid bigint, fmodifierid bigint);"
                + "create table t_eb_executecase_rule(fentryid bigint, fid bigint, fseq int, fbizruleid bigint, fscope varchar(2000));"
                + "create table t_eb_ruleexeccase(fid bigint, fnumber varchar(50), fname varchar(50), fmodelid bigint, fbizmodelid bigint,"
                + " fcreatetime timestamp, fmodifytime timestamp, fcreatorid bigint, fmodifierid bigint, ftype varchar(1),"
                + " fupdatestatus varchar(1), fcurrstep varchar(20));"
                + "create table t_eb_ruleexeccase_rule(fid bigint, fentryid bigint, fseq int, fruleid bigint, frangejson varchar(2000));"
                + "insert into t_eb_executecase values (1, 'C1', 'Case', 5, 50, now(), now(), 9, 9), (2, 'C2', 'Done', 6, 60, now(), now(), 9, 9);"
                + "insert into t_eb_executecase_rule values (11, 1, 1, 700, ''), (12, 1, 2, 701, '');"
                + "insert into t_eb_ruleexeccase(fid, fmodelid) values (2, 6)");

        assertTrue(new RuleCaseUpgradeImpl().beforeExecuteSqlWithResult("1.0", "1", "epm", "eb.sql").isSuccess());
        new RuleCaseUpgradeImpl().beforeExecuteSqlWithResult("1.0", "1", "epm", "eb.sql");

        assertEquals("1 C1 50 1 A rule;2 null null null null null;", rows("select fid, fnumber, fbizmodelid, ftype, fupdatestatus, fcurrstep from t_eb_ruleexeccase order by fid", 6));
        assertEquals("1 11 700;1 12 701;", rows("select fid, fentryid, fruleid from t_eb_ruleexeccase_rule order by fentryid", 3));
    }

    private static String rows(String sql, int columns) {
        return DB.query(null, sql, rs -> {
            StringBuilder out = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    out.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                out.append(';');
            }
            return out.toString();
        });
    }
}
