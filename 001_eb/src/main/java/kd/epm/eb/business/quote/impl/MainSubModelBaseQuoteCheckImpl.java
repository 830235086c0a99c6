/*
 * Collects the main/sub model base records of the checked model whose control type names the
 * checked dimension, keyed by that dimension's id. It first reads the dimension's number, then
 * loads id and controltype for each record whose mainmodel equals the model id. Each controltype
 * is split on commas and matched entry by entry against that number.
 */
package kd.epm.eb.business.quote.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 主子模型
 */
public class MainSubModelBaseQuoteCheckImpl implements ICustomQuoteCheck {

    @Override
    public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // The control type stores dimension numbers rather than ids, so the number is read first
        // and used as the match key.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[]{
                new QFilter("id", "=", checkQuote.getDimensionId())
        });
        String toDeleteDimNum = dynamicObject.getString("number");
        //查询有主子模型选取了待删维度的科目集
        DynamicObjectCollection mainSubModelBaseList = QueryServiceHelper.query("eb_mainsubmodel_base",
                "id, controltype", new QFilter[]{
                        new QFilter("mainmodel", "=", checkQuote.getModelId())
                });
        if (CollectionUtils.isNotEmpty(mainSubModelBaseList)) {
            for (DynamicObject object : mainSubModelBaseList) {
                String controltype = object.getString("controltype");
                // Entries must match the number exactly: with number "B", the value "A,B" matches,
                // while "AB" or "A, B" (space kept after the split) do not.
                if (StringUtils.isNotBlank(controltype) && Arrays.asList(controltype.split(",")).contains(toDeleteDimNum)) {
                    // The map only ever gets one key, the checked dimension id; it stays empty
                    // when no record matches.
                    Set<Long> longs = result.computeIfAbsent(checkQuote.getDimensionId(), t -> new HashSet<>(16));
                    longs.add(object.getLong("id"));
                }
            }
        }
        return result;
    }

}
