/*
 * Converts a date-type rule function both ways, between the editor's token form (a FormulaPojo
 * with sub-tokens) and a RuleFunction whose parameters live in a value map. Reading from tokens
 * packs either a nested child function or the budget-period member numbers and date text into that
 * map. Writing back rebuilds the tokens as a name token, an opening bracket, at most one parameter
 * token and a closing bracket. Nested functions are converted recursively through RuleJsUtils in
 * both directions.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Holds no state apart from the static logger, so one instance can serve any number of
 * conversions.
 */
public class DTFunctionConvert implements IFunctionConvert {

    private static final Log log = LogFactory.getLog(DTFunctionConvert.class);

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        // The tool enum key picks the RuleFunction type from the factory. The key and the display
        // string are copied straight from the token.
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        // The map is attached before it is filled. The puts below all write into this same map
        // object.
        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // A child token means the parameter is itself a function. It is converted recursively,
        // flagged with childIsFun, and stored as JSON under the member-function key, and the scan
        // of plain sub-tokens is skipped.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put(FunctionItemEnum.MEMBERFUN.getKey(), SerializationUtils.toJsonString(childFun));
        } else {
            StringBuilder memberNumber = new StringBuilder();
            // Starts at index 2 to skip the first two sub-tokens, which in lists built by
            // convertToFormulaPojo begin with the @name token. Member tokens are collected by
            // number. An indivisible token sets the date-time value, and a later one overwrites an
            // earlier one. Other types, such as the bracket text, are ignored.
            for (int i = 2; i < subFormulaPojoList.size(); i++) {
                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                if ("member".equals(memberFormulaPojo.getTypeString())) {
                    memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
                } else if ("indivisible".equals(memberFormulaPojo.getTypeString())) {
                    allValues.put(FunctionItemEnum.DATETIME.getKey(), memberFormulaPojo.getValueString());
                }
            }
            // Drops the trailing comma: members P1 and P2 build "P1,P2,", which is stored as
            // "P1,P2". With no member tokens the period key is never put.
            if (memberNumber.length() > 0) {
                memberNumber.setLength(memberNumber.length() - 1);
                allValues.put(FunctionItemEnum.PERIOD.getKey(), memberNumber.toString());
            }
        }

        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        // Each call gives the result token a fresh uuid, so converting the same function twice
        // yields tokens with different ids.
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> subFormulaPojoList = new ArrayList<FormulaPojo>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        // The first sub-token shows @ plus the function name and names the callback that opens the
        // function edit page. The parameter tokens follow the opening bracket added next.
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllValues();
        // 变量
        Map<String, DynamicObject> variableMap = ReportVarUtil.queryAllVariable(modelCacheHelper.getModelobj().getId());

        // Parameter kinds are tried in enum declaration order, and kinds with no value are
        // skipped. The break below stops at the first kind that has a value, so at most one
        // parameter token is produced.
        DateFunctionParamEnum[] dfpes = DateFunctionParamEnum.values();
        for (DateFunctionParamEnum dateFunctionParamEnum : dfpes) {
            Object obj = allValues.get(dateFunctionParamEnum.getMemberKey());
            if (obj == null) {
                continue;
            }
            // A date value becomes a single indivisible token holding the raw value text.
            if (dateFunctionParamEnum.getKey().equals(DateFunctionParamEnum.Date.getKey())) {
                FormulaPojo dateFormulaPojo = new FormulaPojo();
                dateFormulaPojo.setTypeString("indivisible");
                dateFormulaPojo.setValueString(obj.toString());
                subFormulaPojoList.add(dateFormulaPojo);
            } else if (DateFunctionParamEnum.CurrMember.getKey().equals(dateFunctionParamEnum.getKey())) {
                // 当前成员
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(obj.toString());
                // The child function is rebuilt from its stored JSON and converted recursively. It
                // is kept as the child token, and its sub-tokens are also inlined between the
                // brackets.
                FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
                functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
                subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
            } else {
                FormulaPojo memberFormulaPojo = new FormulaPojo();
                memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
                memberFormulaPojo.setTypeString("member");

                //变量或者具体的成员
                if (TemplateVarCommonUtil.checkIsVar(obj.toString(), SysDimensionEnum.BudgetPeriod.getNumber())) {
                    // Variables are looked up by "<budget period dimension number>:<value>". A
                    // variable missing from the model's variable map aborts the whole conversion
                    // with a business exception naming the dimension and the value.
                    DynamicObject dynamicObject = variableMap.get(SysDimensionEnum.BudgetPeriod.getNumber() + ":" + obj);
                    if (dynamicObject == null) {
                        throw new KDBizException(ResManager.loadResFormat("维度(%1)变量成员(%2)不存在。", "EbExamineEditPlugin_56", "epm-eb-formplugin",
                                new Object[]{SysDimensionEnum.BudgetPeriod.getNumber(), obj.toString()}));
                    }
                    memberFormulaPojo.setMainMemberIdString(dynamicObject.getString("id"));
                    memberFormulaPojo.setValueString(dynamicObject.getString("name"));
                    memberFormulaPojo.setNumberString(dynamicObject.getString("number"));
                } else {
                    // A plain value is resolved as a budget period member from the model cache. If
                    // no member is found, the token is still added but carries only its uuid and
                    // type.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), obj.toString());
                    if (member != null) {
                        memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                        memberFormulaPojo.setValueString(member.getName());
                        memberFormulaPojo.setNumberString(member.getNumber());
                    }
                }
                subFormulaPojoList.add(memberFormulaPojo);
            }
            break;
        }
        // The closing bracket is appended even when no parameter kind had a value, giving just the
        // name token and "( )".
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }
}
