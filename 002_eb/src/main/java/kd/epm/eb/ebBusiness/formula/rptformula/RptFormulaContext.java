/*
 * Picks an IFormula from the function name before the first "(" and keeps the arguments that the
 * formula needs. The template constructor maps rptinfo and rptdate to the template-based
 * evaluators. The year/period/report constructor maps only rptdate, to YearPeriodRPTFormula.
 * getResult calls the overload that matches the chosen evaluator.
 */
package kd.epm.eb.ebBusiness.formula.rptformula;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

public class RptFormulaContext {

    private IFormula formula;
    private String express;
    private Long templateId;
    private String groupId;
    private DynamicObject period;
    private DynamicObject year;
    private DynamicObject report;

    /**
     * 兼容旧的公式解析
     * @param express
     * @param templateId
     */
    public RptFormulaContext(String express, Long templateId, String groupId){
        this.express = express;
        this.templateId = templateId;
        this.groupId = groupId;
        // The expression must contain "(", or indexOf returns -1 and substring throws. An
        // unmatched name leaves formula null, and getResult then throws.
        switch (express.substring(0, express.indexOf('(')).toLowerCase(Locale.getDefault())) {
            case "rptinfo":
                this.formula = new RptInfoFormula();
                break;
            case "rptdate":
                this.formula = new RptDateFormula();
                break;
            default:
        }
    }


    /**
     * 新的年、期间、编制期间时间处理公式解析
     * @param express
     */
    public RptFormulaContext(String express, DynamicObject year, DynamicObject period, DynamicObject report){
        this.express = express;
        this.period = period;
        this.year = year;
        this.report = report;

        switch (express.substring(0, express.indexOf('(')).toLowerCase(Locale.getDefault())) {

            case "rptdate":
                this.formula = new YearPeriodRPTFormula();
                break;
            default:
        }
    }


    public <T> T getResult(){
        // Only YearPeriodRPTFormula is evaluated from year, period and report. Every other formula
        // is evaluated from template and group.
        if(formula instanceof YearPeriodRPTFormula){
            return formula.getResult(express,year, period, report);
        }
        return formula.getResult(express,templateId, groupId);
    }

}
