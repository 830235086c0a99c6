/*
 * Maps each entity id to the template ids of the report processes found for the checked model,
 * view and member ids. ReportProcessAggService does the lookup, and this class only groups its
 * results by entity.
 */
package kd.epm.eb.business.quote.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;

import org.jetbrains.annotations.NotNull;

public class ReportQuoteCheckImpl implements ICustomQuoteCheck {

    @Override
    public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam) {

        Map<Long, Set<Long>> memberMap = Maps.newHashMap();
        //如果选中的维度成员在流程当中报错
        List<ReportProcess> reportProcesses = ReportProcessAggService.getInstance()
                .getEntityIsHasRptProcess(checkQuote.getModelId(), checkQuote.getViewId(), checkQuote.getMemberIds());

        // A null or empty lookup gives an empty map, never null.
        if(reportProcesses == null || reportProcesses.isEmpty()) return memberMap;

        reportProcesses.forEach(p -> {
            // Several processes on one entity share one set, so a repeated template id is kept
            // once.
            Set<Long> templateIds = memberMap.computeIfAbsent(p.getEntityId(), f -> Sets.newHashSet());
            templateIds.add(p.getTemplateId());
        });
        return memberMap;
    }

}
