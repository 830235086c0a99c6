/*
 * Holds a serializable difference-analysis scheme: an ordered list of analysis columns, the raw
 * configuration JSON string and a parsed DiffAnalyzeConfig, plus string constants used as keys and
 * property names. Each column is a nested DiffAnalyzeColumn that pairs a display name, an optional
 * display format and a hidden flag with an IDataRow. The config carries a list of top-item strings
 * and a list of DiffAnalyzeStyleRule. The three fields are set independently through plain
 * setters, and nothing here derives configJson from config or config from configJson, so code that
 * changes one has to update the other itself.
 */
package kd.epm.eb.spread.analyze;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IDataRow;

public class DiffAnalyzeScheme implements Serializable {

    public static final String VALUE_FROM_SECOND_PAGE = "_SECOND_PAGE";

    public static final String PERIOD_OFFSET = "_PERIOD_OFFSET";
    
    public static final String DIMVIEW = "_DIMVIEW_";

    public static final String BASEVALUE = "basevalue";

    public static final String COMPAREVALUE = "comparevalue";

    public static final String EXPRESSION = "_EXPRESSION";

    public static final String EXPRESSION_DISP = "_EXPRESSION_DISP";

    public static final String DISP_FORMAT = "_DISP_FORMAT";

    public static final String COL_PREFIX = "A";

    public static final String TOP_ITEMS = "TOP_ITEMS";

    /**
     * Property keys for the scheme record itself; PROP_ENTRYENTITY names its entry collection, and
     * the ENTRY_PROP_ constants below are the keys used for each row of that collection.
     */
    public static final String PROP_ID = "id";

    public static final String PROP_NUMBER = "number";

    public static final String PROP_NAME = "name";
    
    public static final String PROP_TYPE = "type";

    public static final String PROP_CREATOR = "creator";

    public static final String PROP_CREATETIME = "createtime";

    public static final String PROP_MODIFIER = "modifier";

    public static final String PROP_MODIFYTIME = "modifytime";

    /**
     * 模型
     */
    public static final String PROP_MODEL = "model";



    /**
     * 数据集
     */
    public static final String PROP_DATASET = "dataset";

    public static final String PROP_STATUS = "status";

    public static final String PROP_DESC = "desc";

    public static final String PROP_CONFIGJSON = "configjson";

    public static final String PROP_ENTRYENTITY = "entryentity";



    public static final String ENTRY_PROP_ID = "id";

    public static final String ENTRY_PROP_SEQ = "seq";

    public static final String ENTRY_PROP_COLTYPE = "coltype";

    public static final String ENTRY_PROP_COLNAME = "colname";

    public static final String ENTRY_PROP_COLCONFIGJSON = "colconfigjson";

    /**
     * Column order is whatever order the caller's list has; the list is stored by reference, not
     * copied.
     */
    private List<DiffAnalyzeColumn> analyzeColumns;

    private String configJson;

    private DiffAnalyzeConfig config;

    /**
     * Leaves all three fields null, so every getter returns null until the matching setter runs.
     */
    public DiffAnalyzeScheme() {
    	
    }

    /**
     * Only the columns are set; configJson and config stay null.
     */
    public DiffAnalyzeScheme(List<DiffAnalyzeColumn> analyzeColumns) {
        this.analyzeColumns = analyzeColumns;
    }

    public List<DiffAnalyzeColumn> getAnalyzeColumns() {
        return analyzeColumns;
    }

    public void setAnalyzeColumns(List<DiffAnalyzeColumn> analyzeColumns) {
        this.analyzeColumns = analyzeColumns;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public DiffAnalyzeConfig getConfig() {
        return config;
    }

    public void setConfig(DiffAnalyzeConfig config) {
        this.config = config;
    }

    /**
     * One analysis column; the constructor does not take a display format, so displayFormat stays
     * null until setDisplayFormat is called.
     */
    public static class DiffAnalyzeColumn implements Serializable {

        public DiffAnalyzeColumn(String displayName, boolean isHidden, IDataRow dataRow) {
            this.displayName = displayName;
            this.isHidden = isHidden;
            this.dataRow = dataRow;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public boolean isHidden() {
            return isHidden;
        }

        public void setHidden(boolean hidden) {
            isHidden = hidden;
        }

        public IDataRow getDataRow() {
            return dataRow;
        }

        public void setDataRow(IDataRow dataRow) {
            this.dataRow = dataRow;
        }

        public String getDisplayFormat() {
            return displayFormat;
        }

        public void setDisplayFormat(String displayFormat) {
            this.displayFormat = displayFormat;
        }

        private String displayName;

        private String displayFormat;

        private boolean isHidden;

        private IDataRow dataRow;
    }

    /**
     * Parsed scheme settings; both lists start null until they are set.
     */
    public static class DiffAnalyzeConfig implements Serializable {

        private List<String> topItems;

        private List<DiffAnalyzeStyleRule> styleRules;

        public List<String> getTopItems() {
            return topItems;
        }

        public void setTopItems(List<String> topItems) {
            this.topItems = topItems;
        }

        public List<DiffAnalyzeStyleRule> getStyleRules() {
            return styleRules;
        }

        public void setStyleRules(List<DiffAnalyzeStyleRule> styleRules) {
            this.styleRules = styleRules;
        }
    }

}
