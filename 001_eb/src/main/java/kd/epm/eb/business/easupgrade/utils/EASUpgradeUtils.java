/*
 * Supports the EAS upgrade with static helpers that keep no state. getDataCenter finds the data
 * center behind a migration data source in two loads: the data source, then the database link it
 * points to. dealException records an exception as an error result, and getLocaleStr builds a
 * multi-language name from the per-language columns of a query row. The getNumber variants turn
 * source codes into numbers, either by replacing illegal characters or by dropping them. Null
 * inputs give an empty string, an empty locale string or null instead of a load.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.common.utils.StringUtils;

/**
 * EAS升级工具类：数据中心、多语言名称、编码转换、异常结果
 */
public class EASUpgradeUtils {

    /**
     * EAS多语言列后缀：_l1 英文，_l2 简体中文，_l3 繁体中文
     */
    private static final String[][] LOCALE_COLUMNS = {{"en_US", "_l1"}, {"zh_CN", "_l2"}, {"zh_TW", "_l3"}};

    /**
     * 迁移数据源所连数据库的数据中心；取不到时为空串
     */
    public static String getDataCenter(Long dataSourceId) {
        if (dataSourceId == null) {
            return "";
        }
        DynamicObject srcDataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
        if (srcDataSource == null) {
            return "";
        }
        // The second lookup goes through the data source's dblink_id field to the database link,
        // which holds the data center.
        DynamicObject dblink = BusinessDataServiceHelper.loadSingle(srcDataSource.getLong("dblink_id"), "isc_database_link");
        if (dblink == null || dblink.getString("data_center") == null) {
            return "";
        }
        return dblink.getString("data_center");
    }

    /**
     * 异常记为一条错误结果
     */
    public static void dealException(String key, Exception ex, List<IEASUpgradeResult> results) {
        if (results == null) {
            return;
        }
        // A null key is stored as an empty string, so every recorded error carries a non-null key.
        results.add(EASUpgradeResult.error(key == null ? "" : key, ex));
    }

    /**
     * 多语言名称：列名 + _l1/_l2/_l3
     */
    public static ILocaleString getLocaleStr(Row row, String column) {
        // No suffix is added, so each language keeps the column value as read.
        return getLocaleStr(row, column, null);
    }

    /**
     * 多语言名称，每种语言的值后接 suffix
     */
    public static ILocaleString getLocaleStr(Row row, String column, String suffix) {
        LocaleString localeString = new LocaleString();
        if (row == null || column == null) {
            return localeString;
        }
        for (String[] locale : LOCALE_COLUMNS) {
            // For column "fname" this reads fname_l1, fname_l2 and fname_l3. A missing column or a
            // null value leaves that language out, so the result can be empty.
            String value = getRowString(row, column + locale[1]);
            if (value == null) {
                continue;
            }
            // With value "Sales" and suffix "(old)" the stored name is "Sales(old)".
            localeString.put(locale[0], suffix == null ? value : value + suffix);
        }
        return localeString;
    }

    /**
     * A column the query did not select reads as null.
     */
    private static String getRowString(Row row, String column) {
        // Any exception from the row, such as a column the query did not select, becomes null, and
        // the caller skips that language.
        try {
            return row.getString(column);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 编码规范化：只保留字母、数字、小数点、下划线和减号，其他字符换成下划线，连续的小数点合并为一个
     */
    public static String getNumber(String key) {
        if (key == null) {
            return null;
        }
        // Trimming comes first, so outer spaces are dropped instead of becoming underscores: " A
        // B#1 " gives "A_B_1".
        String number = key.trim().replaceAll("[^-a-zA-Z0-9_.]", "_");
        // One replace pass turns "..." into "..", so it is repeated until no pair is left: "a...b"
        // becomes "a..b", then "a.b".
        while (number.contains("..")) {
            number = number.replace("..", ".");
        }
        return number;
    }

    /**
     * 带前缀的规范编码：前缀-编码
     */
    public static String getNumber(String prefix, String key) {
        String number = getNumber(key);
        // An empty prefix or a null key returns the plain number, or null. Prefix "EAS" with key
        // "x y" gives "EAS-x_y".
        if (StringUtils.isEmpty(prefix) || number == null) {
            return number;
        }
        return prefix + "-" + number;
    }

    /**
     * 维度、属性编码：前缀直接接上去掉非法字符后的编码
     */
    public static String getNumber1(String prefix, String key) {
        // A null key returns the prefix as it is, which may itself be null.
        if (key == null) {
            return prefix;
        }
        // Here illegal characters are removed, not replaced: "A B#1" gives "AB1".
        String number = key.trim().replaceAll("[^-a-zA-Z0-9_.]", "");
        while (number.contains("..")) {
            number = number.replace("..", ".");
        }
        // The prefix is joined with no separator: prefix "D" and key "A B" give "DAB".
        return StringUtils.isEmpty(prefix) ? number : prefix + number;
    }
}
