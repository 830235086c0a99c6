/*
 * Groups several ResultJdCondition entries under a number, each pairing a filter with its cell
 * display settings. selectQuote forwards to every entry, so all their dimension combination ids
 * collect in one VarQuoteInfo. check keeps the interface default.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * 多结果集
 */
public class MultiResultCondition implements IConditionData {

    private String number;

    private List<ResultJdCondition> conditions;

    /**
     * Created on first access, so callers and selectQuote never see null.
     */
    public List<ResultJdCondition> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<>(16);
        }
        return conditions;
    }

    public void setConditions(List<ResultJdCondition> conditions) {
        this.conditions = conditions;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        getConditions().forEach(resultJdCondition -> resultJdCondition.selectQuote(quoteInfo));
    }
}
