/*
 * Holds the keys and default dimension sets the data source edit page uses to place each dimension
 * field, with small predicates that classify a control key or pool name. Field keys come from
 * getFieldKey, so isCustomItem recognises any of them by the shared prefix, while value
 * configuration keys are told apart by a second prefix. The default sets and the member map are
 * built once and wrapped unmodifiable, so callers can read them but any attempt to change them
 * throws.
 */
package kd.epm.eb.formplugin.qinganalysis.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Constants of the Qing analysis data source edit page: the dimension fields (one per dataset
 * dimension, key = prefix + lower-case dimension number) sit in three pools (hidden, text,
 * value); value field configurations get fields of their own.
 */
public final class QingAnalysisDSPluginConstants {

    /**
     * 维度字段标识的前缀.
     */
    public static final String CUSTOM_ITEM_PREFIX = "dimfield_";

    /**
     * 值字段配置字段标识的前缀.
     */
    public static final String CUSTOM_CONFIG_PREFIX = "valueconfig_";

    public static final String HIDE_POOL = "hidepool";

    public static final String TEXT_POOL = "textpool";

    public static final String VALUE_POOL = "valuepool";

    /**
     * 默认作为文本字段的维度.
     */
    public static final Set<String> DEFAULT_TEXT_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber())));

    /**
     * 默认作为值字段的维度.
     */
    public static final Set<String> DEFAULT_VALUE_FIELDS = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(
            SysDimensionEnum.Metric.getNumber())));

    /**
     * 隐藏字段的预置默认成员：维度编码 -> 成员编码.
     */
    public static final Map<String, String> DEFAULT_MEMBER;

    /**
     * 不可作为文本字段的维度.
     */
    private static final Set<String> NOT_TEXT_DIMENSIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Metric.getNumber())));

    static {
        // Filled in a local map and wrapped only at the end, so the final field is assigned once,
        // complete. Entity, Account, BudgetPeriod, Currency and Version get no preset member here.
        Map<String, String> defaultMember = new HashMap<>(8);
        defaultMember.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
        defaultMember.put(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
        defaultMember.put(SysDimensionEnum.DataType.getNumber(), "Budget");
        defaultMember.put(SysDimensionEnum.Metric.getNumber(), "Money");
        DEFAULT_MEMBER = Collections.unmodifiableMap(defaultMember);
    }

    private QingAnalysisDSPluginConstants() {
    }

    /**
     * Lower-cases the number, so "Dept" gives "dimfield_dept", and numbers differing only in case
     * share a key. A null number throws here.
     */
    public static String getFieldKey(String dimNumber) {
        return CUSTOM_ITEM_PREFIX + dimNumber.toLowerCase();
    }

    public static boolean isCustomItem(String key) {
        return key != null && key.startsWith(CUSTOM_ITEM_PREFIX);
    }

    /**
     * The three pool checks call equals on the constant, so a null panel gives false rather than
     * throwing.
     */
    public static boolean isCustomItemHideField(String panel) {
        return HIDE_POOL.equals(panel);
    }

    /**
     * Any number that SysDimensionEnum does not recognise counts as user-defined.
     */
    public static boolean isUserDefineDimension(String dimNumber) {
        return SysDimensionEnum.getEnumByNumber(dimNumber) == null;
    }

    public static boolean isCustomItemTextField(String panel) {
        return TEXT_POOL.equals(panel);
    }

    public static boolean isCustomItemConfigField(String ctrlKey) {
        return ctrlKey != null && ctrlKey.startsWith(CUSTOM_CONFIG_PREFIX);
    }

    public static boolean isCustomItemValueField(String panel) {
        return VALUE_POOL.equals(panel);
    }

    /**
     * Only the six dimensions in NOT_TEXT_DIMENSIONS are refused, so any user-defined dimension
     * may move to the text pool. Metric is a default value field and is also refused here.
     */
    public static boolean canMove2TextPanel(String dimNumber) {
        return !NOT_TEXT_DIMENSIONS.contains(dimNumber);
    }
}
