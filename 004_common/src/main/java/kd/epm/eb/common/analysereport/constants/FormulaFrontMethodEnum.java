/*
 * Holds a fixed set of camel-case method-name strings, such as "addNode" or "focusFormula", which
 * getMethodName returns unchanged; the final field keeps each name fixed after construction.
 */
package kd.epm.eb.common.analysereport.constants;

public enum FormulaFrontMethodEnum {
    ADDNODE("addNode"),
    DELETENODE("deleteNode"),
    DELETEALLNODES("deleteAllNodes"),
    ADDFUNNODE("addFunNode"),
    GETFORMULA("getFormula"),
    INITFORMULA("initFormula"),
    SETUNABLEEDIT("setUnableEdit"),
    FOCUSFORMULA("focusFormula"),
    ;

    private final String methodName;

    FormulaFrontMethodEnum(String methodName){
        this.methodName  =  methodName;
    }

    public String getMethodName(){
        return this.methodName;
    }
}
