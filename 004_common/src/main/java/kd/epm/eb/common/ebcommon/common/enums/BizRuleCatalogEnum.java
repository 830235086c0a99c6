/*
 * Defines a fixed tree of business-rule catalog nodes, each with a localized label, a code, the
 * code of its parent and its depth. The tree is encoded only by the parent strings. These point at
 * another constant's number rather than at its enum name, so walking upward means matching parent
 * against getNumber() across the constants. Root is the only node with a null parent and level 0,
 * and every other level is one more than its parent's level. Labels come from private factory
 * methods that build MultiLangEnumBridge objects when the constants initialize, and getName turns
 * them into text on demand.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Constants are declared parent before child, for example CC (level 1), then PC (2), then IRpt,
 * Tra and CS (3). The deepest branch is Root, CT, EJET, SEJE, SEICA, at level 4.
 */
public enum BizRuleCatalogEnum {
    /**
     * 全部
     */
    Root(getRoot(), "root", null, 0),
    /**
     * 通用
     */
    Normal(getNormal(), "Normal", "root", 1),
    /**
     * 年结
     */
    BFLY(getBFLY(), "BFLY", "root", 1),
    /**
     * 合并贡献
     */
    CC(getCC(), "CC", "root", 1),
    /**
     * 比例合并
     */
    PC(getPC(), "PC", "CC", 2),
    /**
     * 个别报表
     */
    IRpt(getIRpt(), "IRpt", "PC", 3),
    /**
     * 折算
     */
    Tra(getTra(), "Tra", "PC", 3),
    /**
     * 合并报表
     */
    CS(getCS(), "CS", "PC", 3),
    /**
     * 抵销
     */
    EJE(getEJE(), "EJE", "CC", 2),
    /**
     * 往来类
     */
    EICA(getEICA(), "EICA", "EJE", 3),
    /**
     * 交易类
     */
    EIT(getEIT(), "EIT", "EJE", 3),
    /**
     * 投资类
     */
    EOE(getEOE(), "EOE", "EJE", 3),
    /**
     * 现金流类
     */
    ECF(getECF(), "ECF", "EJE", 3),
    /**
     * 其它
     */
    EOther(getEOther(), "EOther", "EJE", 3),
    /**
     * 调整
     */
    ADJ(getADJ(), "ADJ", "CC", 2),
    /**
     * 合并汇总
     */
    CT(getCT(), "CT", "root", 1),
    /**
     * 合并录入
     */
    CSTE(getCSTE(), "CSTE", "CT", 2),
    /**
     * 报表汇总
     */
    SIRpt(getSIRpt(), "SIRpt", "CT", 2),
    /**
     * 调整汇总
     */
    ADJT(getADJT(), "ADJT", "CT", 2),
    /**
     * 子公司调整
     */
    SADJ(getSADJ(), "SADJ", "ADJT", 3),
    /**
     * 合并单元调整
     */
    DADJ(getDADJ(), "DADJ", "ADJT", 3),
    /**
     * 抵销汇总
     */
    EJET(getEJET(), "EJET", "CT", 2),
    /**
     * 子公司抵销
     */
    SEJE(getSEJE(), "SEJE", "EJET", 3),
    /**
     * 往来类
     */
    SEICA(getSEICA(), "SEICA", "SEJE", 4),
    /**
     * 交易类
     */
    SEIT(getSEIT(), "SEIT", "SEJE", 4),
    /**
     * 投资类
     */
    SEOE(getSEOE(), "SEOE", "SEJE", 4),
    /**
     * 现金流类
     */
    SECF(getSECF(), "SECF", "SEJE", 4),
    /**
     * 其它
     */
    SEOther(getSEOther(), "SEOther", "SEJE", 4),
    /**
     * 合并单元抵销
     */
    DEJE(getDEJE(), "DEJE", "EJET", 3);

    /**
     * Holds a bridge built from a resource key and Chinese text, not the resolved label; getName
     * turns it into text.
     */
    private MultiLangEnumBridge name;

    /**
     * Code that parent links and getNumberSet use as this node's identity. It equals the constant
     * name for every constant except Root, whose code is lowercase "root".
     */
    private String number;

    /**
     * Number of the parent node, null only for Root; for example SEICA points at "SEJE", whose own
     * parent is "EJET".
     */
    private String parent;

    /**
     * Depth from Root, from 0 to 4, kept in step with the parent chain by hand: DEJE to EJET to CT
     * to root gives 3.
     */
    private int level;

    BizRuleCatalogEnum(MultiLangEnumBridge name, String number, String parent, int level) {
        this.name = name;
        this.number = number;
        this.parent = parent;
        this.level = level;
    }


    public int getLevel() {
        return level;
    }


    /**
     * Returns the text produced by the bridge's loadKDString. Compare nodes by constant or
     * getNumber rather than by this label, since, for example, SEICA and EICA build identical
     * bridges.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Collects the code of every constant into a new HashSet on each call, so a caller can modify
     * the result without affecting other callers. Iteration order is not declaration order. The
     * codes are all distinct, so the set holds one entry per constant, with Root included as
     * "root".
     */
    public static Set<String> getNumberSet()
    {
        BizRuleCatalogEnum[] es = BizRuleCatalogEnum.class.getEnumConstants();
        Set<String> set = new HashSet<>(es.length);
        for ( BizRuleCatalogEnum bizRuleCatalogEnum  : es) {
            set.add(bizRuleCatalogEnum.getNumber());
        }
        return set;
    }

    /**
     * Each factory pairs Chinese text with a resource key and the epm-eb-common project, giving
     * every constant its own bridge instance.
     */
    private static MultiLangEnumBridge getRoot() {
        return new MultiLangEnumBridge("全部","BizRuleCatalogEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getNormal() {
        return new MultiLangEnumBridge("通用","BizRuleCatalogEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getBFLY() {
        return new MultiLangEnumBridge("年结","BizRuleCatalogEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getCC() {
        return new MultiLangEnumBridge("合并贡献","BizRuleCatalogEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getPC() {
        return new MultiLangEnumBridge("比例合并","BizRuleCatalogEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getIRpt() {
        return new MultiLangEnumBridge("个别报表","BizRuleCatalogEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getTra() {
        return new MultiLangEnumBridge("折算","BizRuleCatalogEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getCS() {
        return new MultiLangEnumBridge("合并报表","BizRuleCatalogEnum_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getEJE() {
        return new MultiLangEnumBridge("抵销","BizRuleCatalogEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getEICA() {
        return new MultiLangEnumBridge("往来类","BizRuleCatalogEnum_10","epm-eb-common");
    }

    private static MultiLangEnumBridge getEIT() {
        return new MultiLangEnumBridge("交易类","BizRuleCatalogEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getEOE() {
        return new MultiLangEnumBridge("投资类","BizRuleCatalogEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getECF() {
        return new MultiLangEnumBridge("现金流类","BizRuleCatalogEnum_13","epm-eb-common");
    }

    private static MultiLangEnumBridge getEOther() {
        return new MultiLangEnumBridge("其他","BizRuleCatalogEnum_14","epm-eb-common");
    }

    private static MultiLangEnumBridge getADJ() {
        return new MultiLangEnumBridge("调整","BizRuleCatalogEnum_15","epm-eb-common");
    }

    private static MultiLangEnumBridge getCT() {
        return new MultiLangEnumBridge("合并汇总","BizRuleCatalogEnum_16","epm-eb-common");
    }

    private static MultiLangEnumBridge getCSTE() {
        return new MultiLangEnumBridge("合并录入","BizRuleCatalogEnum_17","epm-eb-common");
    }

    private static MultiLangEnumBridge getSIRpt() {
        return new MultiLangEnumBridge("报表汇总","BizRuleCatalogEnum_18","epm-eb-common");
    }

    private static MultiLangEnumBridge getADJT() {
        return new MultiLangEnumBridge("调整汇总","BizRuleCatalogEnum_19","epm-eb-common");
    }

    private static MultiLangEnumBridge getSADJ() {
        return new MultiLangEnumBridge("子公司调整","BizRuleCatalogEnum_20","epm-eb-common");
    }

    private static MultiLangEnumBridge getDADJ() {
        return new MultiLangEnumBridge("合并单元调整","BizRuleCatalogEnum_21","epm-eb-common");
    }

    private static MultiLangEnumBridge getEJET() {
        return new MultiLangEnumBridge("抵销汇总","BizRuleCatalogEnum_22","epm-eb-common");
    }

    private static MultiLangEnumBridge getSEJE() {
        return new MultiLangEnumBridge("子公司抵销","BizRuleCatalogEnum_23","epm-eb-common");
    }

    /**
     * SEICA through SEOther reuse the resource keys and texts of EICA through EOther
     * (BizRuleCatalogEnum_10 to _14). Their labels therefore match those nodes, and they differ
     * only in number, parent and level.
     */
    private static MultiLangEnumBridge getSEICA() {
        return new MultiLangEnumBridge("往来类","BizRuleCatalogEnum_10","epm-eb-common");
    }
    private static MultiLangEnumBridge getSEIT() {
        return new MultiLangEnumBridge("交易类","BizRuleCatalogEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getSEOE() {
        return new MultiLangEnumBridge("投资类","BizRuleCatalogEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getSECF() {
        return new MultiLangEnumBridge("现金流类","BizRuleCatalogEnum_13","epm-eb-common");
    }

    private static MultiLangEnumBridge getSEOther() {
        return new MultiLangEnumBridge("其他","BizRuleCatalogEnum_14","epm-eb-common");
    }

    private static MultiLangEnumBridge getDEJE() {
        return new MultiLangEnumBridge("合并单元抵销","BizRuleCatalogEnum_24","epm-eb-common");
    }
}
