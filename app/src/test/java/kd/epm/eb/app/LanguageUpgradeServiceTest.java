/*
 * Seeds one model name row in zh_CN only. It calls RuleAggregatePlugin's languageUpgrade by
 * reflection, on a plugin bound to an eb_ruleaggregate view, then reads the names back per locale.
 * The zh_CN text is expected to be copied unchanged into en_US and zh_TW rows for the same fid,
 * giving three rows ordered by locale.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.utils.RuleAggregatePlugin;

/** The language upgrade button of RuleAggregatePlugin reaches "LanguageUpgradeService": Chinese-only names get the other languages. */
class LanguageUpgradeServiceTest {

    @Test
    void aModelNamedOnlyInChineseGetsTheOtherLanguages() throws Exception {
        // Only the database is reset; the check reads the table through SQL alone.
        DB.reset();
        DB.executeScript("insert into t_eb_model_l(fpkid, fid, flocaleid, fname) values(1, 10, 'zh_CN', '预算体系')");
        RuleAggregatePlugin plugin = new RuleAggregatePlugin();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_ruleaggregate");
        plugin.setView(new FormView(parameter));

        // getDeclaredMethod with no parameter types finds the no-argument method. setAccessible
        // lets the test call it from outside its class if it is not public.
        Method upgrade = RuleAggregatePlugin.class.getDeclaredMethod("languageUpgrade");
        upgrade.setAccessible(true);
        upgrade.invoke(plugin);

        List<String> rows = DB.query(null, "select flocaleid, fname from t_eb_model_l where fid = 10 order by flocaleid", rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1) + "=" + rs.getString(2));
            }
            return values;
        });
        // Ordering by flocaleid gives en_US, zh_CN, zh_TW, which is the order of the expected
        // list.
        assertEquals(List.of("en_US=预算体系", "zh_CN=预算体系", "zh_TW=预算体系"), rows);
    }
}
