/*
 * Prepares import and export of an application bill's business-plan detail entry. getColumns picks
 * the visible, stored columns in sort order. getTemplateData turns them into an import template
 * with one header per column key, where must-input titles are prefixed with "*", a tip comes from
 * getTips, and enum columns get drop-down captions.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * 申报单业务计划明细分录的引入引出工具
 */
public class BizEntityImAndExpUtil {

    private static final BizEntityImAndExpUtil INSTANCE = new BizEntityImAndExpUtil();

    private BizEntityImAndExpUtil() {
    }

    public static BizEntityImAndExpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 引入引出的列：分录中可见且存库的列，按列顺序排列
     */
    public List<BaseColumn> getColumns(EntryTemplateConfig config) {
        List<BaseColumn> columns = new ArrayList<>(16);
        if (config == null || config.getEntryColumns() == null) {
            return columns;
        }
        // Hidden columns and columns not stored in the database are left out, so the template and
        // exports share one set and order of columns.
        columns.addAll(config.getEntryColumns().stream()
                .filter(column -> column.isBaseVisible() && !column.isIgnoreDB())
                .sorted(Comparator.comparingInt(BaseColumn::getSort))
                .collect(Collectors.toList()));
        return columns;
    }

    /**
     * 生成引入模板：列头为分录列标题（必录列以 * 开头），枚举列带下拉选项
     */
    public ImportEntity getTemplateData(EntryTemplateConfig config) {
        ImportEntity importEntity = new ImportEntity();
        String name = config == null ? null : config.getName();
        importEntity.setTemplateName(name);
        importEntity.setSheetName("sheet0");
        importEntity.setSheetTitle(name);
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到标题行查看字段要求，标题以*开头的列为必录列。",
                "BizEntityImAndExpUtil_0", "epm-eb-business"));

        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        Map<Integer, String[]> comboBoxList = new LinkedHashMap<>(16);
        List<BaseColumn> columns = getColumns(config);
        // The loop index is the column's position in the filtered, sorted list, and comboBoxList
        // uses it as the column index, so it stays aligned with the header order.
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn column = columns.get(i);
            // Boolean.TRUE.equals treats a null must-input flag as optional.
            boolean mustInput = Boolean.TRUE.equals(column.getIsmustinput());
            String title = mustInput ? "*" + column.getTitle() : column.getTitle();
            // The linked map keeps headers in column order; a repeated column key keeps its first
            // position but takes the later header.
            headerMap.put(column.getKey(), new Header(title, getTips(column, mustInput)));
            if (FieldTypeEnum.EnumField == column.getFieldtype() && column.getEnumdata() != null) {
                List<String> captions = new ArrayList<>(column.getEnumdata().size());
                for (ComboItem item : column.getEnumdata()) {
                    // Items without a caption are skipped, so the drop-down may list fewer entries
                    // than the enum data.
                    if (item.getCaption() != null) {
                        captions.add(item.getCaption().getLocaleValue());
                    }
                }
                comboBoxList.put(i, captions.toArray(new String[0]));
            }
        }
        importEntity.setSheetHeaderMap(headerMap);
        importEntity.setComboBoxList(comboBoxList);
        return importEntity;
    }

    private String getTips(BaseColumn column, boolean mustInput) {
        StringBuilder tips = new StringBuilder();
        // The hints add up: a required number column gets the required text followed by the
        // numeric hint, and a type with no hint of its own gets only the required text or an empty
        // string.
        if (mustInput) {
            tips.append(ResManager.loadKDString("必录。", "BizEntityImAndExpUtil_1", "epm-eb-business"));
        }
        FieldTypeEnum fieldType = column.getFieldtype();
        if (fieldType == FieldTypeEnum.NumberField || fieldType == FieldTypeEnum.IntField) {
            tips.append(ResManager.loadKDString("只能填数字。", "BizEntityImAndExpUtil_2", "epm-eb-business"));
        } else if (fieldType == FieldTypeEnum.BaseDataField || fieldType == FieldTypeEnum.MulBaseDataField) {
            tips.append(ResManager.loadKDString("填写编码。", "BizEntityImAndExpUtil_3", "epm-eb-business"));
        } else if (fieldType == FieldTypeEnum.EnumField) {
            tips.append(ResManager.loadKDString("从下拉选项中选择。", "BizEntityImAndExpUtil_4", "epm-eb-business"));
        } else if (fieldType == FieldTypeEnum.Date || fieldType == FieldTypeEnum.DateTime) {
            tips.append(ResManager.loadKDString("日期格式：yyyy-MM-dd。", "BizEntityImAndExpUtil_5", "epm-eb-business"));
        }
        return tips.toString();
    }
}
