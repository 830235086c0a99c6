/*
 * Helpers for the rule editor's custom control. They send method calls to the front end and
 * convert between rule functions and the formula fragments (FormulaPojo) the editor displays. A
 * function fragment goes through a converter when one exists for its function name. Otherwise it
 * is packed as one whole fragment whose key, display text, name and JSON arguments round-trip
 * through ruleFunctionToFunctionFormulaPojo and functionFormulaPojoToRuleFunction. Other helpers
 * build a fresh rule row, execute-range drop-down items and text fragments, look up the view a
 * dimension uses in a business model, and check that the members a formula references still exist
 * in the model cache.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.functionEdit.convert.DTFunctionConvert;
import kd.epm.eb.formplugin.rulemanage.functionEdit.convert.IFunctionConvert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则编辑器（前端自定义控件）相关的公共方法：调用前端方法、公式片段的构造与转换、执行范围等。
 */
public class RuleJsUtils {

    /** 发给自定义控件的数据：要调用的前端方法 */
    public static final String KEY_METHOD = "method";
    /** 发给自定义控件的数据：方法参数 */
    public static final String KEY_ARGS = "args";
    /** 发给自定义控件的数据：前端处理完后回调后台的事件名 */
    public static final String KEY_CALLBACK = "callback";
    /** 发给自定义控件的数据：时间戳，保证每次数据都不同，前端才会响应 */
    public static final String KEY_TIMESTAMP = "timestamp";

    private RuleJsUtils() {
    }

    /**
     * 调用自定义控件的前端方法
     *
     * @param customControl 自定义控件
     * @param methodName    前端方法名
     * @param args          参数（一般为 json 串），可为空
     * @param callbackName  前端处理完后回调后台的事件名，可为空
     */
    public static void invokeCustom(Object customControl, String methodName, Object args, Object callbackName) {
        // The call is dropped silently when the target is not a CustomControl or no method name is
        // given; args and callbackName may be null and are sent as they are.
        if (!(customControl instanceof CustomControl) || StringUtils.isBlank(methodName)) {
            return;
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put(KEY_METHOD, methodName);
        data.put(KEY_ARGS, args);
        data.put(KEY_CALLBACK, callbackName);
        // nanoTime makes each payload differ from the previous one, so two identical calls in a
        // row still reach the front end as a change.
        data.put(KEY_TIMESTAMP, System.nanoTime());
        ((CustomControl) customControl).setData(data);
    }

    /**
     * 调用自定义控件的前端方法，不需要回调
     */
    public static void invokeCustom(Object customControl, String methodName, Object args) {
        // Same as the four-argument form with a null callback, so the front end gets no event name
        // to call back.
        invokeCustom(customControl, methodName, args, null);
    }

    /**
     * 新式函数（编辑器中拆成多个片段显示）的转换器，旧式函数没有
     */
    private static IFunctionConvert getFunctionConvert(String functionName) {
        // Only the Date function has a converter; any other name, including null, yields null, and
        // callers then fall back to the single-fragment form.
        if (RuleFunctionEnum.Date.getName().equals(functionName)) {
            return new DTFunctionConvert();
        }
        return null;
    }

    /**
     * 规则函数转为编辑器中的函数片段。
     * 旧式函数整体显示为一个片段：keyString 为函数标识，valueString 为显示文本，
     * toolEnumKeyString 为函数名，numberString 存函数参数（json）。
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(Object modelCacheHelper, IRuleFunction ruleFunction) {
        if (ruleFunction == null) {
            return null;
        }
        IFunctionConvert convert = getFunctionConvert(ruleFunction.getFunctionName());
        // A function with a converter is split into several fragments by it; the helper is cast,
        // so a non-null argument of another type throws ClassCastException.
        if (convert != null) {
            return convert.convertToFormulaPojo((IModelCacheHelper) modelCacheHelper, ruleFunction);
        }
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        formulaPojo.setTypeString("function");
        // newFun false marks the whole-function form, and functionFormulaPojoToRuleFunction relies
        // on this flag to bypass the converter when reading the fragment back.
        formulaPojo.setNewFun(false);
        formulaPojo.setToolEnumKeyString(ruleFunction.getFunctionName());
        formulaPojo.setKeyString(ruleFunction.getFunctionKey());
        formulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        formulaPojo.setNumberString(ruleFunction.getFunctionInfoStr());
        formulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        return formulaPojo;
    }

    /**
     * 业务模型下维度使用的视图
     */
    public static Long getViewId(Long modelIdLong, Long businessModelIdLong, String dimensionNumberString) {
        // A null or zero model or business model id, or a blank dimension number, returns null
        // without touching the model cache.
        if (!ObjUtils.notNullOrZero(modelIdLong) || !ObjUtils.notNullOrZero(businessModelIdLong)
                || StringUtils.isBlank(dimensionNumberString)) {
            return null;
        }
        Map<String, Long> viewMap = ModelCacheContext.getOrCreate(modelIdLong).getViewsByBusModel(businessModelIdLong);
        // The business model's view map is keyed by dimension number; a dimension missing from the
        // map, or a missing map, also gives null.
        return viewMap == null ? null : viewMap.get(dimensionNumberString);
    }

    /**
     * 等号片段
     */
    public static FormulaPojo getEqualsFormulaPojo() {
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        // A text fragment holding only the assignment sign, which checkFormulaFormat later
        // requires in every rule formula.
        formulaPojo.setTypeString("text");
        formulaPojo.setValueString("=");
        return formulaPojo;
    }

    /**
     * 编辑器中的函数片段转为规则函数
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCacheHelper, FormulaPojo formulaPojo) {
        if (formulaPojo == null) {
            return null;
        }
        String functionName = formulaPojo.getToolEnumKeyString();
        IFunctionConvert convert = getFunctionConvert(functionName);
        // The converter is used only when the fragment was also built in split form; a Date
        // fragment with newFun false is read back as a whole function.
        if (convert != null && formulaPojo.isNewFun()) {
            return convert.convertToFunction(modelCacheHelper, formulaPojo);
        }
        RuleFunction ruleFunction;
        // With stored JSON arguments the factory rebuilds the function from key, arguments and
        // name; without them a function is made from the name alone and the key is set afterwards.
        if (StringUtils.isNotBlank(formulaPojo.getNumberString())) {
            ruleFunction = RuleFunctionFactory.getFunction(formulaPojo.getKeyString(), formulaPojo.getNumberString(), functionName);
        } else {
            ruleFunction = RuleFunctionFactory.getFunction(functionName);
            ruleFunction.setFunctionKey(formulaPojo.getKeyString());
        }
        // In both branches the display text is taken from the fragment.
        ruleFunction.setFunctionShowStr(formulaPojo.getValueString());
        return ruleFunction;
    }

    /**
     * 一条新的空规则：只有体系、业务模型和主维度
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong, Long businessModelIdLong, String dimensionNumberString) {
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // The id is a fresh global long id held as a string; the row starts disabled, unsaved and
        // editable, with empty formula and range lists.
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(businessModelIdLong));
        ruleManageRowPojo.setDimensionNumberString(dimensionNumberString);
        // The selected dimension starts equal to the main dimension.
        ruleManageRowPojo.setSelectDimensionNumberString(dimensionNumberString);
        ruleManageRowPojo.setEnableBoolean(false);
        ruleManageRowPojo.setSavedInDbBoolean(false);
        ruleManageRowPojo.setReadOnlyBoolean(false);
        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(16));
        ruleManageRowPojo.setExecuterangePojoList(getExecuterangePojoList(ruleManageRowPojo));
        // The default execute range is computed from the row as filled in so far, so the ids,
        // dimension and lists above are already set when it runs.
        ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        return ruleManageRowPojo;
    }

    /**
     * 执行范围下拉列表；当前值不在可选项中时也列出（禁用），以便显示
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, String executerangeString) {
        List<ExecuterangePojo> executerangePojoList = getExecuterangePojoList(ruleManageRowPojo);
        // Example: if the row's stored value matches no item in the list, an extra disabled item
        // with that value is appended so the current choice can still be displayed; a blank value
        // adds nothing.
        if (StringUtils.isNotBlank(executerangeString)
                && executerangePojoList.stream().noneMatch(item -> executerangeString.equals(item.getValueString()))) {
            ExecuterangePojo executerangePojo = new ExecuterangePojo();
            executerangePojo.setValueString(executerangeString);
            executerangePojo.setDisabledBoolean(true);
            executerangePojoList.add(executerangePojo);
        }
        return executerangePojoList;
    }

    /**
     * 文本逐字拆成文本片段，例如 "(" 得到一个片段
     */
    public static Collection<? extends FormulaPojo> getTextFormulaPojoList(String text) {
        List<FormulaPojo> formulaPojoList = new ArrayList<>(16);
        // Null or empty text yields an empty list, never null.
        if (StringUtils.isEmpty(text)) {
            return formulaPojoList;
        }
        // Each character becomes its own text fragment, so "(a)" gives three fragments "(", "a"
        // and ")".
        for (int i = 0; i < text.length(); i++) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(text.substring(i, i + 1));
            formulaPojoList.add(formulaPojo);
        }
        return formulaPojoList;
    }

    /**
     * 公式中引用的主维度成员必须仍在体系中
     */
    public static void checkScopeOfMember(ModelPojo modelPojo) {
        // A null model, or one without rows, has nothing to check.
        if (modelPojo == null || CollectionUtils.isEmpty(modelPojo.getRuleManageRowPojoList())) {
            return;
        }
        for (RuleManageRowPojo ruleManageRowPojo : modelPojo.getRuleManageRowPojoList()) {
            // Rows without formula fragments, or without a non-zero model id, are skipped rather
            // than reported.
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())
                    || !ObjUtils.notNullOrZero(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()))) {
                continue;
            }
            // The model cache is fetched for each row, since each row carries its own model id.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                // Only member fragments with a main member id are checked; text, function and
                // other fragments pass unchecked.
                if (formulaPojo == null || !"member".equals(formulaPojo.getTypeString())
                        || StringUtils.isBlank(formulaPojo.getMainMemberIdString())) {
                    continue;
                }
                // The member is looked up by id in the row's main dimension.
                Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                        ObjUtils.getLong(formulaPojo.getMainMemberIdString()));
                // The first missing member stops the whole check with an error naming the row's
                // order number and the fragment's display text; later rows are not examined.
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则公式中的成员“%2”已不存在，请重新选择。",
                            "RuleJsUtils_0", "epm-eb-formplugin",
                            ruleManageRowPojo.getOrderNumberInteger(), formulaPojo.getValueString()));
                }
            }
        }
    }

    /**
     * 执行范围下拉列表：全部、仅明细、仅非明细
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
        return RuleUtils.getExecuterangePojoList();
    }
}
