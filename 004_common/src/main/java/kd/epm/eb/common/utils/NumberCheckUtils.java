/*
 * Checks record codes and names against character rules, turns a failed check into a localized
 * multi-line message, and queries whether a code is already used by another record.
 * checkNumberRule and checkNameRule first rule out null or blank input, then call checkNumber or
 * checkName, and return an empty string when the value passes. The reserved words are constants
 * matched without regard to case.
 */
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NumberCheckUtils {

    /**
     * Together with all, none and NULL, this is one of the four words checkReservedWordNumber
     * matches, ignoring case.
     */
    public static final String other = "other";
    // 保留字
    public static final String all = "all";
    public static final String none = "none";
    public static final String NULL = "null";


    /**
     * matches() tests the whole string. After a leading letter or digit, only letters, digits,
     * '-', '_' and '.' may follow, and the lookahead rejects any "..": "a.b" and "a-" pass, while
     * "a..b", "_a" and "a b" fail. Null or empty input gives false.
     */
    public static boolean checkNumber(String number){
        if(!StringUtils.isEmpty(number)){
            String regEx;
            // A single character needs its own pattern, because the general pattern's trailing +
            // needs at least one character after the first.
            if(number.length() == 1 ){
                regEx = "^[a-zA-Z0-9]";
            }else{
                regEx = "^[a-zA-Z0-9](?!.*?\\.\\.)[-a-zA-Z0-9_.]+$";
            }
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            return matcher.matches();
        }else{
            return false;
        }
    }

    public static boolean checkName(String name){
        if(!StringUtils.isEmpty(name)){
            String regEx;
            if(name.length() == 1){
                regEx = "^[a-zA-Z0-9\\u4e00-\\u9fa5]";
            }else{
                regEx = "^[a-zA-Z0-9\\u4e00-\\u9fa5][a-zA-Z0-9_\\u4e00-\\u9fa5.-]*$";
            }
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(name);
            return matcher.matches();
        }else{
            return false;
        }
    }

    /**
     * Null or whitespace-only input gives the empty-code message. The untrimmed value goes to
     * checkNumber, so " ab" gets the rule list, whose lines are joined with \r\n.
     */
    public static String checkNumberRule(String number){
        String msg = "";
        if(number == null || StringUtils.isEmpty(number.trim())){
            msg = ResManager.loadKDString("编码不能为空。","DimensionMemberSaveValidator_15","epm-eb-cube",
                    new Object[0]);
        }else if (!checkNumber(number)) {
            msg = ResManager.loadKDString("“编码”应遵守以下规则：","DimensionMemberSaveValidator_1","epm-eb-cube",
                    new Object[0])
                    + "\r\n"
                    + ResManager.loadKDString("1、只能使用半角字符；","DimensionMemberSaveValidator_2","epm-eb-cube",
                    new Object[0])
                    + "\r\n"
                    + ResManager.loadKDString("2、只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；","DimensionMemberSaveValidator_3","epm-eb-cube",
                    new Object[0])
                    + "\r\n"
                    + ResManager.loadKDString("3、两个小数点之间必须由其他字符隔开。","DimensionMemberSaveValidator_5","epm-eb-cube",
                    new Object[0]);
        }
        return msg;
    }

    //暂时不支持控制长度
    public static String checkNameRule(String name){
        // Follows checkNumberRule for names: an empty string means valid.
        String msg = "";
        if(name == null || StringUtils.isEmpty(name.trim())){
            msg = ResManager.loadKDString("名称不能为空。","DimensionMemberSaveValidator_13","epm-eb-cube",
                    new Object[0]);
        }else if (!checkName(name)) {
            msg = ResManager.loadKDString("“名称”应遵守以下规则：","DimensionMemberSaveValidator_14","epm-eb-cube",
                    new Object[0])
                    + "\r\n"
                    + ResManager.loadKDString("1、只能使用半角字符；","DimensionMemberSaveValidator_2","epm-eb-cube",
                    new Object[0])
                    + "\r\n"
                    + ResManager.loadKDString("2、只能使用数字、字母、小数点、下划线、汉字和减号组成，并且只能由数字、字母、汉字开头；","DimensionMemberSaveValidator_3","epm-eb-cube",
                    new Object[0])
                    + "\r\n"
                    + ResManager.loadKDString("3、两个小数点之间必须由其他字符隔开。","DimensionMemberSaveValidator_5","epm-eb-cube",
                    new Object[0]);
        }
        return msg;
    }


    /**
     * With a pkid, no matching row gives false, and so does a single row whose id equals pkid,
     * since that row is the record itself. Two or more rows, or one row with another id, give
     * true. Without a pkid, the result only says whether any row has the code.
     */
    public  static boolean checkNumberExist(String entityName, String newNumber, String pkid) {

        QFilter q1 = new QFilter("number", "=", newNumber);
        if (pkid != null && StringUtils.isNotEmpty(pkid)) {
            DynamicObjectCollection result = QueryServiceHelper.query(entityName,"id", new QFilter[] {q1});
            if (result != null && result.size() != 0) {
                if(result.size() == 1) {
                    DynamicObject dynamicObject = result.get(0);
                    String id = dynamicObject.getString("id");
                    if(pkid.equals(id)){
                        return false;
                    }else {
                        return true;
                    }
                }else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return QueryServiceHelper.exists(entityName, q1.toArray());
        }
    }

    /**
     * Starts from true, so a blank entity or no filters reports the code as taken without a query.
     * No rows gives false. A single row gives false only when id is non-null and equals that row's
     * Long id. Anything else stays true.
     */
    public static boolean checkNumberExist(String entityNumber, QFilter[] filters, Long id) {
        boolean re = true;
        if (!StringUtils.isEmpty(entityNumber)
                && filters != null && filters.length != 0) {
            DataSet ds = QueryServiceHelper.queryDataSet("checkNumber", entityNumber, "id",
                    filters, null);
            try {
                List<Map<String, Object>> objs = CommonServiceHelper.transDataSet(ds);
                if (objs.size() == 0) {
                    re = false;
                } else if (objs.size() == 1 && id != null) {
                    Map<String, Object> obj = objs.get(0);
                    Object idValue = obj.get("id");
                    if (idValue instanceof Long) {
                        re = id.compareTo((Long) idValue) != 0;
                    }
                }
            } finally {
                // Closing in finally releases the DataSet even if transDataSet throws.
                if (null != ds) {
                    ds.close();
                }
            }
            return re;
        } else {
            return re;
        }
    }

    //判断是否为规定保留字
    public static boolean checkReservedWordNumber(String number) {
        // A null number throws NullPointerException; "ALL" returns true.
        if (number.equalsIgnoreCase(other) ||
                number.equalsIgnoreCase(all) ||
                number.equalsIgnoreCase(none) ||
                number.equalsIgnoreCase(NULL)) {
            return true;
        } else {
            return false;
        }
    }


}
