/*
 * Maps a function name through RuleFunctionEnum to the matching RuleFunction subclass, and uses
 * the base class for names outside the seven handled kinds. The two getFunction overloads build
 * fresh objects: one from the name only, one that also parses settings JSON. fromJsonString reads
 * a whole serialized function as a plain RuleFunction. getRealFunction then moves its fields into
 * the matching subclass through toChildFun, which is how nested child functions stored in settings
 * regain their kind-specific behaviour.
 */
package kd.epm.eb.common.rule.ruleFunction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

import org.jetbrains.annotations.NotNull;

public class RuleFunctionFactory {


    /**
     * 生成基本的函数类型.
     *
     * @param functionName 函数名称
     * @return ruleFunction子函数
     */
    public static RuleFunction getFunction(@NotNull String functionName) {

        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum) {
            case Attribute:
                return new AttributeRuleFunction(functionName);
            case Sibling:
                return new SiblingRuleFunction(functionName);
            case Relative:
                return new RelativeRuleFunction(functionName);
            case Parent:
                return new ParentRuleFunction(functionName);
            case CurrMBR:
                return new CurrMBRRuleFunction(functionName);
            case List:
                return new ListRuleFunction(functionName);
            case Date:
                return new DateRuleFunction(functionName);
            default:
                return new RuleFunction(functionName);
        }
    }

    /**
     * Same mapping as the name-only overload, but each instance also gets its key and the settings
     * parsed from functionInfoStr; null gives an empty map.
     */
    public static RuleFunction getFunction(@NotNull String functionKey,String functionInfoStr, @NotNull String functionName) {

        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum) {
            case Attribute: return new AttributeRuleFunction(functionKey, functionInfoStr, functionName);
            case Sibling: return new SiblingRuleFunction(functionKey, functionInfoStr,functionName);
            case Relative: return new RelativeRuleFunction(functionKey, functionInfoStr, functionName);
            case Parent: return new ParentRuleFunction(functionKey, functionInfoStr, functionName);
            case CurrMBR: return new CurrMBRRuleFunction(functionKey, functionInfoStr, functionName);
            case List: return new ListRuleFunction(functionKey, functionInfoStr, functionName);
            case Date: return new DateRuleFunction(functionKey,functionInfoStr,functionName);
            default:
                return new RuleFunction(functionKey, functionInfoStr,functionName);
        }
    }

    public static RuleFunction fromJsonString(String funStr) {
       // Deserializing into the base class loses the concrete kind, so the result passes through
       // getRealFunction before any kind-specific method is used.
       RuleFunction ruleFunction = SerializationUtils.fromJsonString(funStr, RuleFunction.class);
        return getRealFunction(ruleFunction);
    }


    public static RuleFunction getRealFunction(RuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();

        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum) {
            case Attribute: return toChildFun(new AttributeRuleFunction(functionName), ruleFunction);
            case Sibling: return toChildFun( new SiblingRuleFunction(functionName),ruleFunction);
            case Relative: return toChildFun(new RelativeRuleFunction(functionName), ruleFunction);
            case Parent: return toChildFun(new ParentRuleFunction(functionName), ruleFunction);
            case CurrMBR: return toChildFun(new CurrMBRRuleFunction(functionName), ruleFunction);
            case List: return toChildFun(new ListRuleFunction(functionName), ruleFunction);
            case Date: return toChildFun(new DateRuleFunction(functionName),ruleFunction);
            // Names without a subclass get back the same instance, not a copy.
            default:
                return ruleFunction;
        }
    }

    private static RuleFunction toChildFun(RuleFunction childFun,RuleFunction ruleFunction) {
        childFun.setFunctionKey(ruleFunction.getFunctionKey());
        // Copies through the getter, so the subclass holds the '@'-prefixed display text.
        childFun.setFunctionShowStr(ruleFunction.getFunctionShowStr());
        childFun.setBizRuleId(ruleFunction.getBizRuleId());
        // The settings map is shared by reference, so a later setValue on either object changes
        // both.
        childFun.setAllVals(ruleFunction.getAllVals());
        return childFun;
    }
}
