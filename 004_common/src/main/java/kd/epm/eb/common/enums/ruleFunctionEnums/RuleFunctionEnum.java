/*
 * Defines the fixed catalogue of rule functions, each with a name, a short code, a category, a
 * localized description, an isCut flag and an enable flag. Static lookups find a constant by exact
 * name, either returning null or throwing on a miss. getFunctionsByType filters the catalogue by
 * category and enable flag. getFunctionsByParentFunName, childIsSetFun and childIsMembFun apply
 * case-insensitive name rules about which functions may be nested inside which.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RuleFunctionEnum {

    /**
     * Constant arguments are (name, shortName, category, description, isCut). A sixth argument,
     * where present, sets the enable flag.
     */
    Attribute("Attribute","AB", RuleFunctionTypeEnum.Relation, getAttribute(), true),//属性
    List("List","List", RuleFunctionTypeEnum.Relation, getList(), true),//列表
    Relative("Relative","RE", RuleFunctionTypeEnum.Relation, getRelative(), true),
    Sibling("Sibling","SL", RuleFunctionTypeEnum.Relation, getSibling(), true),
    Parent("Parent","PAR", RuleFunctionTypeEnum.Relation, getParent(), true),
    CurrMBR("CurrMBR","CMBR", RuleFunctionTypeEnum.Relation, getCurrMBR(), true),
    Count("Count","CT",RuleFunctionTypeEnum.Meth,getCount(), false),
    /**
     * Only this constant is built with enable set to false, so getFunctionsByType leaves it out
     * unless setEnable(true) is called first.
     */
    IsAttribute("IsAttribute","IA",RuleFunctionTypeEnum.Bool,getIsAttribute(), false,false),//属性过滤
    IsChild("IsChild","IC",RuleFunctionTypeEnum.Bool, getIsChild(), false),//是子集
    RecognitionP("RecognitionP","RP", RuleFunctionTypeEnum.Finance, getRecognitionP(), true),//合同款确认值
    RecognitionPC("RecognitionPC","RPC", RuleFunctionTypeEnum.Finance, getRecognitionPC(), true),
    RecognitionSP("RecognitionSP","RSP", RuleFunctionTypeEnum.Finance, getRecognitionSP(), true),
    Date("Date", "DT", RuleFunctionTypeEnum.DateFun, getDate(), true);//日期格式



    private String name;
    private RuleFunctionTypeEnum functionType;
    private MultiLangEnumBridge explain;
    private String shortName;
    /**
     * Read through isCut() and isCutFunction. It is true for the Relation, Finance and Date
     * constants and false for Count, IsAttribute and IsChild.
     */
    private boolean isCut;
    /**
     * Enum constants are JVM-wide singletons, so a change made through setEnable is seen by every
     * later caller in the process.
     */
    private boolean enable=true;

    RuleFunctionEnum(String name, String shortName, RuleFunctionTypeEnum functionType, MultiLangEnumBridge explain
            , boolean isCut) {
        this.name = name;
        this.functionType = functionType;
        this.explain = explain;
        this.name = name;
        this.shortName = shortName;
        this.isCut = isCut;
    }

    RuleFunctionEnum(String name, String shortName, RuleFunctionTypeEnum functionType, MultiLangEnumBridge explain
            , boolean isCut,boolean enable) {
        this.name = name;
        this.functionType = functionType;
        this.explain = explain;
        this.name = name;
        this.shortName = shortName;
        this.isCut = isCut;
        this.enable=enable;
    }


    /**
     * Each factory builds a new bridge from default text, a resource key and the "epm-eb-common"
     * project. The text is resolved only when getExplain runs, so the result follows the language
     * in effect at call time.
     */
    private static MultiLangEnumBridge getAttribute() {
        return new MultiLangEnumBridge("返回属性为指定属性的维度成员范围", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRelative() {
        return new MultiLangEnumBridge("返回指定维成员的所有下级明细成员", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getSibling() {
        return new MultiLangEnumBridge("返回指定维成员的所有兄弟成员不含自己", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCurrMBR() {
        return new MultiLangEnumBridge("返回当前成员", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getParent() {
        return new MultiLangEnumBridge("返回指定维成员的父项成员", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRecognitionPC() {
        return new MultiLangEnumBridge("返回合同签约收款/收入在特定期间内，每个预算期间的确认收入值", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRecognitionP() {
        return new MultiLangEnumBridge("返回合同签约收款/收入在特定期间内，每个预算期间的确认收入值", "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRecognitionSP() {
        return new MultiLangEnumBridge("返回合同签约收款/收入在指定预算期间的回款数。", "RuleFunctionEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getIsAttribute() {
        return new MultiLangEnumBridge("判断当前成员的自定义属性是否为当前指定的属性值，结果为真返回True，结果为假返回False", "RuleFunctionEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDate() {
        return new MultiLangEnumBridge("提供三种类型参数，单选，返回一种选项的标准日期格式", "RuleFunctionEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getIsChild() {
        return new MultiLangEnumBridge("判断当前成员是否为指定成员的子代，结果为真返回True，结果为假返回False", "RuleFunctionEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCount() {
        return new MultiLangEnumBridge("返回指定成员范围的个数。", "RuleFunctionEnum_4", "epm-eb-common");
    }
    private static MultiLangEnumBridge getList() {
        return new MultiLangEnumBridge("返回成员集合", "RuleFunctionEnum_6", "epm-eb-common");
    }

    /**
     * Linear scan in declaration order using exact, case-sensitive equals. A miss or a null name
     * returns null instead of throwing, which lets isCutFunction treat unknown names as false.
     */
    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        RuleFunctionEnum function = null;
        for (RuleFunctionEnum functionEnum : RuleFunctionEnum.values()) {
            if (functionEnum.getName().equals(name)) {
                function = functionEnum;
                break;
            }
        }
        return function;
    }

    /**
     * Same scan as getFunctionEnumByNameNoError, but a miss throws KDBizException with the
     * requested name placed in the localized message.
     */
    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        RuleFunctionEnum function = null;
        for (RuleFunctionEnum functionEnum : RuleFunctionEnum.values()) {
            if (functionEnum.getName().equals(name)) {
                function = functionEnum;
                break;
            }
        }
        if(function == null) {
            throw new KDBizException(ResManager.loadResFormat("没有该函数：%1"
                    , "RuleFunctionEnum_5", "epm-eb-common", name));
        }

        return function;
    }

    /**
     * A null type yields an empty list, and All matches every category. Disabled constants are
     * always skipped, and results keep declaration order. For example, Relation yields Attribute,
     * List, Relative, Sibling, Parent and CurrMBR.
     */
    public static List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum functionType) {
        List<RuleFunctionEnum> list = new ArrayList<>(16);
        if(functionType != null) {
            boolean isAllFunction = RuleFunctionTypeEnum.All == functionType;//是否获取全部函数
            for (RuleFunctionEnum functionEnum : RuleFunctionEnum.values()) {
                if ((isAllFunction || functionEnum.getFunctionType() == functionType) && functionEnum.isEnable()) {
                    list.add(functionEnum);
                }
            }
        }
        return list;
    }

    /**
     * 获取父函数中的子函数集合
     * 个别父函数对子函数要求严格
     *
     * @param parentFunName 父函数名
     * @return 子函数集合
     */
    public static List<RuleFunctionEnum> getFunctionsByParentFunName(String parentFunName) {

        // Names are compared case-insensitively, and each call returns a new mutable list. An
        // unrecognised or null parent name returns null rather than an empty list, so callers must
        // check for null. For example, "parent" yields [Parent, CurrMBR].
        if (Attribute.getName().equalsIgnoreCase(parentFunName)) {
            return Lists.newArrayList(Sibling, Relative, Parent, CurrMBR);

        } else if (Relative.getName().equalsIgnoreCase(parentFunName)) {
            return Lists.newArrayList(Attribute, Sibling, Parent, CurrMBR);

        } else if (Sibling.getName().equalsIgnoreCase(parentFunName)) {
            return Lists.newArrayList(Parent, CurrMBR);

        } else if (Parent.getName().equalsIgnoreCase(parentFunName)) {
            return Lists.newArrayList(Parent, CurrMBR);

        }else if (List.getName().equalsIgnoreCase(parentFunName)) {
            return Lists.newArrayList(Parent, CurrMBR);

        }
        return null;
    }

    /**
     * 子函数是不是set 函数 或者维度属性函数
     * @param funName 函数名
     * @return 如果是函数（可能非正标）
     */
    public static boolean childIsSetFun(String funName) {

        // Attribute is the only name that returns true, compared without regard to case.
        if (Attribute.getName().equalsIgnoreCase(funName)) {
            return true;
        } else return false;
    }


    /**
     * 子函数是不是member 函数 或者维度属性函数
     * @param funName 函数名
     * @return 如果是函数（可能非正标）
     */
    public static boolean childIsMembFun(String funName) {

        // Only Sibling, Relative and Parent return true. CurrMBR and List return false even though
        // they are Relation functions.
        if (Sibling.getName().equalsIgnoreCase(funName)
            || Relative.getName().equalsIgnoreCase(funName)
            || Parent.getName().equalsIgnoreCase(funName)) {
            return true;
        } else return false;
    }

    /**
     * An unknown or null name returns false instead of raising the error that
     * getFunctionEnumByName would throw.
     */
    public static boolean isCutFunction(String functionName) {
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(functionName);
        if(functionEnum == null) return false;
        return functionEnum.isCut;
    }

    public String getName() {
        return name;
    }

    public String getExplain() {
        return explain.loadKDString();
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isCut() {
        return isCut;
    }

    /**
     * Despite the parameter name, the argument is compared against function names, not category
     * keys. The match is exact and case-sensitive, so "recognitionp" returns false.
     */
    public static boolean isFIFunction(String functionType) {
        if(!RecognitionP.getName().equals(functionType) && !RecognitionPC.getName().equals(functionType) && !RecognitionSP.getName().equals(functionType)) {
            return false;
        }
        return true;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
