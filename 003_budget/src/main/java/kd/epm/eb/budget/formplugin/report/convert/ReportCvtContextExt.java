/*
 * Extends the report conversion context so that its scope is taken from the spread report itself.
 * After the template model's common scope is added, every cell in every sheet is scanned. For
 * multidimensional data-domain cells, members of dimensions that are included and not yet scoped
 * are collected per dimension and registered as scopes. If no such cell exists, the context is
 * flagged as not to be converted, and the change-type dimension is removed from scope in every
 * case.
 */
package kd.epm.eb.budget.formplugin.report.convert;

import com.google.common.collect.HashMultimap;

import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.ebBusiness.convert.ctx.FixScopeParameter;
import kd.epm.eb.ebBusiness.convert.ctx.ReportCvtContext;
import kd.epm.eb.ebBusiness.convert.ctx.SimpleVo;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

public class ReportCvtContextExt extends ReportCvtContext {

    public ReportCvtContextExt(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, SpreadManager report, TemplateModel model) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
        // Common scope is added first, so the scan skips every dimension it already covers.
        addCommonScope(model);
        //根据报表扫描单元格设置范围;
        scanReport4Scope(report);
    }


    private void scanReport4Scope(SpreadManager report) {
        // The multimap keeps each member number once per dimension number, however many cells
        // repeat it.
        HashMultimap<String, String> set = HashMultimap.create();
        // The flag sits in a Recorder because the cell lambdas cannot reassign a captured local
        // variable.
        Recorder<Boolean> hasCross = new Recorder<>(false);
        report.getBook().iterator().forEachRemaining(sheet -> sheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                hasCross.setRecord(true);
                cell.getMemberFromUserObject().forEach(member -> {
                    if (!this.containsScope(member.getDimension().getNumber())  //未设置过的维度
                            && this.isIncludeDim(member.getDimension().getNumber())) {

                        set.put(member.getDimension().getNumber(), member.getNumber());
                    }
                });
            }
        }));

        // Only when no data-domain cell was seen is conversion skipped; if such cells exist but
        // all their dimensions were already scoped, the set is empty and nothing is added.
        if (set.isEmpty() && !hasCross.getRecord()) {
            this.setWillBeNotConvert();
        } else {
            set.asMap().entrySet().forEach(e -> {
                addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue().toArray(new String[0])));
            });
        }

        removeScope(DimTypesEnum.CHANGETYPE.getNumber());

    }
}
