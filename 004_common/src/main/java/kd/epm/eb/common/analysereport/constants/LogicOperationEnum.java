/*
 * Maps formula connectors and arithmetic operators between a word key such as "plus" and the
 * symbol "+" written in an expression. Two lookups convert in either direction and return null
 * when nothing matches.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * @description: 公式连接符 或 计算符
 */
public enum LogicOperationEnum {

    PLUS("plus","+"),
    SUBTRACT("subtract","-"),
    MULTIPLE("multiple","*"),
    DIVIDE("divide","/"),
    LEFTPARENTHESES("leftparentheses","("),
    RIGHTPARENTHESES("rightparentheses",")"),

    ;

    private final String number;

    private final String express;

    LogicOperationEnum(String number, String express){
        this.number = number;
        this.express = express;
    }

    public String getNumber() {
        return number;
    }

    public String getExpress() {
        return express;
    }

    /**
     * Matches number case-sensitively, so "plus" gives PLUS and "Plus" gives null.
     */
    public static LogicOperationEnum getLogicEnum(String number){

        for(LogicOperationEnum logicOperation : LogicOperationEnum.values()){
            if(logicOperation.number.equals(number)){
                return logicOperation;
            }
        }

        return null;
    }

    public static LogicOperationEnum getLogicEnumByExpress(String express){
        for(LogicOperationEnum logicOperation : LogicOperationEnum.values()){
            if(logicOperation.express.equals(express)){
                return logicOperation;
            }
        }

        return null;
    }

    /**
     * Only the four arithmetic operators give true; parentheses and null give false.
     */
    public static Boolean isCalculateOperation(LogicOperationEnum logicOperation){
        return PLUS== logicOperation || DIVIDE== logicOperation || MULTIPLE== logicOperation || SUBTRACT== logicOperation;
    }


}
