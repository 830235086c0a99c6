/*
 * Groups the transfer objects and the exporter used to move dimension members and custom
 * properties to and from spreadsheets. CustomEntity and MemberEntity are serializable holders for
 * imported rows; MemberEntity also carries its parent link, its children and extra values.
 * Export.DimMemberExportBasePlugin queries a dimension's members sorted by level and sequence. It
 * writes number, name and parent number into the first sheet of a template built by
 * FileImportUtils from its own headers, and returns the URL of the saved file.
 */
package kd.epm.eb.cube.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * 维度成员、自定义属性的导入导出实体.
 */
public class ImportAndExport {

    /**
     * 自定义属性（及其属性值）导入实体.
     */
    public static class CustomEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;

        private String number;

        private String name;

        private Long property;

        private int source;

        private int dseq;

        /**
         * Starts as an empty list, so getParent returns a list until setParent replaces the list
         * itself.
         */
        private List<CustomEntity> parent = new ArrayList<>(16);

        public String getNumber() {
            return number;
        }

        public List<ImportAndExport.CustomEntity> getParent() {
            return parent;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParent(List<CustomEntity> parent) {
            this.parent = parent;
        }

        public String getName() {
            return name;
        }

        public Long getId() {
            return id;
        }

        public Long getProperty() {
            return property;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setSource(int source) {
            this.source = source;
        }

        public void setProperty(Long property) {
            this.property = property;
        }

        public void setDseq(int dseq) {
            this.dseq = dseq;
        }
    }


    /**
     * Holder that contains only static nested export types.
     */
    public static class Export {

        /**
         * 维度成员引出：按导入模板的格式（编码、名称、上级编码）生成文件.
         */
        public static class DimMemberExportBasePlugin {

            /**
             * Fields read from each member row. level and dseq are also the sort keys, and
             * parent.number feeds the third column.
             */
            private static final String SELECT_FIELDS = "id,number,name,parent.number,level,dseq";

            /**
             * Member entity to query, and also the switch in queryMembers. When cataId is set,
             * epm_accountmembertree keeps the dataset filter and any other key is replaced by
             * eb_viewmember.
             */
            private final String memberKey;

            private final long dimensionId;

            /**
             * Number of the dimension's root member. A row with this number is skipped, and a
             * parent with this number is written blank.
             */
            private final String dimensionNumber;

            private final String dimensionName;

            /**
             * Only returned by getBizAppId; export does not read it.
             */
            private final String bizAppId;

            private final long modelId;

            /**
             * 视图或数据集 id，0 表示不区分.
             */
            private final Long cataId;

            public DimMemberExportBasePlugin(String memberKey, long dimensionId, String dimensionNumber, String dimensionName,
                                             String bizAppId, long modelId, Long cataId) {
                this.memberKey = memberKey;
                this.dimensionId = dimensionId;
                this.dimensionNumber = dimensionNumber;
                this.dimensionName = dimensionName;
                this.bizAppId = bizAppId;
                this.modelId = modelId;
                this.cataId = cataId;
            }

            /**
             * Builds the template from getHeaderData and the sheet notes, fills the first sheet
             * with one row per non-root member, and saves the workbook. Columns 0 to 2 are always
             * written as number, name and parent number, even if a subclass overrides the headers.
             */
            public String exportData() {
                ImportEntity importEntity = new ImportEntity();
                importEntity.setSheetHeaderMap(getHeaderData());
                importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。更新不能更新编码、上级编码，不填默认不更新。",
                        "DimMemImportBasePlugin_33", "epm-eb-formplugin", new Object[0]));
                FileImportUtils utils = FileImportUtils.getInstance(importEntity);
                XSSFWorkbook workbook = utils.createImportTemplate();
                XSSFSheet sheet = workbook.getSheetAt(0);
                // Data starts at zero-based row index 3, the fourth sheet row. rowIndex grows only
                // when a row is written, so skipped root rows leave no gaps.
                int rowIndex = 3;
                for (DynamicObject member : queryMembers()) {
                    String number = member.getString("number");
                    // 维度根成员不引出
                    if (dimensionNumber != null && dimensionNumber.equals(number)) {
                        continue;
                    }
                    String parentNumber = member.getString("parent.number");
                    // Top-level members have the root as parent and get a blank parent cell, which
                    // the header describes as defaulting to the root. In dimension Entity, member
                    // E01 with parent Entity exports as E01, its name, and an empty cell.
                    if (dimensionNumber != null && dimensionNumber.equals(parentNumber)) {
                        parentNumber = "";
                    }
                    Row row = utils.getRow(sheet, rowIndex++);
                    utils.setCellStringValue(utils.getCell(row, 0), number);
                    utils.setCellStringValue(utils.getCell(row, 1), member.getString("name"));
                    utils.setCellStringValue(utils.getCell(row, 2), parentNumber);
                }
                // The file name is the dimension name followed by the localized member suffix. A
                // null name gives the suffix alone.
                String fileName = ResManager.loadResFormat("%1维度成员", "DimMemberExportBasePlugin_0",
                        "epm-eb-formplugin", dimensionName == null ? "" : dimensionName);
                return utils.saveFileAsUrl(workbook, fileName);
            }

            /**
             * Chooses the entity and filter in three cases. epm_accountmembertree with a catalog
             * filters by model, dimension and dataset. Any other key with a catalog queries
             * eb_viewmember by view. With no catalog, memberKey is filtered by model and
             * dimension. Null and 0 both count as no catalog.
             */
            protected DynamicObjectCollection queryMembers() {
                String entity = memberKey;
                QFilter filter;
                boolean hasCata = cataId != null && cataId != 0L;
                if (hasCata && "epm_accountmembertree".equals(memberKey)) {
                    filter = new QFilter("model", "=", modelId);
                    filter.and("dimension", "=", dimensionId);
                    filter.and("dataset", "=", cataId);
                } else if (hasCata) {
                    entity = "eb_viewmember";
                    filter = new QFilter("view", "=", cataId);
                } else {
                    filter = new QFilter("model", "=", modelId);
                    filter.and("dimension", "=", dimensionId);
                }
                // Rows are sorted by level, then by dseq within a level, and written in that
                // order.
                return QueryServiceHelper.query(entity, SELECT_FIELDS, filter.toArray(), "level,dseq");
            }

            /**
             * Keys are column indexes as strings, and the LinkedHashMap keeps them in order 0, 1,
             * 2. Number and name have a leading asterisk and are marked required. Parent number is
             * optional and defaults to the root node.
             */
            protected Map<String, Header> getHeaderData() {
                Map<String, Header> headerMap = new LinkedHashMap<>();
                headerMap.put("0", new Header(ResManager.loadKDString("*编码", "DimMemImportBasePlugin_34", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin", new Object[0])));
                headerMap.put("1", new Header(ResManager.loadKDString("*名称", "DimMemImportBasePlugin_36", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin", new Object[0])));
                headerMap.put("2", new Header(ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_37", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("非必填项，默认根节点", "DimMemImportBasePlugin_38", "epm-eb-formplugin", new Object[0])));
                return headerMap;
            }

            public String getBizAppId() {
                return bizAppId;
            }
        }

    }


    /**
     * 维度成员导入实体：一行导入数据及其在成员树中的位置.
     */
    public static class MemberEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;

        private String number;

        private String name;

        /**
         * Parent's number as text, kept apart from the parent reference.
         */
        private String parentnumber;

        private String longnumber;

        private int level;

        private int dseq;

        /**
         * Parent node of this entity in the member tree.
         */
        private MemberEntity parent;

        /**
         * Starts true until setIsleaf changes it.
         */
        private boolean isleaf = true;

        private String aggoprt;

        private boolean disable;

        private String description;

        private int rowIndex;

        /**
         * getChildren returns this live list, so callers add children through it.
         */
        private final List<MemberEntity> children = new ArrayList<>(16);

        /**
         * Extra values keyed by string, changed through the live map that getData returns.
         */
        private final Map<String, Object> data = new HashMap<>(16);

        public void setNumber(String number) {
            this.number = number;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParentnumber(String parentnumber) {
            this.parentnumber = parentnumber;
        }

        public void setLongnumber(String longnumber) {
            this.longnumber = longnumber;
        }

        public String getLongnumber() {
            return longnumber;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public void setDseq(int dseq) {
            this.dseq = dseq;
        }

        public void setParent(MemberEntity parent) {
            this.parent = parent;
        }

        public void setIsleaf(boolean isleaf) {
            this.isleaf = isleaf;
        }

        public List<ImportAndExport.MemberEntity> getChildren() {
            return children;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public ImportAndExport.MemberEntity getParent() {
            return parent;
        }

        public int getDseq() {
            return dseq;
        }

        public boolean isIsleaf() {
            return isleaf;
        }

        public String getParentnumber() {
            return parentnumber;
        }

        public void setAggoprt(String aggoprt) {
            this.aggoprt = aggoprt;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public boolean isDisable() {
            return disable;
        }

        public String getDescription() {
            return description;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

}
