/*
 * Seeds two old execute cases, one of whose models already has a rule-execution case, and runs the
 * upgrade twice. It checks that only the other case and its two rules were copied, and only once.
 */
package kd.epm.eb.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

/** The rule-case upgrade copies old execute cases and their rules into rule-execution cases, once a model. */
class RuleExecCaseTest {

    @Test
    void oldCasesAreCopiedOnceAndMigratedModelsAreSkipped() {
        DB.reset();
        // Case 1 has two rules, and model 6 of case 2 already has rule-execution case 2.
        DB.executeScript("insert into t_eb_executecase(fid, fnumber, fname, fmodelid, fbusinessmodelid, fcreatetime, fmodifytime, fcreatorid, fmodifierid)"
                + " values (1, 'C1', 'Case', 5, 50, now(), now(), 9, 9), (2, 'C2', 'Done', 6, 60, now(), now(), 9, 9);"
                + "insert into t_eb_executecase_rule(fentryid, fid, fseq, fbizruleid, fscope) values (11, 1, 1, 700, ''), (12, 1, 2, 701, '');"
                + "insert into t_eb_ruleexeccase(fid, fmodelid) values (2, 6)");

        assertTrue(new RuleCaseUpgradeImpl().beforeExecuteSqlWithResult("1.0", "1", "epm", "eb.sql").isSuccess());
        // The second run's result is not checked; the queries below show it added no rows.
        new RuleCaseUpgradeImpl().beforeExecuteSqlWithResult("1.0", "1", "epm", "eb.sql");

        // Case 1 is copied with business model 50, type 1, status A and step rule. The seeded case
        // 2 keeps null in the copied columns.
        assertEquals("1 C1 50 1 A rule;2 null null null null null;", rows("select fid, fnumber, fbizmodelid, ftype, fupdatestatus, fcurrstep from t_eb_ruleexeccase order by fid", 6));
        // Rule rows keep their entry ids and carry the old business rule ids as rule ids.
        assertEquals("1 11 700;1 12 701;", rows("select fid, fentryid, fruleid from t_eb_ruleexeccase_rule order by fentryid", 3));
    }

    private static String rows(String sql, int columns) {
        return DB.query(null, sql, rs -> {
            StringBuilder out = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    // Columns are joined by spaces and each row ends with ';'. A null column
                    // appears as the text null.
                    out.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                out.append(';');
            }
            return out.toString();
        });
    }
}
