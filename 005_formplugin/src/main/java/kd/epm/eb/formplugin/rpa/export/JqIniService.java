/*
 * Builds the INI text for an RPA run as one string. The text has a [file] section, then a
 * [dimension] section read from the loaded RPA scheme, then one [template_<id>] section for each
 * template listing its float row ranges. Every line ends with CRLF. The text is returned to the
 * caller, not written anywhere.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;

/**
 * 生成 RPA 机器人读取的 INI 配置：文件信息、组织、期间/数据类型/版本，以及各模板的浮动行范围.
 */
public class JqIniService {

    private static final String LINE = "\r\n";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static final JqIniService instance = new JqIniService();
    }

    public static JqIniService getInstance() {
        return InnerClass.instance;
    }

    private JqIniService() {
    }

    /**
     * @param floatRowRangeMap 模板 id -> (行号 -> 浮动行区域)
     */
    public String createINIFile(long rpaSchemeId, long entityId, String fileName, String downloadFileName,
                                Map<Long, Map<Integer, String>> floatRowRangeMap) {
        DynamicObject rpaScheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);
        StringBuilder ini = new StringBuilder();
        ini.append("[file]").append(LINE);
        appendItem(ini, "downloadfile", downloadFileName);
        appendItem(ini, "filename", fileName);
        appendItem(ini, "scheme", rpaScheme.getString("number"));

        ini.append("[dimension]").append(LINE);
        DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");
        if (entityList != null) {
            for (DynamicObject entity : entityList) {
                // Only the first entry row whose organization id matches is written. If no row
                // matches, no entity line is written at all, unlike the other keys, which are
                // written with an empty value.
                if (entity.getLong("entity.id") == entityId) {
                    appendItem(ini, "entity", entity.getString("entity.number"));
                    break;
                }
            }
        }
        appendItem(ini, "period", rpaScheme.getString("period.number"));
        appendItem(ini, "datatype", rpaScheme.getString("datatype.number"));
        appendItem(ini, "version", rpaScheme.getString("version.number"));

        if (floatRowRangeMap != null) {
            // The TreeMap copies sort templates by id and rows by row number. For example, {7: {3:
            // "A5:D9", 1: "A2:D3"}} gives [template_7], then floatrow1=A2:D3, then
            // floatrow3=A5:D9.
            for (Map.Entry<Long, Map<Integer, String>> templateEntry : new TreeMap<>(floatRowRangeMap).entrySet()) {
                ini.append("[template_").append(templateEntry.getKey()).append(']').append(LINE);
                // A template with a null row map still gets its section header but no entries.
                if (templateEntry.getValue() == null) {
                    continue;
                }
                for (Map.Entry<Integer, String> row : new TreeMap<>(templateEntry.getValue()).entrySet()) {
                    appendItem(ini, "floatrow" + row.getKey(), row.getValue());
                }
            }
        }
        return ini.toString();
    }

    private void appendItem(StringBuilder ini, String key, String value) {
        // A null value is written as an empty string after "=".
        ini.append(key).append('=').append(value == null ? "" : value).append(LINE);
    }
}
