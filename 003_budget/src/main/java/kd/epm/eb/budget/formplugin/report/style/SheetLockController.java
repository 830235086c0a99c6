/*
 * Decides whether all of the first sheet, or only some of its data cells, must be locked when the
 * template or context rules out normal input. It works only through the shared StyleContext. Two
 * member numbers exempt the context outright. Otherwise six context checks decide whether locking
 * runs, and every path that locks also marks the context with the stop command.
 */
package kd.epm.eb.budget.formplugin.report.style;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.bos.util.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;

/**
 * Locks the sheet when the template or current selection cannot take input, then sets the stop
 * command that the controllers checking it heed.
 */
public class SheetLockController implements IStyleController {

    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy view) {

        String processNumber = ctx.getProcessMemberNumber();
        String changetypeNumber = ctx.getChangetypeMemberNumber();
        // An audit trail member of CWP or a process member of CSTE skips every check below, so
        // nothing is locked and no stop command is set.
        if ("CWP".equals(ctx.getAuditTrailMemberNumber())) {
            return;
        }
        if ("CSTE".equals(processNumber)) {
            return;
        }
        // Any one of these checks is enough; when none holds, the method leaves both the cells and
        // the stop command untouched.
        if (ctx.isOnlyReadTemplate() || ctx.isUsageQueryTemplate() || ctx.hasNoneLeafOrLableMemberOnPageViewDim() || ctx.isQuery() || ctx.isActual(changetypeNumber) || ctx.isDataIntegration(changetypeNumber)) {
            //模板是否能输入
            Set<String> changeTypeNums = TemplateRangeService.findMembsBySpecificDim("epm_changetypemembertree", ctx.getTemplate());
            Set<String> earlyYearChangeSet = new HashSet<String>();
            // Merges every value collection of the change type map into one set; duplicates
            // collapse, and an empty map leaves the set empty.
            ctx.getChangeTypeCollect().values().forEach(s -> earlyYearChangeSet.addAll(s));
            String processNum = ctx.getProcessMemberNumber();
            String auditTrailMemberNumber = ctx.getAuditTrailMemberNumber();
            if (StringUtils.isNotEmpty(auditTrailMemberNumber)) {
                // Full locking needs all four tests: no overlap between the template's change
                // types and the collected set, not the CS process with the ATTotal audit trail
                // while the model's CM002 flag is true, not actual, and not data integration. For
                // example, a template that entered only because isActual is true fails the third
                // test and goes to the per-cell branch.
                if (Sets.intersection(changeTypeNums, earlyYearChangeSet).size() <= 0 && (!("CS".equals(processNum) && "ATTotal".equals(auditTrailMemberNumber) && ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM002"))) && !ctx.isActual(changetypeNumber) && !ctx.isDataIntegration(changetypeNumber)) {
                    //账页中都不可写值,且没配置允许在早年数表中编制数据
                    for (int r = 0; r < ctx.getSpreadManager().getBook().getSheet(0).getMaxRowCount(); r++) {
                        for (int c = 0; c < ctx.getSpreadManager().getBook().getSheet(0).getMaxColumnCount(); c++) {
                            ctx.lockCell(r, c);
                        }
                    }
                } else {
                    //有一个表格可以录入
                    ctx.getSpreadManager().getBook().getSheet(0).iteratorCells((cell) -> {
                        if (cell.isMdDataDomain()) {
                            if (!ctx.checkBboy(cell)) {
                                ctx.lockCell(cell);
                            }
                        }
                    });
                }
            } else {
                // With no audit trail member, every cell up to sheet 0's maximum row and column
                // counts is locked without any change type test.
                for (int r = 0; r < ctx.getSpreadManager().getBook().getSheet(0).getMaxRowCount(); r++) {
                    for (int c = 0; c < ctx.getSpreadManager().getBook().getSheet(0).getMaxColumnCount(); c++) {
                        ctx.lockCell(r, c);
                    }
                }
            }
            // Reached on every path inside the branch, whether all cells or only some were locked.
            ctx.setStopCommand();
        }

    }
}
