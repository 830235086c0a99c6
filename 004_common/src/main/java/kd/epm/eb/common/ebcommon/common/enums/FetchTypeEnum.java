/*
 * Catalogs the ways an account value can be fetched (balances, amounts incurred and quantities),
 * each with a short code, a column name and an account-type index. Callers use the static getField
 * to turn a code plus type into a column, getItems to build dropdown options, and getAllFields to
 * get a comma-separated column list. Column names are stored in their local-currency form and
 * rewritten to the foreign-currency form when a nonzero currency id is given. Labels come from
 * MultiLangEnumBridge objects made by the private factory methods and are resolved on each getName
 * call.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 科目取值方式，科目包含属性、余额、发生额
 */
public enum FetchTypeEnum {

    /* 科目属性 */
    QCYE(getQCYE(), "C", "beginlocal", AcctTypeEnum.ACCT.index),
    QMYE(getQMYE(), "Y", "endlocal", AcctTypeEnum.ACCT.index),
    JFQCYE(getJFQCYE(), "JC", "beginlocal", AcctTypeEnum.ACCT.index),
    DFQCYE(getDFQCYE(), "DC", "beginlocal", AcctTypeEnum.ACCT.index),
    QCJDYE(getQCJDYE(), "AC", "beginlocal", AcctTypeEnum.ACCT.index),
    JFQMYE(getJFQMYE(), "JY", "endlocal", AcctTypeEnum.ACCT.index),
    DFQMYE(getDFQMYE(), "DY", "endlocal", AcctTypeEnum.ACCT.index),
    QMJDYE(getQMJDYE(), "AY", "endlocal", AcctTypeEnum.ACCT.index),
    QMJFYE(getQMJFYE(), "QMJF", "endlocal", AcctTypeEnum.ACCT.index),
    QMDFYE(getQMDFYE(), "QMDF", "endlocal", AcctTypeEnum.ACCT.index),
    SY(getSY(), "SY", "debitlocal", AcctTypeEnum.ACCT.index),

    /* 损益表科目属性 */
    SL(getSL(), "SL", "yeardebitlocal", AcctTypeEnum.ACCT.index),

    /* 科目发生额 */
    BQJFFSS(getBQJFFSS(), "JF", "debitlocal", AcctTypeEnum.ACCT.index),
    BQDFFSS(getBQDFFSS(), "DF", "creditlocal", AcctTypeEnum.ACCT.index),
    /**
     * Shares code FS with BQFSE below; the static getField tells the two apart only by the type
     * argument.
     */
    BQFSE_1(getBQFSE_1(), "FS", "debitlocal", AcctTypeEnum.ACCT.index),
    BNLJJFFSS(getBNLJJFFSS(), "JL", "yeardebitlocal", AcctTypeEnum.ACCT.index),
    BNLJDFFSS(getBNLJDFFSS(), "DL", "yearcreditlocal", AcctTypeEnum.ACCT.index),
    BNLJFSE_1(getBNLJFSE_1(), "LJ", "yeardebitlocal", AcctTypeEnum.ACCT.index),

    /* 现金流量方式 与 科目的原币本币 无关 */
    BQFSE(getBQFSE(), "FS", "amount", AcctTypeEnum.ACCTCF.index),
    BNLJFSE(getBNLJFSE(), "LJ", "yearamount", AcctTypeEnum.ACCTCF.index),


    /* 科目年初余额 */
    JFNCYE(getJFNCYE(), "JFCY", "beginlocal", AcctTypeEnum.ACCT.index),
    DFNCYE(getDFNCYE(), "DFCY", "beginlocal", AcctTypeEnum.ACCT.index),
    NCYE(getNCYE(), "CY", "beginlocal", AcctTypeEnum.ACCT.index),


    /* 数量取值方式 */
    QCJCSL(getQCJCSL(), "QC", "beginqty", AcctTypeEnum.ACCT.index),
    QYJCSL(getQYJCSL(), "QY", "endqty", AcctTypeEnum.ACCT.index),
    QJFSL(getQJFSL(), "QJF", "debitqty", AcctTypeEnum.ACCT.index),
    QDFSL(getQDFSL(), "QDF", "creditqty", AcctTypeEnum.ACCT.index),
    QJLSL(getQJLSL(), "QJL", "yeardebitqty", AcctTypeEnum.ACCT.index),
    QDLFCSL(getQDLFCSL(), "QDL", "yearcreditqty", AcctTypeEnum.ACCT.index);



    /**
     * Kept as a bridge rather than a string so that getName loads the label through loadKDString
     * each time it is called.
     */
    private MultiLangEnumBridge name;
    private String value;
    /**
     * Column name in its local-currency form; getField(Long) derives the foreign-currency form
     * from it.
     */
    private String field;
    /**
     * Holds AcctTypeEnum.ACCT.index or AcctTypeEnum.ACCTCF.index and is matched with equals by all
     * three static methods.
     */
    private String type;

    FetchTypeEnum(MultiLangEnumBridge name, String value, String field, String type) {
        this.name = name;
        this.value = value;
        this.field = field;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * A null or zero currency id returns the stored column; any other id swaps "local" for "for",
     * e.g. QMYE with curid 5 gives "endfor" instead of "endlocal".
     */
    public String getField(Long curid) {
        if (curid == null || curid == 0) {
            return field;
        }

        // String.replace swaps every occurrence, e.g. "yeardebitlocal" becomes "yeardebitfor"; a
        // column without "local" comes back as is.
        return field.replace("local", "for");
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据类型 + 取值方式 --> 查询字段
     */
    public static String getField(String value, String type, Long curid) {
        // Scans constants in declaration order and returns the column of the first one whose code
        // and type both match, or null when none does; value and type must not be null because
        // equals is called on them.
        FetchTypeEnum[] ft = FetchTypeEnum.values();
        for (FetchTypeEnum t : ft) {
            if (value.equals(t.getValue()) && type.equals(t.getType())) {
                return t.getField(curid);
            }
        }
        return null;
    }

    /**
     * 取指定类型，下拉选项
     */
    public static List<String[]> getItems(String type) {
        // Each entry is a pair of resolved label and code, in declaration order, for constants of
        // the given type; an unknown type gives an empty list.
        List<String[]> fetchType = new ArrayList<>();

        FetchTypeEnum[] ft = FetchTypeEnum.values();
        for (FetchTypeEnum t : ft) {
            if (type.equals(t.getType())) {
                fetchType.add(new String[]{t.getName(), t.getValue()});
            }
        }
        return fetchType;
    }

    /**
     * Joins the local-currency columns of every constant of the given type with commas, e.g. the
     * ACCTCF type yields "amount,yearamount".
     */
    public static String getAllFields(String type) {
        FetchTypeEnum[] ft = FetchTypeEnum.values();

        StringBuffer selector = new StringBuffer();
        for (FetchTypeEnum t : ft) {
            if (type.equals(t.getType())) {
                // Passing null selects the local-currency form; a column used by several
                // constants, such as beginlocal, is appended once per constant.
                selector.append(t.getField(null)).append(',');
            }
        }
        // Removes the trailing comma; with no matching constant the buffer stays empty and an
        // empty string is returned.
        if (selector.length() > 0) {
            selector = selector.replace(selector.length() - 1, selector.length(), "");
        }
        return selector.toString();
    }


    /**
     * Each factory builds a new bridge from the default Chinese text, a resource key and the
     * project name epm-eb-common; they are static so the constant declarations above can call
     * them.
     */
    private static MultiLangEnumBridge getQCYE() {
        return new MultiLangEnumBridge("期初余额", "FetchTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQMYE() {
        return new MultiLangEnumBridge("期末余额", "FetchTypeEnum_1", "epm-eb-common");
    }


    private static MultiLangEnumBridge getJFQCYE() {
        return new MultiLangEnumBridge("期初借方余额", "FetchTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDFQCYE() {
        return new MultiLangEnumBridge("期初贷方余额", "FetchTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQCJDYE() {
        return new MultiLangEnumBridge("期初绝对余额", "FetchTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getJFQMYE() {
        return new MultiLangEnumBridge("期末借方余额", "FetchTypeEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDFQMYE() {
        return new MultiLangEnumBridge("期末贷方余额", "FetchTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQMJDYE() {
        return new MultiLangEnumBridge("期末绝对余额", "FetchTypeEnum_7", "epm-eb-common");
    }
    /**
     * Uses the same text and key as getJFQMYE, so QMJFYE and JFQMYE show the same label in
     * getItems; getQMDFYE does the same with getDFQMYE.
     */
    private static MultiLangEnumBridge getQMJFYE() {
        return new MultiLangEnumBridge("期末借方余额", "FetchTypeEnum_5", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQMDFYE() {
        return new MultiLangEnumBridge("期末贷方余额", "FetchTypeEnum_6", "epm-eb-common");
    }
    private static MultiLangEnumBridge getSY() {
        return new MultiLangEnumBridge("损益表本期实际发生额", "FetchTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSL() {
        return new MultiLangEnumBridge("损益表本年实际发生额", "FetchTypeEnum_9", "epm-eb-common");
    }


    private static MultiLangEnumBridge getBQJFFSS() {
        return new MultiLangEnumBridge("本期借方发生数", "FetchTypeEnum_10", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBQDFFSS() {
        return new MultiLangEnumBridge("本期贷方发生数", "FetchTypeEnum_11", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBQFSE_1() {
        return new MultiLangEnumBridge("本期发生额", "FetchTypeEnum_12", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBNLJJFFSS() {
        return new MultiLangEnumBridge("本年累计借方发生数", "FetchTypeEnum_13", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBNLJDFFSS() {
        return new MultiLangEnumBridge("本年累计贷方发生数", "FetchTypeEnum_14", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBNLJFSE_1() {
        return new MultiLangEnumBridge("本年累计发生额", "FetchTypeEnum_15", "epm-eb-common");
    }


    /* 现金流量方式 */
    private static MultiLangEnumBridge getBQFSE() {
        // Uses the same text and key as getBQFSE_1, and getBNLJFSE uses those of getBNLJFSE_1, so
        // cash-flow and account entries show matching labels.
        return new MultiLangEnumBridge("本期发生额", "FetchTypeEnum_12", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBNLJFSE() {
        return new MultiLangEnumBridge("本年累计发生额", "FetchTypeEnum_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getJFNCYE() {
        return new MultiLangEnumBridge("年初借方余额", "FetchTypeEnum_16", "epm-eb-common");
    }

     private static MultiLangEnumBridge getDFNCYE() {
        return new MultiLangEnumBridge("年初贷方余额", "FetchTypeEnum_17", "epm-eb-common");
    }

     private static MultiLangEnumBridge getNCYE() {
        return new MultiLangEnumBridge("年初余额", "FetchTypeEnum_18", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQCJCSL() {
        return new MultiLangEnumBridge("期初结存数量", "FetchTypeEnum_19", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQYJCSL() {
        return new MultiLangEnumBridge("期末结存数量", "FetchTypeEnum_20", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQJFSL() {
        return new MultiLangEnumBridge("当期收入数量", "FetchTypeEnum_21", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQDFSL() {
        return new MultiLangEnumBridge("当期发出数量", "FetchTypeEnum_22", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQJLSL() {
        return new MultiLangEnumBridge("本年累计收入数量", "FetchTypeEnum_23", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQDLFCSL() {
        return new MultiLangEnumBridge("本年累计发出数量", "FetchTypeEnum_24", "epm-eb-common");
    }



}
