/*
 * Default methods that build filter-grid columns for an entity's registered fields and turn a
 * filled filter grid into a flex value condition. getFilterFields walks every field of every
 * entity in the model and skips fields whose alias is blank. It qualifies each remaining name with
 * its entry path and keeps only names that getRegistField returns from the eb_bgcontrolbizreg
 * registrations. Those fields become column maps with reduced compare types. filterConditionValue
 * reads the grid's condition, rejects more than ten rows, and uses the first filter group's text
 * as the description.
 */
package kd.epm.eb.common.gridfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.control.ConditionUtils;

public interface CommonFilter {
    Log logger = LogFactory.getLog(CommonFilter.class);

    /**
     * Compare type ids stripped from every generated column's compareTypes list; the last four are
     * also removed from org-type fields' own compare types.
     */
    List<String> comparator = Arrays.asList("-1", "-2", "-3", "-4", "-5","-6","106","109","112","113");

    default List<Map<String, Object>> getFilterFields(MainEntityType entityType) {
        // 需要根据模型的动态属性过滤获取的列信息
        List<FilterField> filterFields = new ArrayList<>();

        //筛选的字段
        Set<String> registField = getRegistField(entityType.getName());

        Map<String, EntityType> allEntities = entityType.getAllEntities();

        Iterator<Map.Entry<String, EntityType>> iterator = allEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EntityType> prop = iterator.next();
            //各实体取字段
            Map<String, IDataEntityProperty> fields = prop.getValue().getFields();
            Iterator<Map.Entry<String, IDataEntityProperty>> subprop = fields.entrySet().iterator();
            while (subprop.hasNext()) {
                Map.Entry<String, IDataEntityProperty> next = subprop.next();
                IDataEntityProperty fieldProp = next.getValue();
                if (this.isAliaEmpty(fieldProp))
                    continue;
                String longNuber = fieldProp.getName();
                // Fields on the main entity, or whose parent has no name, keep their bare name;
                // field "amount" in entry "e1" becomes "e1.amount", and in sub-entry "s1" under
                // "e1" it becomes "e1.s1.amount".
                if (StringUtils.isEmpty(fieldProp.getParent().getName()) || entityType.getName().equals(fieldProp.getParent().getName())) {
                } else {
                    if (fieldProp.getParent() instanceof SubEntryType && fieldProp.getParent().getParent() != null && StringUtils.isNotEmpty(fieldProp.getParent().getParent().getName()))
                        longNuber = fieldProp.getParent().getParent().getName() + "." + fieldProp.getParent().getName() + "." + longNuber;
                    else
                        longNuber = fieldProp.getParent().getName() + "." + longNuber;
                }
                // The qualified name must match a normalized registered name exactly, and the
                // property must be able to create filter fields.
                if (!registField.contains(longNuber) || !(fieldProp instanceof IFieldHandle))
                    continue;
                IFieldHandle iFieldHandle = (IFieldHandle) fieldProp;
                List<FilterField> list = iFieldHandle.createFilterFields(entityType);
                // For org controls the four ids are removed from the FilterField itself, before
                // its column map is built below.
                if ("org".equals(iFieldHandle.getFilterControlType())) {
                    for (FilterField filterField : list) {
                        filterField.getCompareTypes().removeIf(k -> Arrays.asList("106", "109", "112", "113").contains(k.getId()));
                    }
                }
                filterFields.addAll(list);
            }
        }
        List<Map<String, Object>> filterColumns = new ArrayList<>(filterFields.size());
        for (FilterField filterField : filterFields) {
            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumn.put("fieldName", filterField.getFullFieldName());
            try {
                // The DTO list in the map is pruned first; compareTypeList then keeps only the
                // field's CompareType objects whose id survived, so both lists carry the same ids.
                // Any exception is logged and the column is still added.
                ArrayList arrayList = (ArrayList) filterColumn.get("compareTypes");
                arrayList.removeIf(k -> comparator.contains(((CompareTypeDto) k).getId()));
                List<CompareType> compareTypeList = filterField.getCompareTypes().stream().filter(k -> ((List) filterColumn.get("compareTypes")).stream().anyMatch(l -> ((CompareTypeDto) l).getId().equals(k.getId()))).collect(Collectors.toList());
                filterColumn.put("compareTypeList", compareTypeList);
            } catch (Exception e) {
                logger.error("getCompareType error,%s", e.getMessage());
            }
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }

    default FlexBDValueCondition filterConditionValue(FilterGrid filterGrid, String entityNumber) {
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Exactly ten rows is allowed; an eleventh raises a localized business exception.
        if (filterCondition.getFilterRow().size() > 10) {
            throw new KDBizException(ResManager.loadKDString("控制条件最多只能设置10个", "SuitCondPlugin_2", "epm-eb-formplugin"));
        }
        // 设置过滤条件
        FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(entityNumber, filterCondition);
        // 构建过滤信息描述
        FilterResult filterResult = filterBuilder.getFilterObject().getFilterResult();
        // Only the first filter group's text becomes the description, so at least one group must
        // exist.
        String filter = filterResult.getFilterGroup()[0];
        FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
        flexPropertyCon.setDescription(new LocaleString(filter));
        flexPropertyCon.setFilterCondition(filterCondition);
        flexPropertyCon.setExpression("");//设置弹性域取值表达式
        return flexPropertyCon;
    }

    /**
     * Checks the collection item type's alias for entry and multi-select base data properties and
     * the field's own alias otherwise; returns true when that alias is blank and never returns
     * null.
     */
    default Boolean isAliaEmpty(IDataEntityProperty fieldProp) {
        if (fieldProp instanceof EntryProp) {//分录类型
            EntryProp entryProp = (EntryProp) fieldProp;
            String alias = entryProp.getDynamicCollectionItemPropertyType().getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        } else if (fieldProp instanceof MulBasedataProp) {//多选基础资料
            MulBasedataProp mulBasedataProp = (MulBasedataProp) fieldProp;
            String alias = mulBasedataProp.getDynamicCollectionItemPropertyType().getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        } else {
            String alias = fieldProp.getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the numbers of REGSITFIELD registrations bound to entityNumber, reshaped to match
     * the dotted names getFilterFields builds; duplicates collapse in the set.
     */
    default Set<String> getRegistField(String entityNumber) {
        String selectFields = "name,id,number";
        QFilter qcf = (new QFilter("type", "=", BillFieldTypeEmum.REGSITFIELD.getNumber()))
                .and("fieldtable", "=", entityNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
        Set<String> colSets = query.stream().map(k -> {
            // A number starting with "model." loses its first segment and, with more than two
            // segments, its last one as well: "model.amount" becomes "amount", "model.e1.amount"
            // becomes "e1", and "model.a.b.c" becomes "a.b". Other numbers are kept unchanged.
            if (k.getString("number").startsWith("model.")) {
                String[] splits = k.getString("number").split("\\.");
                if (splits.length > 2) {
                    List<String> list = new ArrayList<>(16);
                    for (int i = 0; i < splits.length; i++) {
                        if (i == 0 || i == splits.length - 1) {
                        } else {
                            list.add(splits[i]);
                        }
                    }
                    return String.join(".", list);
                } else {
                    return k.getString("number").replaceFirst("model.", "");
                }
            }
            return k.getString("number");
        }).collect(Collectors.toSet());
        return colSets;
    }
}
