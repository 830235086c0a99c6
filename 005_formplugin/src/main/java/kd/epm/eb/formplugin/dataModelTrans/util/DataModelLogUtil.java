/*
 * Checks one imported value against the declared size of its target character column. The column
 * type is lower-cased and its length is read from the parentheses. A longer value is written to
 * the log and, when a result object is present, added to its tip list. The value itself is neither
 * truncated nor rejected.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * 模型导入的字段日志
 */
public class DataModelLogUtil {

    private static final Log log = LogFactory.getLog(DataModelLogUtil.class);

    /**
     * 字符类型的长度，如 varchar(50)
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("\\((\\d+)\\)");

    /**
     * 字符字段的值超过目标表字段长度时记录日志和提示
     */
    public static void doSizeLog(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, FieldInfo info) {
        // Any missing input leaves nothing to compare, so the check is skipped without a message.
        if (info == null || info.getDataType() == null || currentLine == null || currentLine.getValue() == null) {
            return;
        }
        String type = info.getDataType().toLowerCase(Locale.getDefault());
        if (!(type.startsWith("char") || type.startsWith("varchar") || type.startsWith("nvarchar")
                || type.startsWith("bpchar"))) {
            return;
        }
        // Only the first parenthesized number counts; a character type without one, such as a bare
        // varchar, is skipped.
        Matcher matcher = SIZE_PATTERN.matcher(type);
        if (!matcher.find()) {
            return;
        }
        int size = Integer.parseInt(matcher.group(1));
        String value = currentLine.getValue().toString();
        // Length is counted in Java chars. For "varchar(50)", a 60-char value is reported with 60
        // and 50, and a value of exactly 50 passes.
        if (value.length() <= size) {
            return;
        }
        String info2 = ResManager.loadResFormat("表 %1 的字段 %2 的值长度 %3 超过了字段长度 %4。", "DataModelLogUtil_0", "epm-eb-formplugin",
                currentLine.getTableName(), currentLine.getFieldName(), value.length(), size);
        DataModelUtil.doLog(info2, log);
        if (innerParam != null && innerParam.getResult() != null) {
            innerParam.getResult().getTipInfos().add(info2);
        }
    }
}
