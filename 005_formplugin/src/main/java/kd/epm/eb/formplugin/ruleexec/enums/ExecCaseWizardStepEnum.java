/*
 * Lists the pages of the rule execution case wizard, each with a number, a display name, a panel
 * and a sequence. The page order comes from the case type: a RULE case runs Establish then Rule,
 * and a RANGE case runs Establish, Range, then Generate. getBeforeStep gives the page to return to
 * when going back.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExecCaseWizardStepEnum {
    /**
     * Rule and Generate share childpanel3, and Rule and Range share seq 1. This works because Rule
     * never appears in the same list as Range or Generate.
     */
    Establish("establish", getEstablish(), "childpanel1", 0),
    Rule("rule", getRule(), "childpanel3", 1),
    Range("range", getRange(), "childpanel2", 1),
    Generate("generate", getGenerate(), "childpanel3",2);
    ;

    private String number;
    private MultiLangEnumBridge name;
    private String panelName;
    private int seq;

    /**
     * getNextList and getWizardStepList return these shared lists as they are, so a change made by
     * any caller is seen by all later calls.
     */
    private static List<ExecCaseWizardStepEnum> ruleList = Lists.newArrayList(Establish, Rule);
    private static List<ExecCaseWizardStepEnum> rangeList = Lists.newArrayList(Establish, Range, Generate) ;
    private static MultiLangEnumBridge getEstablish(){
        return new MultiLangEnumBridge("基本信息", "RuleCase_61", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRule(){
        return new MultiLangEnumBridge("选择规则", "RuleCase_62", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRange(){
        return new MultiLangEnumBridge("选择成员范围", "RuleCase_63", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getGenerate(){
        return new MultiLangEnumBridge("生成业务规则", "RuleCase_64", "epm-eb-formplugin");
    }
    ExecCaseWizardStepEnum(String number, MultiLangEnumBridge name, String panelName, int seq) {
        this.number = number;
        this.name = name;
        this.panelName = panelName;
        this.seq = seq;
    }

    public static ExecCaseWizardStepEnum getBeforeStep(ExecCaseWizardStepEnum stepEnum) {
        // Follows the range flow backwards: Generate goes to Range, Range or Rule goes to
        // Establish, and Establish or null gives null.
        if (ExecCaseWizardStepEnum.Generate == stepEnum) {
            return ExecCaseWizardStepEnum.Range;
        }
        if (ExecCaseWizardStepEnum.Range == stepEnum || ExecCaseWizardStepEnum.Rule == stepEnum) {
            return ExecCaseWizardStepEnum.Establish;
        }
        // 第一步没有上一步
        return null;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.getDescription();
    }

    public String getPanelName() {
        return panelName;
    }

    public int getSeq() {
        return seq;
    }

    public static ExecCaseWizardStepEnum getEnumByNumber(String number) {
        for (ExecCaseWizardStepEnum value : ExecCaseWizardStepEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        // Returns null for an unknown number, and also for a null argument, because equals on a
        // non-null number is false.
        return null;
    }

    public static List<ExecCaseWizardStepEnum> getNextList(ExecCaseWizardStepEnum stepEnum) {
        // Only Rule selects the rule flow; every other step, including Establish and null, gets
        // the range flow.
        if (stepEnum == Rule) {
            return ruleList;
        }
        return rangeList;
    }

    public static List<ExecCaseWizardStepEnum> getWizardStepList(RuleExecCaseTypeEnum type) {
        if (type == RuleExecCaseTypeEnum.RULE) {
            return ruleList;
        } else if (type == RuleExecCaseTypeEnum.RANGE) {
            return rangeList;
        }
        // NONE and null get a new empty list.
        return new ArrayList<>(0);
    }
}
