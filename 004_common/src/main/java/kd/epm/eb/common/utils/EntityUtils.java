/*
 * Pulls from an expense bill data object the ids of the upstream bills it was written off against
 * or created from. It groups them by the source entity number. getSourceIds makes a fresh map and
 * picks one private collector by the object's entity name. Each collector reads entry collections
 * through getPropValue, walks each entry's link subentries and adds the link's source bill id to a
 * set in that shared map. setDataWithOutPropertychanged stands apart: it writes one model field
 * inside a beginInit/endInit pair and then flags the field dirty.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;

public class EntityUtils {

    /**
     * Gives null when the object or its entity type is missing, so callers comparing the result
     * must allow for null.
     */
    public static String getEntityNumber(DynamicObject object) {
        if (object == null || object.getDataEntityType() == null) return null;
        String entityNumber = object.getDataEntityType().getName();
        return entityNumber;
    }

    /**
     * Keys of the result are source entity numbers ("er_dailyapplybill", "er_dailyloanbill",
     * "EAS_BILL") and values are sets of id strings. The entity name is matched ignoring case. A
     * null object or an unlisted entity gives an empty mutable map. For example, a daily reimburse
     * bill with two writeoffmoney entries linked to loan bills 1 and 2 yields {"er_dailyloanbill":
     * {"1", "2"}}.
     */
    public static Map<String, Set<String>> getSourceIds(DynamicObject object) {
        Map<String, Set<String>> source = Maps.newHashMapWithExpectedSize(10);
        if (object == null || object.getDataEntityType() == null) return source;
        String entityNumber = getEntityNumber(object);
        if ("er_dailyreimbursebill".equalsIgnoreCase(entityNumber)) {
            dailyReimburseBill(object, source);
        } else if ("er_tripreimbursebill".equalsIgnoreCase(entityNumber)) {
            tripReimburseBill(object, source);
        } else if ("er_dailyloanbill".equalsIgnoreCase(entityNumber)) {
            dailyLoanBill(object, source);
        } else if ("er_publicreimbursebill".equalsIgnoreCase(entityNumber)) {
            publicReimburseBill(object, source);
        }
        return source;
    }

    /**
     * Scans the type's properties in order with a case-sensitive name match and returns the value
     * of the first match. A missing property and a property holding null both give null, so
     * callers cannot tell them apart and only test the result's type.
     */
    public static Object getPropValue(DynamicObject object, String propName) {
        if (object == null || object.getDataEntityType() == null || StringUtils.isEmpty(propName)) return null;
        Object obj = null;
        DataEntityPropertyCollection props = object.getDataEntityType().getProperties();
        if (props != null) {
            int in = props.size();
            for (int i = 0; i < in; i++) {
                IDataEntityProperty prop = props.get(i);
                if (prop.getName().equals(propName)) {
                    obj = object.get(prop);
                    break;
                }
            }
        }
        return obj;
    }

    /**
     * Reads two entry collections and one scalar field: writeoffapply links go under daily apply
     * bills, writeoffmoney links under daily loan bills, and easbudgetbillid under "EAS_BILL". Ids
     * repeated across entries collapse into one set element.
     */
    private static void dailyReimburseBill(DynamicObject object, Map<String, Set<String>> source) {
        if (object == null || source == null) return;
        // _obj is reused for every lookup; each section reassigns it before testing, so a value
        // left from an inner loop never reaches the next section.
        Object _obj = EntityUtils.getPropValue(object, "writeoffapply");
        if (_obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) _obj;
            if (!entries.isEmpty()) {
                // 日常申请单
                Set<String> billIds = source.computeIfAbsent("er_dailyapplybill", k -> Sets.newHashSetWithExpectedSize(10));
                for (DynamicObject entry : entries) {
                    _obj = EntityUtils.getPropValue(entry, "writeoffapply_lk");
                    if (_obj instanceof DynamicObjectCollection) {
                        DynamicObjectCollection lks = (DynamicObjectCollection) _obj;
                        for (DynamicObject lk : lks) {
                            billIds.add(lk.getString("writeoffapply_lk_sbillid"));
                        }
                    }
                }
            }
        }
        // An absent or empty writeoffmoney collection adds no key, unlike a non-empty one with no
        // links.
        _obj = EntityUtils.getPropValue(object, "writeoffmoney");
        if (_obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) _obj;
            if (!entries.isEmpty()) {
                // 日常借款单
                Set<String> billIds = source.computeIfAbsent("er_dailyloanbill", k -> Sets.newHashSetWithExpectedSize(10));
                for (DynamicObject entry : entries) {
                    _obj = EntityUtils.getPropValue(entry, "writeoffmoney_lk");
                    if (_obj instanceof DynamicObjectCollection) {
                        DynamicObjectCollection lks = (DynamicObjectCollection) _obj;
                        for (DynamicObject lk : lks) {
                            billIds.add(lk.getString("writeoffmoney_lk_sbillid"));
                        }
                    }
                }
            }
        }
        _obj = EntityUtils.getPropValue(object, "easbudgetbillid");
        // Only a String value is recorded; any other type, including null, is skipped.
        if (_obj instanceof String) {
            // 费用预算单
            // EAS_BILL:easbudgetbillid
            Set<String> billIds = source.computeIfAbsent("EAS_BILL", k -> Sets.newHashSetWithExpectedSize(10));
            billIds.add((String) _obj);
        }
    }

    /**
     * A trip bill has one scalar source id and a clearloanentry collection. The source id is
     * accepted as Long or String and turned into text. For example, Long 123 becomes "123" under
     * "er_dailyapplybill".
     */
    private static void tripReimburseBill(DynamicObject object, Map<String, Set<String>> source) {
        if (object == null || source == null) return;
        Object _obj = EntityUtils.getPropValue(object, "sourcebillid");
        if (_obj instanceof Long || _obj instanceof String) {
            String sourceId = _obj.toString();
            // 来源单据
            Set<String> billIds = source.computeIfAbsent("er_dailyapplybill", k -> Sets.newHashSetWithExpectedSize(10));
            billIds.add(sourceId);
        }
        // Loan links are collected the same way as writeoffmoney in the daily reimburse case, only
        // from clearloanentry and its _lk subentries.
        _obj = EntityUtils.getPropValue(object, "clearloanentry");
        if (_obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) _obj;
            if (!entries.isEmpty()) {
                // 日常借款单
                Set<String> billIds = source.computeIfAbsent("er_dailyloanbill", k -> Sets.newHashSetWithExpectedSize(10));
                for (DynamicObject entry : entries) {
                    _obj = EntityUtils.getPropValue(entry, "clearloanentry_lk");
                    if (_obj instanceof DynamicObjectCollection) {
                        DynamicObjectCollection lks = (DynamicObjectCollection) _obj;
                        for (DynamicObject lk : lks) {
                            billIds.add(lk.getString("clearloanentry_lk_sbillid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * A loan bill links back to apply bills through expenseentryentity and may also carry
     * easbudgetbillid, recorded as in the daily reimburse case.
     */
    private static void dailyLoanBill(DynamicObject object, Map<String, Set<String>> source) {
        if (object == null || source == null) return;
        Object _obj = EntityUtils.getPropValue(object, "expenseentryentity");
        if (_obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) _obj;
            if (!entries.isEmpty()) {
                // 日常申请单
                Set<String> billIds = source.computeIfAbsent("er_dailyapplybill", k -> Sets.newHashSetWithExpectedSize(10));
                for (DynamicObject entry : entries) {
                    _obj = EntityUtils.getPropValue(entry, "expenseentryentity_lk");
                    if (_obj instanceof DynamicObjectCollection) {
                        DynamicObjectCollection lks = (DynamicObjectCollection) _obj;
                        for (DynamicObject lk : lks) {
                            billIds.add(lk.getString("expenseentryentity_lk_sbillid"));
                        }
                    }
                }
            }
        }
        _obj = EntityUtils.getPropValue(object, "easbudgetbillid");
        if (_obj instanceof String) {
            // 费用预算单
            // EAS_BILL:easbudgetbillid
            Set<String> billIds = source.computeIfAbsent("EAS_BILL", k -> Sets.newHashSetWithExpectedSize(10));
            billIds.add((String) _obj);
        }
    }

    /**
     * Covers the same two link collections as the daily reimburse bill, in reverse order and
     * without easbudgetbillid. The two sections write different keys, so their order does not
     * change the result.
     */
    private static void publicReimburseBill(DynamicObject object, Map<String, Set<String>> source) {
        if (object == null || source == null) return;
        Object _obj = EntityUtils.getPropValue(object, "writeoffmoney");
        if (_obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) _obj;
            if (!entries.isEmpty()) {
                // 日常借款单
                Set<String> billIds = source.computeIfAbsent("er_dailyloanbill", k -> Sets.newHashSetWithExpectedSize(10));
                for (DynamicObject entry : entries) {
                    _obj = EntityUtils.getPropValue(entry, "writeoffmoney_lk");
                    if (_obj instanceof DynamicObjectCollection) {
                        DynamicObjectCollection lks = (DynamicObjectCollection) _obj;
                        for (DynamicObject lk : lks) {
                            billIds.add(lk.getString("writeoffmoney_lk_sbillid"));
                        }
                    }
                }
            }
        }
        _obj = EntityUtils.getPropValue(object, "writeoffapply");
        if (_obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) _obj;
            if (!entries.isEmpty()) {
                // 日常申请单
                Set<String> billIds = source.computeIfAbsent("er_dailyapplybill", k -> Sets.newHashSetWithExpectedSize(10));
                for (DynamicObject entry : entries) {
                    _obj = EntityUtils.getPropValue(entry, "writeoffapply_lk");
                    if (_obj instanceof DynamicObjectCollection) {
                        DynamicObjectCollection lks = (DynamicObjectCollection) _obj;
                        for (DynamicObject lk : lks) {
                            billIds.add(lk.getString("writeoffapply_lk_sbillid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 不触发属性改变的事件
     *
     * @param dataModel
     * @param controlkey
     * @param value
     */
    public static void setDataWithOutPropertychanged(IDataModel dataModel, String controlkey, Object value) {
        // A null model or an empty key returns at once without touching the entity.
        if (dataModel == null || !StringUtils.isNotEmpty(controlkey)) {
            return;
        }
        DynamicObject dataEntity = dataModel.getDataEntity();
        // beginInit is called before the value is set so that no property-changed handling runs
        // for this write; endInit is reached whether or not the property exists.
        dataEntity.beginInit();
        // The property is found by key on the model, not on the data entity, so it must belong to
        // the model's main entity type.
        IDataEntityProperty property = dataModel.getProperty(controlkey);
        if (property != null) {
            // A field-handle property is set through its own handler, which also gets the model.
            // Any other property is written straight into the data entity with setValueFast.
            if (property instanceof IFieldHandle) {
                ((IFieldHandle) property).setFieldValue(dataModel, dataEntity, value);
            } else {
                property.setValueFast(dataEntity, value);
            }
            // endInit comes before the dirty flag is set. The flag is then turned on at this
            // property's ordinal in the entity's last-dirty set, since the write itself ran inside
            // init.
            dataEntity.endInit();
            dataEntity.getLastDirty().set(property.getOrdinal(), true);
        } else {
            // With no matching property nothing is written and no dirty flag is set. endInit is
            // still called to close the beginInit opened above.
            dataEntity.endInit();
        }
    }
}
