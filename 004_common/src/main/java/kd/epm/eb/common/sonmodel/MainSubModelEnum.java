/*
 * Lists the tabs of the main/sub model setup, each with a member-tree form key, a tab number, a
 * localized caption, an entity key and a sequence string from "1" to "6". The static finders scan
 * values() in declaration order and return the first match, or null if nothing matches. They
 * translate between these keys: sequence to tree key, entity or number, number to enum or tree
 * key, and tree key to number or enum. Establish has an empty tree key and an empty entity key, so
 * a lookup by an empty string resolves to it.
 */
package kd.epm.eb.common.sonmodel;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 主从模型tab枚举
 */
public enum MainSubModelEnum {

    /**
     * 建立
     */
    Establish("", "establish", getEstablish(), "", "1"),
    /**
     * 模板
     */
    Template("eb_mainsubtemplatelist", "Template", getTemplate(), "eb_templateentity", "2"),
    /**
     * 勾稽
     */
    Examine("eb_mainsubexaminelist", "Examine", getExamine(), "eb_examine", "3"),
    /**
     * 规则
     */
    Bizrule("eb_mainsubmodel_bizrule", "Bizrule", getBizrule(), "eb_bizruleset", "4"),
    /**
     * 维度
     */
    Entity("eb_mainsubdimension", "Entity", getEntityName(), "epm_entitymembertree", "5"),
    /**
     * 维度科目
     */
    Account("eb_mainsubmodel_dataset", "Account", getAccount(), "epm_accountmembertree", "6");

    /**
     * Set once in the constructor and never reassigned, though not declared final.
     */
    private String memberTreemodel;
    private String number;
    private MultiLangEnumBridge name;
    private String entity;
    private String dseq;

    /**
     * Each helper builds a new bridge from default text, a key of the form MainSubModelEnum_n and
     * a resource group. They are static methods, so the constant declarations above can call them
     * while the enum is being initialized.
     */
    private static MultiLangEnumBridge getAccount() {
        return new MultiLangEnumBridge("选择科目", "MainSubModelEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getEntityName() {
        return new MultiLangEnumBridge("选择组织", "MainSubModelEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizrule() {
        return new MultiLangEnumBridge("选择业务规则", "MainSubModelEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamine() {
        return new MultiLangEnumBridge("选择勾稽关系", "MainSubModelEnum_3", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplate() {
        return new MultiLangEnumBridge("选择预算模板", "MainSubModelEnum_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getEstablish() {
        return new MultiLangEnumBridge("基本信息&创建方式", "MainSubModelEnum_5", "epm-eb-formplugin");
    }

    MainSubModelEnum(String memberTreemodel, String number, MultiLangEnumBridge name, String entity, String dseq) {
        this.memberTreemodel = memberTreemodel;
        this.number = number;
        this.name = name;
        this.entity = entity;
        this.dseq = dseq;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Produces the text through the bridge's loadKDString on every call; the enum does not cache
     * the String.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getEntity() {
        return entity;
    }

    public String getDseq() {
        return dseq;
    }

    /**
     * Returns one entry per constant in declaration order, six in all, so the list contains the
     * empty string from Establish.
     */
    public static List<String> getAllTreemodel() {
        List<String> list = Lists.newArrayListWithExpectedSize(MainSubModelEnum.values().length);
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            list.add(value.getMemberTreemodel());
        }
        return list;
    }

    /**
     * Exact, case-sensitive match, so "Template" returns Template but "template" returns null;
     * Establish's number is the lower-case "establish". A null argument matches nothing and
     * returns null.
     */
    public static MainSubModelEnum getEnumByNumber(String number) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }


    /**
     * Despite its name, this takes a sequence string and returns the tab's tree key: "2" gives
     * "eb_mainsubtemplatelist". "1" gives the empty string, which differs from the null returned
     * for an unknown or null sequence.
     */
    public static String getEnumByMemberTree(String dseq) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getDseq().equals(dseq)) {
                return value.memberTreemodel;
            }
        }
        return null;
    }

    /**
     * Maps a sequence to its entity key: "5" gives "epm_entitymembertree". "1" gives the empty
     * string, and an unknown or null sequence gives null.
     */
    public static String getEntity(String dseq) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getDseq().equals(dseq)) {
                return value.entity;
            }
        }
        return null;
    }

    /**
     * Reverse of getNumberTree: "eb_mainsubexaminelist" gives "Examine". An empty string gives
     * "establish", because Establish is checked first and has an empty tree key.
     */
    public static String getNumberByTree(String memberTreemodel) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getMemberTreemodel().equals(memberTreemodel)) {
                return value.number;
            }
        }
        return null;
    }

    public static MainSubModelEnum getEnumByTree(String memberTreemodel) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getMemberTreemodel().equals(memberTreemodel)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Maps a sequence to its tab number: "6" gives "Account".
     */
    public static String getNumber(String dseq) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getDseq().equals(dseq)) {
                return value.number;
            }
        }
        return null;
    }

    /**
     * Maps a number to its tree key: "Bizrule" gives "eb_mainsubmodel_bizrule". "establish" gives
     * the empty string rather than null.
     */
    public static String getNumberTree(String number) {
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value.memberTreemodel;
            }
        }
        return null;
    }
}
