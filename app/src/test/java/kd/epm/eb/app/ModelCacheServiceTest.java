/*
 * Drives AbstractReportBasePlugin's getMemberByRange through a small subclass that exposes it and
 * returns null for the current org. The page cache carries the model id, and the scope is the
 * Entity root with RangeEnum.VALUE_40. The answer must be exactly E1 and E2, the root's children,
 * without the root itself.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.budget.formplugin.report.AbstractReportBasePlugin;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;

/** A report's dynamic member range is answered by "ModelCacheService" from the model's members. */
class ModelCacheServiceTest {

    @Test
    void theRangeBelowAMemberGivesItsDescendants() {
        Models.reset();
        long modelId = Models.model("M1", "4", new String[][] {{"Entity", "E1", "E2"}}).getLong("id");
        ThreadCache.remove("getModelId");
        Report report = new Report();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_report");
        report.setView(new FormView(parameter));
        // KEY_MODEL_ID holds the model id as a string.
        report.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

        DimMember entity = new DimMember("Entity", "Entity", "Entity", new Dimension("Entity", "Entity", null));
        Set<String> members = report.members(new DynaMembScopeInfo(entity, RangeEnum.VALUE_40));

        assertEquals(Set.of("E1", "E2"), members);
    }

    /**
     * The subclass exposes getMemberByRange to the test. getCurrentOrgInfo is overridden to return
     * null, so no org is supplied.
     */
    private static final class Report extends AbstractReportBasePlugin {
        Set<String> members(DynaMembScopeInfo scope) {
            return getMemberByRange(scope);
        }

        @Override
        protected Pair<Long, String> getCurrentOrgInfo() {
            return null;
        }
    }
}
