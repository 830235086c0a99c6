/*
 * Bundles a rule with its number, its left and right MDX strings, and a flag recording whether the
 * right side holds a number.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleCalcContext {

        private RuleDto ruleDto;
        private String number;
        private String mdxLeft;
        private String mdxRight;
        private boolean rightHasNumber;


    public RuleCalcContext(RuleDto ruleDto, String number, String mdxLeft, String mdxRight, boolean rightHasNumber) {
        this.ruleDto = ruleDto;
        this.number = number;
        this.mdxLeft = mdxLeft;
        this.mdxRight = mdxRight;
        this.rightHasNumber = rightHasNumber;
    }

    /**
     * ruleDto is the only field that can change after construction; the constructor fixes all the
     * others.
     */
    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public String getNumber() {
        return number;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public boolean isRightHasNumber() {
        return rightHasNumber;
    }
}
