/*
 * Holds a rule's id and number with a set of dimension numbers and a BigInteger multiplier, all
 * set and read through plain accessors.
 */
package kd.epm.eb.common.rule.edit;

import java.math.BigInteger;
import java.util.Set;

/**
 * 需要扩大的维度信息
 *
 */
public class RuleEnlargePojo {

    private Long ruleIdLong;
    private String ruleNumberString;
    /**
     * A Set, so each dimension number appears at most once.
     */
    private Set<String> dimensionNumberStringSet;
    /**
     * BigInteger has no fixed upper bound, so the value cannot overflow as a long would, and like
     * the other fields it is null until set.
     */
    private BigInteger magnificationTimesBigInteger;

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public Set<String> getDimensionNumberStringSet() {
        return dimensionNumberStringSet;
    }

    public void setDimensionNumberStringSet(Set<String> dimensionNumberStringSet) {
        this.dimensionNumberStringSet = dimensionNumberStringSet;
    }

    public BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public void setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
    }
}
