/*
 * Defines the rule editor's palette of operators and functions as a two-level tree. COMPUTE, LOGIC
 * and ALL are root groups with no parent, five sub-groups sit under ALL, and each leaf tool points
 * to its group through parent. Each entry carries a lookup code and a localized label, and leaves
 * that insert text also carry a template in showStr. Callers get the roots or the children of a
 * group through getToolsByParentKey, which hides entries whose visable flag is false, and map a
 * code back to its entry with getToolEnumByKey. Two more predicates classify a tool for range
 * handling and for page display.
 */
package kd.epm.eb.common.rule.edit;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.EnumUtils;

public enum ToolEnum {

    /**
     * Group entries use the two-argument constructor, so parent and showStr stay null and visable
     * stays true. Every parent passed below must be declared earlier, because Java rejects a
     * forward reference to a later constant in these arguments.
     */
    COMPUTE("comppute", new MultiLangEnumBridge("计算符号", "ToolEnum_0", "epm-eb-formplugin")),
    ADD("add", new MultiLangEnumBridge("+", "", ""), COMPUTE, "+"),
    SUB("sub", new MultiLangEnumBridge("-", "", ""), COMPUTE, "-"),
    MUL("mul", new MultiLangEnumBridge("*", "", ""),COMPUTE, "*"),
    DIV("div", new MultiLangEnumBridge("/", "", ""),COMPUTE, "/"),
    LBRA("lbra", new MultiLangEnumBridge("(", "", ""),COMPUTE, "("),
    RBRA("rbra", new MultiLangEnumBridge(")", "", ""),COMPUTE, ")"),

    LOGIC("logic", new MultiLangEnumBridge("逻辑符号", "ToolEnum_1", "epm-eb-formplugin")),
    IF("if", new MultiLangEnumBridge("IF", "", ""), LOGIC, "IF( , , )"),
    AND("and", new MultiLangEnumBridge("AND", "", ""), LOGIC,"AND( , )"),
    OR("or", new MultiLangEnumBridge("OR", "", ""),LOGIC,"OR( , )"),
    BIG("big", new MultiLangEnumBridge(">", "", ""),LOGIC,">"),
    SMALL("small", new MultiLangEnumBridge("<", "", ""),LOGIC,"<"),
    EQUAL("equal", new MultiLangEnumBridge("=", "", ""),LOGIC,"="),
    BEQUAL("bequal", new MultiLangEnumBridge(">=", "", ""),LOGIC,">="),
    SEQUAL("sequal", new MultiLangEnumBridge("<=", "", ""),LOGIC,"<="),
    NEQUAL("nequal", new MultiLangEnumBridge("<>", "", ""),LOGIC,"<>"),

    ALL(RuleFunctionTypeEnum.All.getKey(), new MultiLangEnumBridge("函数", "ToolEnum_2", "epm-eb-formplugin")),

    //关系函数
    Relation(RuleFunctionTypeEnum.Relation.getKey(), new MultiLangEnumBridge("关系函数", "RuleFunctionTypeEnum_2", "epm-eb-common"), ALL),
    BOOL(RuleFunctionTypeEnum.Bool.getKey(), new MultiLangEnumBridge("布尔函数", "RuleFunctionTypeEnum_2", "epm-eb-common"), ALL),
    MATH(RuleFunctionTypeEnum.Meth.getKey(), new MultiLangEnumBridge("数学函数", "RuleFunctionTypeEnum_3", "epm-eb-common"), ALL),
    FINANCE(RuleFunctionTypeEnum.Finance.getKey(), new MultiLangEnumBridge("财务函数", "RuleFunctionTypeEnum_1", "epm-eb-common"), ALL),
    /**
     * DateFun is built with visable false, so getToolsByParentKey with ALL's code leaves it out.
     * Its own children can still be listed by passing "DateFun".
     */
    DateFun("DateFun", new MultiLangEnumBridge("日期函数", "RuleFunctionTypeEnum_1", "epm-eb-common"), ALL, true),

    //Relation function
    Attribute(RuleFunctionEnum.Attribute.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Attribute.getName(), "", ""), Relation),
    /**
     * List and the other entries backed by RuleFunctionEnum names are built without showStr, so
     * getShowStr returns null for them.
     */
    List(RuleFunctionEnum.List.getName(), new MultiLangEnumBridge(RuleFunctionEnum.List.getName(), "", ""), Relation),
    Relative(RuleFunctionEnum.Relative.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Relative.getName(), "", ""), Relation),
    Sibling(RuleFunctionEnum.Sibling.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Sibling.getName(), "", ""), Relation),
    Parent(RuleFunctionEnum.Parent.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Parent.getName(), "", ""), Relation),
    CurrMBR(RuleFunctionEnum.CurrMBR.getName(), new MultiLangEnumBridge(RuleFunctionEnum.CurrMBR.getName(), "", ""), Relation),
    /**
     * IsChild and Count sit in the relation block but are attached to BOOL and MATH, so they are
     * listed under those groups and not under Relation.
     */
    IsChild(RuleFunctionEnum.IsChild.getName(), new MultiLangEnumBridge(RuleFunctionEnum.IsChild.getName(), "", ""), BOOL),
    Count(RuleFunctionEnum.Count.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Count.getName(), "", ""), MATH),

    // Mathematical function
    ROUND("round", new MultiLangEnumBridge("Round", "", ""),MATH, "@Round( , )"),
    SumRange("SumRange", new MultiLangEnumBridge("SumRange", "", ""),MATH, "@SumRange( , )"),
    ABS("ABS", new MultiLangEnumBridge("ABS", "", ""),MATH, "@ABS( )"),
    AVGRange("AVGRange", new MultiLangEnumBridge("AVGRange", "", ""),MATH, "@AVGRange( , )"),
    AVGRangeS("AVGRangeS", new MultiLangEnumBridge("AVGRangeS", "", ""),MATH, "@AVGRangeS( , )"),
    Max("Max", new MultiLangEnumBridge("Max", "", ""),MATH, "@Max( , )"),
    MaxRange("MaxRange", new MultiLangEnumBridge("MaxRange", "", ""),MATH, "@MaxRange( , )"),
    Min("Min", new MultiLangEnumBridge("Min", "", ""),MATH, "@Min( , )"),
    MinRange("MinRange", new MultiLangEnumBridge("MinRange", "", ""),MATH, "@MinRange( , )"),

    //Financial function
    IRR("IRR", new MultiLangEnumBridge("IRR", "", ""),FINANCE, "@IRR( , ,10%)"),
    NPV("NPV", new MultiLangEnumBridge("NPV", "", ""),FINANCE, "@NPV( , , )"),

    //Date function
    Date("Date", new MultiLangEnumBridge("Date", "", ""), DateFun),
    /**
     * DateDif, Year and Month are built with visable false, so getToolsByParentKey("DateFun")
     * returns only Date, yet isShowInPage still reports these three as true.
     */
    DateDif("DateDif", new MultiLangEnumBridge("DateDif", "", ""), DateFun,"@DateDif( , , 'D')", true),
    Year("Year", new MultiLangEnumBridge("Year", "", ""), DateFun,"@Year( )", true),
    Month("Month", new MultiLangEnumBridge("Month", "", ""), DateFun,"@Month( )", true);

    /**
     * Key matched by getToolEnumByKey and, when this entry is a parent, by getToolsByParentKey.
     */
    private String code;
    private MultiLangEnumBridge name;
    private ToolEnum parent;
    private String showStr;

    /**
     * Stays true unless a constructor receives false, and entries set to false are skipped by
     * getToolsByParentKey.
     */
    private boolean visable = true;

    ToolEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    ToolEnum(String code, MultiLangEnumBridge name, ToolEnum parent) {
        this.code = code;
        this.name = name;
        this.parent = parent;
    }


    ToolEnum(String code, MultiLangEnumBridge name, ToolEnum parent, boolean visable) {
        this.code = code;
        this.name = name;
        this.parent = parent;
        this.visable = visable;
    }


    ToolEnum(String code, MultiLangEnumBridge name, ToolEnum parent, String showStr) {
        this.code = code;
        this.name = name;
        this.parent = parent;
        this.showStr = showStr;
    }

    ToolEnum(String code, MultiLangEnumBridge name, ToolEnum parent, String showStr, boolean visable) {
        this.code = code;
        this.name = name;
        this.parent = parent;
        this.showStr = showStr;
        this.visable = visable;
    }


    public String getCode() {
        return code;
    }

    public String getName() {
        // Asks the bridge for the label on each call instead of storing the text.
        return name.loadKDString();
    }

    public ToolEnum getParent() {
        return parent;
    }

    public String getShowStr(){
        return showStr;
    }

    /**
     * Scans in declaration order and returns the first entry whose code equals key, or null when
     * none matches.
     */
    public static ToolEnum getToolEnumByKey(String key){
        ToolEnum toolEnum =null;
        for( ToolEnum tool: values()){
            if(tool.code.equals(key)){
                toolEnum = tool;
                break;
            }
        }
        return toolEnum;
    }

    public static List<ToolEnum> getToolsByParentKey(String parentKey){
        List<ToolEnum> tools = new ArrayList<>(16);
        for( ToolEnum tool: values()){
            // When StringUtils.isEmpty accepts parentKey, only visible roots are collected: here
            // COMPUTE, LOGIC and ALL. The continue keeps this branch from reaching the parent
            // comparison.
            if(StringUtils.isEmpty(parentKey)){
                if(tool.parent == null && tool.visable){
                    tools.add(tool);
                }
                continue;
            }
            // Otherwise a tool matches on its parent's code string, so passing "comppute" returns
            // ADD through RBRA in declaration order.
            if(tool.parent!= null && tool.parent.getCode().equals(parentKey) && tool.visable){
                tools.add(tool);
            }
        }
        return tools;
    }



    public static boolean rangeFunctionBoolean(ToolEnum parentToolEnum){
        if(parentToolEnum == null){
            return false;
        }
        // In this argument list, List is the ToolEnum constant and not java.util.List, because a
        // variable name takes precedence over a type name inside an expression.
        return Lists.newArrayList(SumRange, List, AVGRange, AVGRangeS, MaxRange,
                MinRange, IRR, NPV, Date).contains(parentToolEnum);
    }

    /**
     *  是否显示在page页面
     */
    public boolean isShowInPage() {
        // This is true for every child of LOGIC (IF through NEQUAL) and for the listed leaves.
        // LOGIC itself has no parent and is not listed, so it yields false, as do the COMPUTE
        // children. visable is not checked.
        return getParent() == LOGIC
                || EnumUtils.equalsAny(this, ROUND, SumRange, ABS, AVGRange,
                    AVGRangeS, Max, MaxRange, Min, MinRange, IRR, NPV, Date, Month, Year, DateDif);
    }
}
