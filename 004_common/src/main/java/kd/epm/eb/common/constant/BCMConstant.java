/*
 * Gathers constants for consolidation-related code: the "epm" database route, default category
 * codes, the codes of eight preset business-rule scripts and eight report templates, fixed
 * BigDecimal values, form-show parameter keys, merge dialog types, variable names and prefixes,
 * and an unmodifiable list of fetch-type codes. The class cannot be built, because its only
 * constructor is private and throws. Display names for the preset rules are not stored in fields;
 * the getters fetch them through ResManager.loadKDString on each call, so the text follows the
 * language in effect at call time. Each name getter shares its report prefix (BS, PL or CF, with
 * or without FORMULA, FORMULA_EXECUTE or FORMULA_UNEXECUTE) with one PresetRule number and one
 * template number.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;

/**
 * 静态常量定义，尽量按业务分类归类，公共的则置顶，业务相关的归类到底部
 */
public final class BCMConstant {

    /**
     * 根节点层级
     */
    public static final int rootLevel = 1;

    /**
     * Private and throwing, so even a reflective call fails with IllegalStateException; the
     * message comes from resource key BCMConstant_0 in the epm-eb-common project.
     */
    private BCMConstant() {
        throw new IllegalStateException(
                ResManager.loadKDString("BCMConstant类为常量类，无法继承和实例化。",
                        "BCMConstant_0", "epm-eb-common"));
    }

    /**
     * 路由名称 epm, bcm, cal
     */
    public static final DBRoute DBROUTE = new DBRoute("epm");

    /**
     * 拉取维度时,最多返回维度个数.
     */
    public static final int MAX_DIMENSION_COUNT = 6;

    /**
     * 年度对应的最早年度
     */
    public static final int FIRST_YEAR = 1997;

    /**
     * 业务公式分组默认编码
     */
    public static final String FRONT_RULE_CAT_NUMBER = "FrontRuleCat";

    /**
     * 业务脚本分组脚本编码
     */
    public static final String BACK_SCRIPT_CAT_NUMBER = "BackScriptCat";

    /**
     * 从模板引入分类编码
     */
    public static final String FROM_TEMPLATE_CAT_NUMBER = "FromTemplateCat";
    /**
     * 资产负债表业务规则脚本
     */
    public static final String BS_BIZRULE_NUMBER = "PresetRule01";

    /**
     * 利润表业务规则脚本
     */
    public static final String PL_BIZRULE_NUMBER = "PresetRule02";

    /**
     * 现金流量表业务规则脚本
     */
    public static final String CF_BIZRULE_NUMBER = "PresetRule03";

    /**
     * 资产负债表（已执行新准则-携带取数公式）业务规则脚本
     */
    public static final String BS_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule04";

    /**
     * 资产负债表（未执行新准则-携带取数公式）业务规则脚本
     */
    public static final String BS_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule05";

    /**
     * 现金流量表（携带取数公式）业务规则脚本
     */
    public static final String CF_FORMULA_BIZRULE_NUMBER = "PresetRule06";

    /**
     * 利润表（已执行新准则-携带取数公式）业务规则脚本
     */
    public static final String PL_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule07";

    /**
     * 利润表（未执行新准则-携带取数公式）业务规则脚本
     */
    public static final String PL_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule08";

    /**
     * 资产负债表模板
     */
    public static final String BS_TEMPLATE_NUMBER = "BS";

    /**
     * 现金流量表
     */
    public static final String CF_TEMPLATE_NUMBER = "CF";

    /**
     * 利润表
     */
    public static final String PL_TEMPLATE_NUMBER = "PL";

    /**
     * 资产负债表（已执行新准则-携带取数公式）模板
     */
    public static final String BS_FORMULA_EXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_EXECUTE";

    /**
     * 资产负债表（未执行新准则-携带取数公式）模板
     */
    public static final String BS_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_UNEXECUTE";

    /**
     * 现金流量表（携带取数公式）模板
     */
    public static final String CF_FORMULA_TEMPLATE_NUMBER = "CF_FORMULA";

    /**
     * 利润表（已执行新准则-携带取数公式）模板
     */
    public static final String PL_FORMULA_EXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_EXECUTE";

    /**
     * 利润表（未执行新准则-携带取数公式）模板
     */
    public static final String PL_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_UNEXECUTE";

    /**
     * Name for PresetRule01 (BS_BIZRULE_NUMBER), looked up under key BCMConstant_1 with the
     * Chinese text passed alongside; keys 1 to 8 follow the order of PresetRule01 to PresetRule08.
     */
    public static String getBS_BIZRULE_NAME(){
        return   ResManager.loadKDString("资产负债表业务规则脚本",
                "BCMConstant_1", "epm-eb-common"); //资产负债表业务规则脚本
    }

    /**
     * Name for PresetRule02, the profit statement script, looked up under key BCMConstant_2.
     */
    public static String getPL_BIZRULE_NAME(){
        return    ResManager.loadKDString("利润表业务规则脚本",
                "BCMConstant_2", "epm-eb-common"); //利润表业务规则脚本
    }

    /**
     * Name for PresetRule03, the cash flow statement script, looked up under key BCMConstant_3.
     */
    public static String getCF_BIZRULE_NAME(){
        return  ResManager.loadKDString("现金流量表业务规则脚本",
                "BCMConstant_3", "epm-eb-common"); //现金流量表业务规则脚本
    }

    /**
     * Name for PresetRule04, the balance sheet script that carries fetch formulas under the new
     * standard, looked up under key BCMConstant_4.
     */
    public static String getBS_FORMULA_EXECUTE_BIZRULE_NAME(){
        return ResManager.loadKDString("资产负债表（已执行新准则-携带取数公式）业务规则脚本",
                "BCMConstant_4", "epm-eb-common"); //资产负债表（已执行新准则-携带取数公式）业务规则脚本
    }

    /**
     * Name for PresetRule05, the balance sheet script with fetch formulas where the new standard
     * is not applied, looked up under key BCMConstant_5.
     */
    public static String getBS_FORMULA_UNEXECUTE_BIZRULE_NAME(){
        return ResManager.loadKDString("资产负债表（未执行新准则-携带取数公式）业务规则脚本",
                "BCMConstant_5", "epm-eb-common"); //资产负债表（未执行新准则-携带取数公式）业务规则脚本
    }

    /**
     * Name for PresetRule06, the cash flow statement script with fetch formulas, looked up under
     * key BCMConstant_6.
     */
    public static String getCF_FORMULA_BIZRULE_NAME(){
        return ResManager.loadKDString("现金流量表（携带取数公式）业务规则脚本",
                "BCMConstant_6", "epm-eb-common"); //现金流量表（携带取数公式）业务规则脚本
    }

    /**
     * Name for PresetRule07, the profit statement script with fetch formulas under the new
     * standard, looked up under key BCMConstant_7.
     */
    public static String getPL_FORMULA_EXECUTE_BIZRULE_NAME(){
        return ResManager.loadKDString("利润表（已执行新准则-携带取数公式）业务规则脚本",
                "BCMConstant_7", "epm-eb-common"); //利润表（已执行新准则-携带取数公式）业务规则脚本
    }

    /**
     * Name for PresetRule08, the profit statement script with fetch formulas where the new
     * standard is not applied, looked up under key BCMConstant_8.
     */
    public static String getPL_FORMULA_UNEXECUTE_BIZRULE_NAME(){
        return ResManager.loadKDString("利润表（未执行新准则-携带取数公式）业务规则脚本",
                "BCMConstant_8", "epm-eb-common"); //利润表（未执行新准则-携带取数公式）业务规则脚本
    }

    /**
     * Built from "0.0", so its scale is 1. BigDecimal.equals compares scale as well as value, so
     * Zero.equals(BigDecimal.ZERO) is false while compareTo returns 0. Hundred and One below also
     * have scale 1, so compare them with compareTo as well.
     */
    public static final BigDecimal Zero = new BigDecimal("0.0");
    public static final BigDecimal Hundred = new BigDecimal("100.0");
    public static final BigDecimal One = new BigDecimal("1.0");
    public static final String CHECK_TEMP = "temp";
    public static final String CHECK_TEMP_NUMBER = "@TMP";

    public static final String FILTER = "filter";

    /**
     * Form-show parameter keys, all starting with "FormShowParam_", which carry the app number,
     * the dimension and the special-user flag respectively.
     */
    public static final String FSP_APPNUM = "FormShowParam_appNum";
    public static final String FSP_DIM = "FormShowParam_dimension";
    public static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";

    /**
     * Codes of the six merge dialog kinds; each value is the upper-case text of its constant's
     * suffix, e.g. MERGE_DIALOGtYPE_SUM holds "SUM".
     */
    public static final String MERGE_DIALOGtYPE_CAL = "CAL";
    public static final String MERGE_DIALOGtYPE_CONVERT = "CONVERT";
    public static final String MERGE_DIALOGtYPE_SUM = "SUM";
    public static final String MERGE_DIALOGtYPE_CONTRIBUTE = "CONTRIBUTE";
    public static final String MERGE_DIALOGtYPE_MERGEONE = "MERGEONE";
    public static final String MERGE_DIALOGtYPE_BACK = "BACK";

    public static final String BASECURRENCY = "BaseCurrency";

    public static final String BASEYEARVAR="varbaseforeb";
    public static final String CON_HEADJSON="varjsonforeb";
    public static final String CON_YEARVARPREFIX = "@Y";
    public static final String CON_TYPEVARPREFIX = "@D";
    public static final String CON_VERSTIONVARPREFIX = "@V";


    /**
     * 报表dataprovider用：异步打开表单时打开公式编辑器需要获取查表和编号、集团
     */
    public static final String CACHE_NODE_PREFIX = "cache_node_prefix";

    /**
     * 走一个线程时，的dataprovider打开数据集或者加载的数据，
     * 的dataprovider，根据线程id，构建每个报表自己的数据集，避免公用数据集报错
     */
    public static final String ALL_IN_ONE_THREAD = "all_in_one_thread";

    /**
     * 保存空模板的占位json
     */
    public static final String EMPTY_SPREADJSON = "base64H4sIAAAAAAAAA6VSTUsDMRD9KzLnUtKilxxtES9aUPSe7s62wWlSkmw/KD0WQenJXyB4EITePPpvXMF/4STd1oMeBC9J5k3y3sybLGCCzmtrQEKr3RRNAQ1QRHZ65dF1nRp0nR2DLBR5rDMdawLOwhmacp8Iqn8ZnB5fa6/7hHvcDxGDB7mAj9dNdff8ebuuntbV40u1WkXUqBFf/i3ZABelShNAtoUQDcgslSNTQ0dtriYLeoIXdgqytYs6lkAeckFDTMy9otAZMluugoqKORaqpNDl8NzmGCEf5pQOhY3UbMR4dlBt7t/fHqBmOtlmjm0+Z4hsdoN53eRyuUy1nqLK2bI/yPxgTBTc3n8pPBKyC9Ykx0VcXO3Ot5mtJJVM4n0H8mtCMwjD7Xk7aCTq8f8oKJLUE9UmxxlIwYJfmMo91j0CAAA=";

    /**
     * 常见取值类型的编码
     */
    public static final List<String> FETCHTYPE_NUMBER = Collections.unmodifiableList(Arrays.asList(
            //年
            "CY", "JFCY", "DFCY", "C",
            //年累计
            "AC", "JC", "DC",
            //月
            "Y", "AY", "JY", "DY",
            "QMJF", "QMDF", "FS",
            "SY", "JF", "DF", "LJ",
            "SL", "JL", "DL", "QC", "QY", "QJF", "QDF", "QJL", "QDL"));

    /**
     * 缓存
     */
    public static final String INVCHANGEFORMULACACHE = "invchangeformulacache";
    /**
     * 维度标志
     */
    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";
}
