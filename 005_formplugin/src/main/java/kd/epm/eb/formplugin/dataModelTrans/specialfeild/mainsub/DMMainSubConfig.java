/*
 * Static configuration for main/sub model transfer, built once in a static initializer. One set
 * lists the form ids exported in full. The other lists table names that carry a sync date and sync
 * state, made from the enum's member tables plus three fixed tables. Both sets are unmodifiable
 * wrappers over LinkedHashSet, so they keep insertion order.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

/**
 * 主子模型传输的配置
 */
public class DMMainSubConfig {

    /**
     * 主子模型导出时不按所选数据过滤、全部导出的表单：体系结构（体系、维度、属性、视图、业务模型、数据集）
     */
    public static final Set<String> mainSubAllData;

    /**
     * 带同步日期、同步状态字段的表：维度成员表、业务规则、预算模板、公式审核
     */
    public static final Set<String> mainSubModelFields;

    static {
        // LinkedHashSet keeps the forms in the order added here.
        Set<String> allData = new LinkedHashSet<>(16);
        allData.add(DataModelTransEnum.model.getFormID());
        allData.add(DataModelTransEnum.dimension.getFormID());
        allData.add(DataModelTransEnum.customproperty.getFormID());
        allData.add(DataModelTransEnum.custompropertyvalue.getFormID());
        allData.add(DataModelTransEnum.dimensionview.getFormID());
        allData.add(DataModelTransEnum.bizmodel.getFormID());
        allData.add(DataModelTransEnum.dataset.getFormID());
        allData.add(DataModelTransEnum.datasetcatalog.getFormID());
        mainSubAllData = Collections.unmodifiableSet(allData);

        Set<String> fields = new LinkedHashSet<>(16);
        for (DataModelTransEnum transEnum : DataModelTransEnum.values()) {
            // 维度成员表
            if (transEnum.getShowLevel() == 2 && transEnum.getIsMainTable() == 1) {
                fields.add(transEnum.getTableName());
            }
        }
        // These three tables are not member tables and are added by hand; the set ignores any that
        // are already present.
        fields.add(DataModelTransEnum.bizruleset.getTableName());
        fields.add(DataModelTransEnum.templateentity.getTableName());
        fields.add(DataModelTransEnum.examine.getTableName());
        mainSubModelFields = Collections.unmodifiableSet(fields);
    }

    /**
     * key:表名 value:该表导出时不需要再查询对照表的字段
     */
    public final Map<String, String> noNeedQuerys = Collections.unmodifiableMap(new HashMap<>(16));

    private static class InnerClass {
        private static DMMainSubConfig instance = new DMMainSubConfig();
    }

    public static DMMainSubConfig getInstance() {
        return InnerClass.instance;
    }

    private DMMainSubConfig() {
    }
}
