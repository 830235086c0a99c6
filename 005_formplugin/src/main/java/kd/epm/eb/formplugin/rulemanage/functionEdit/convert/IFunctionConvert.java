package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * 规则函数在编辑器形式与保存形式之间的转换
 */
public interface IFunctionConvert {

    /**
     * 编辑器中的函数（FormulaPojo 树）转为可保存的规则函数
     */
    IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo);

    /**
     * 规则函数转为编辑器中显示的函数（FormulaPojo 树）
     */
    FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction);
}
