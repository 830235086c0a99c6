/*
 * Evaluates a QFilter against an in-memory map of property values rather than a database. run
 * hands the filter to a QFilterEvaluator. Its eval receives each clause, dispatches on the
 * operator string and reads the property's value from the map given to setValues. Comparison and
 * membership errors are logged and count as false. getFilterBuilder separately builds a
 * FilterBuilder from entity metadata and a preset condition, and turns a build failure into a
 * business exception.
 */
package kd.epm.eb.common.utils.control;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 条件解析工具
 */
public class ConditionUtils {

    private static final Log log = LogFactory.getLog(ConditionUtils.class);

    /**
     * Each call returns a new instance, and the class holds no instance state.
     */
    public static ConditionUtils get(){
        return new ConditionUtils();
    }


    private ConditionUtils(){

    }

    /**
     * With no condition or no evaluator there is nothing to test, so the check passes with true.
     */
    public boolean run( QFilter condition, QFilterEvaluator evaluator) {
        if(condition != null && evaluator != null){
            return condition.eval(evaluator);
        }

        return true;
    }


    //条件计算器
    public static class QFilterEvaluator implements kd.bos.orm.query.QFilterEvaluator {

        /**
         * When true, a property that is missing or null in the map is compared as zero by the four
         * ordering operators, but only when the clause value is a Number.
         */
        private boolean isNullIsZero = false;

        public QFilterEvaluator setNullIsZero(boolean isNullIsZero) {
            this.isNullIsZero = isNullIsZero;
            return this;
        }

        //属性名称， 属性值
        private Map<String, Object> values;

        /**
         * Must be called before eval, because every operator helper calls getValues().get without
         * a null check.
         */
        public void setValues(Map<String, Object> values) {
            this.values = values;
        }

        protected Map<String, Object> getValues() {
            return this.values;
        }

        @Override
        public boolean eval(QFilter clause) {
            // A null clause never matches.
            if (clause == null) {
                return false;
            }

            boolean eval = false;
            String op = clause.getCP();
            // Operator strings are matched exactly and case-sensitively against the listed
            // spellings. Any other operator reaches default and evaluates to false.
            switch (op) {
                case "=":
                    eval = this.equalsValue(clause);
                    break;
                case "!=":
                case "<>":
                    eval = !this.equalsValue(clause);
                    break;

                case "is null":
                    eval = isNull(clause);
                    break;
                case "is not null":
                    eval = isNotNull(clause);
                    break;

                case ">=":
                    eval = largeEquals(clause);
                    break;
                case ">":
                    eval = largeThan(clause);
                    break;
                case "<=":
                    eval = lessEquals(clause);
                    break;
                case "<":
                    eval = lessThan(clause);
                    break;

                case "in":
                case "IN":
                    eval = in(clause);
                    break;
                case "not in":
                case "Not IN":
                    eval = notIn(clause);
                    break;


                case "LIKE":
                    eval = like(clause);
                    break;
                case "lIKE":
                    eval = like(clause);
                    break;
                case "ftlike":
                    eval = like(clause);
                    break;
                case "like":
                    eval = like(clause);
                    break;

                // This exact mixed-case spelling selects taskLike, which keeps the % characters in
                // the pattern instead of treating them as wildcards.
                case "LiKe":
                    eval = taskLike(clause);
                    break;

                case "not like":
                case "NOT LIKE":
                    // Because like returns true when the condition value is null, not like returns
                    // false in that case.
                    eval = !like(clause);
                    break;

                default:
                    break;
            }

            return eval;
        }


        /*判断等于*/
        private boolean equalsValue(QFilter clause) {
            Object value = clause.getValue();
            try {
                // A property absent from the map is passed to equalValue as null.
                return ConvertUtils.equalValue(this.getValues().get(clause.getProperty()), value);
            } catch (Throwable ex) {
                log.warn("run-largeEquals-expr-error.", ex);
                return false;
            }
        }

        /*判空*/
        private boolean isNull(QFilter clause) {
            return ConvertUtils.isNull(this.getValues().get(clause.getProperty()));
        }

        /*非空*/
        private boolean isNotNull(QFilter clause) {
            return !this.isNull(clause);
        }

        /*大于等于*/
        private boolean largeEquals(QFilter clause) {
            Object value = clause.getValue();
            try {
                // Example: with isNullIsZero set, the property absent and the clause ">= 5", the
                // code compares 0 with 5 and returns false. With "-1" instead of 5 it returns
                // true. The same substitution is used in the three methods below.
                if (this.isNullIsZero && this.getValues().get(clause.getProperty()) == null
                        && value instanceof Number) {
                    return ConvertUtils.compareValue(BigDecimal.ZERO, value) >= 0;
                }
                return ConvertUtils.compareValue(this.getValues().get(clause.getProperty()), value) >= 0;
            } catch (Throwable ex) {
                log.warn("run-largeEquals-expr-error.", ex);
                return false;
            }
        }

        /*大于*/
        private boolean largeThan(QFilter clause) {
            Object value = clause.getValue();
            try {
                if (this.isNullIsZero && this.getValues().get(clause.getProperty()) == null
                        && value instanceof Number) {
                    return ConvertUtils.compareValue(BigDecimal.ZERO, value) > 0;
                }
                return ConvertUtils.compareValue(this.getValues().get(clause.getProperty()), value) > 0;
            } catch (Throwable ex) {
                log.warn("run-largeThan-expr-error.", ex);
                return false;
            }
        }

        /*小于等于*/
        private boolean lessEquals(QFilter clause) {
            Object value = clause.getValue();
            try {
                if (this.isNullIsZero && this.getValues().get(clause.getProperty()) == null
                        && value instanceof Number) {
                    return ConvertUtils.compareValue(BigDecimal.ZERO, value) <= 0;
                }
                return ConvertUtils.compareValue(this.getValues().get(clause.getProperty()), value) <= 0;
            } catch (Throwable ex) {
                log.warn("run-lessEquals-expr-error.", ex);
                return false;
            }
        }

        /*小于*/
        private boolean lessThan(QFilter clause) {
            Object value = clause.getValue();
            try {
                if (this.isNullIsZero && this.getValues().get(clause.getProperty()) == null
                        && value instanceof Number) {
                    return ConvertUtils.compareValue(BigDecimal.ZERO, value) < 0;
                }
                return ConvertUtils.compareValue(this.getValues().get(clause.getProperty()), value) < 0;
            } catch (Throwable ex) {
                log.warn("run-lessThan-expr-error.", ex);
                return false;
            }
        }

        /*in函数*/
        private boolean in(QFilter clause) {
            Object value = clause.getValue();
            try {
                return ConvertUtils.in(this.getValues().get(clause.getProperty()), value);
            } catch (Throwable ex) {
                log.warn("run-in-expr-error.", ex);
            }
            return false;
        }

        /*notIn函数*/
        private boolean notIn(QFilter clause) {
            Object value = clause.getValue();
            try {
                return ConvertUtils.notIn(this.getValues().get(clause.getProperty()), value);
            } catch (Throwable ex) {
                log.warn("run-not-in-expr-error.", ex);
            }
            return false;
        }

        /*like函数*/
        private boolean like(QFilter clause) {

            // A null condition value matches every row.
            if (clause.getValue() == null) {
                return true;
            }

            Object fieldValue = this.getValues().get(clause.getProperty());
            String condValue = String.valueOf(clause.getValue());

            // String.valueOf turns a missing value into the text "null", so an absent property is
            // matched as that literal string.
            String propValue = String.valueOf(fieldValue);
            // Every % is removed, including ones in the middle of the pattern.
            String condNoPercent = condValue.replaceAll("%", "");

            // Without any % the test is a contains check: getIndex must find the text somewhere.
            if (!condValue.contains("%")) {
                return ConvertUtils.getIndex(propValue, condNoPercent) != -1;
            }

            // Example: "%ab%" matches any value containing "ab", "%ab" matches values ending in
            // "ab", and "ab%" matches values starting with "ab".
            if (condValue.startsWith("%") && condValue.endsWith("%")) {
                return ConvertUtils.getIndex(propValue, condNoPercent) != -1;
            } else if (condValue.startsWith("%")) {
                return propValue.endsWith(condNoPercent);
            } else if (condValue.endsWith("%")) {
                return propValue.startsWith(condNoPercent);
            }

            // Reached only when % appears inside the pattern but not at either end, as in "a%b",
            // which never matches.
            return false;
        }

        /*自定义的Like函数，条件值中的%不做去除*/
        private boolean taskLike(QFilter clause) {

            if (clause.getValue() == null) {
                return true;
            }

            Object fieldValue = this.getValues().get(clause.getProperty());
            String condValue = String.valueOf(clause.getValue());

            String propValue = String.valueOf(fieldValue);

            // Unlike like, the pattern keeps its % characters. "ab%" therefore matches only values
            // that start with the literal text "ab%".
            if (!condValue.contains("%")) {
                return ConvertUtils.getIndex(propValue, condValue) != -1;
            }

            if (condValue.startsWith("%") && condValue.endsWith("%")) {
                return ConvertUtils.getIndex(propValue, condValue) != -1;
            } else if (condValue.startsWith("%")) {
                return propValue.endsWith(condValue);
            } else if (condValue.endsWith("%")) {
                return propValue.startsWith(condValue);
            }

            return false;
        }

    }


    /**
     * 根据预设条件获取条件解析对象
     *
     * @param entityNumber    实体编码
     * @param filterCondition 预置条件
     * @return FilterBuilder 条件解析对象
     */
    public FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition){
        // Looks up the entity's metadata by its number. The FilterBuilder is built from this
        // metadata and the preset condition.
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
        try {
            // Any exception while building is logged at info level and rethrown as a
            // KDBizException carrying a localized message. The original exception is not attached
            // as the cause.
            filterBuilder.buildFilter(false);
        } catch (Exception e) {
            log.info("init-condition-error:%s", e.getMessage());
            throw new KDBizException(ResManager.loadKDString(
                    "条件初始化失败，预设条件包含不支持的条件值，请检查",
                    "ConditionUtils_0", "epm-eb-common", new Object[0]));
        }
        return filterBuilder;
    }
}
