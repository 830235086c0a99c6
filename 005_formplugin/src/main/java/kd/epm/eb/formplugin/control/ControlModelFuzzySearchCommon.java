/*
 * Builds the model field editor for budget control pages so that its fuzzy search lists number,
 * name and application type. It then turns the application type column of each search result row
 * from an index into a name. reBuildBasedataEdit supplies the editor, and reWriteData works on the
 * fuzzy search event of that field, changing the result rows in place.
 */
package kd.epm.eb.formplugin.control;

import java.util.List;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Fuzzy search of the model field on the budget control pages: besides number and name, the
 * search list shows the application type of each model.
 */
public class ControlModelFuzzySearchCommon {

    /**
     * Model property shown as the third search column; it holds the application type index that
     * reWriteData converts.
     */
    private static final String REPORT_TYPE = "reporttype";

    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    private ControlModelFuzzySearchCommon() {
    }

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    /**
     * 体系字段：模糊搜索列表显示编码、名称、应用类型.
     */
    public BasedataEdit reBuildBasedataEdit(String key) {
        // An anonymous subclass replaces the default search columns. Number and name are added
        // only when the entity type defines those properties, the application type column is
        // always added, and each column gets weight 100.
        BasedataEdit basedataEdit = new BasedataEdit() {
            protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                FuzzySearch setting = new FuzzySearch();
                String number = refBDType.getNumberProperty();
                String name = refBDType.getNameProperty();
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
                    ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "DimMemberMappingPlugin_30", "epm-eb-formplugin", new Object[0]), 100.0F);
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                    ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "DimMemberMappingPlugin_31", "epm-eb-formplugin", new Object[0]), 100.0F);
                }
                ParameterHelper.addItem(setting, REPORT_TYPE, ResManager.loadKDString("应用类型", "DimMemberMappingPlugin_32", "epm-eb-formplugin", new Object[0]), 100.0F);
                return setting;
            }
        };
        // Field key and control key are both set to the given key, and the field displays the
        // name.
        basedataEdit.setFieldKey(key);
        basedataEdit.setKey(key);
        basedataEdit.setDisplayProp("name");
        return basedataEdit;
    }

    /**
     * 搜索结果的应用类型列（第 4 列）由类型值换成名称.
     */
    @SuppressWarnings("unchecked")
    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        List<Object> queryData = searchEvent.getQueryData();
        if (queryData == null) {
            return;
        }
        for (Object row : queryData) {
            // Rows that are not lists, or that have fewer than four columns, are left unchanged.
            if (!(row instanceof List) || ((List<Object>) row).size() < 4) {
                continue;
            }
            List<Object> columns = (List<Object>) row;
            // The type is removed from index 3 and its name is appended at the end. With exactly
            // four columns it stays at position 3; in a longer row it moves to the last position.
            Object reportType = columns.remove(3);
            ApplicationTypeEnum appType = reportType == null ? null : ApplicationTypeEnum.getEnumByIndex(reportType.toString());
            // A missing or unknown index shows as an empty string.
            columns.add(appType == null ? "" : appType.getName());
        }
    }
}
