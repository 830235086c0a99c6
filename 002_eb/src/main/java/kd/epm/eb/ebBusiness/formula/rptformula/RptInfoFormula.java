/*
 * Evaluates rptinfo("field") by reading that field from the report entry for the template and
 * group. The DynamicObject overload returns null.
 */
package kd.epm.eb.ebBusiness.formula.rptformula;

import kd.bos.dataentity.entity.DynamicObject;

public class RptInfoFormula implements IFormula {

    @Override
    public <T> T getResult(String express,Long templateId,String groupId) {
        T result = null;
        String[] params = express.split("\"");
        // Exactly one quoted argument splits into three parts. Any other shape returns null.
        if (params.length == 3) {
            String field = params[1];
            result = RptFormulaUtil.getRptInfo(templateId, field,groupId);
        }
        return result;
    }

    @Override
    public <T> T getResult(String express, DynamicObject period, DynamicObject year, DynamicObject report) {
        return null;
    }
}
