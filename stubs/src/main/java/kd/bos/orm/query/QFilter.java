/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import kd.epm.eb.common.utils.control.ConditionUtils;

public class QFilter extends ArrayList<QFilter> {

    public QFilter() {
    }

    public QFilter(String value, String value2, Set taskIds) {
    }

    public QFilter(String value, String value2, Long modelId) {
    }

    public QFilter(String value, String value2, List list) {
    }

    public QFilter(String value, String value2, long modelId) {
    }

    public QFilter(String value, String value2, String value3) {
    }

    public QFilter(String value, Object equals, Long modelId) {
    }

    public QFilter(String value, Object equals, boolean value2) {
    }

    public QFilter(String value, String value2, Object value3) {
    }

    public QFilter(String value, String value2, Collection userIds) {
    }

    public QFilter(String value, String value2, Boolean value3) {
    }

    public QFilter(String value, Object equals, String value2) {
    }

    public QFilter(String value, Object equals, Object value2) {
    }

    public QFilter(String value, String value2, boolean value3) {
    }

    public QFilter(String value, String value2, int value3) {
    }

    public QFilter(String value, Object in, Set billIds) {
    }

    public QFilter(String value, Object in, Collection billIds) {
    }

    public QFilter(String value, String value2, Integer value3) {
    }

    public QFilter(String value, String value2, String[] values) {
    }

    public QFilter(String value, Object in, List list) {
    }

    public QFilter(String value, String value2, Long[] taskIds) {
    }

    public QFilter(String value, String value2, char value3) {
    }

    public QFilter(String value, String value2, Character value3) {
    }

    public QFilter(String value, String value2, Object[] values) {
    }

    public QFilter(String value, Object equals, int value2) {
    }

    public QFilter(String value, Object equals, long value2) {
    }

    public QFilter(String value, Object equals, Integer orgUnitType) {
    }

    public QFilter(String value, String value2, Stack numbers) {
    }

    public QFilter(String value, String value2, Date sysdate) {
    }

    public QFilter and(String value, Object value2, Object value3) {
        return null;
    }

    public QFilter and(Object value) {
        return null;
    }

    public QFilter or(QFilter qFilter) {
        return null;
    }

    public static Object of(String value, String number) {
        return null;
    }

    public QFilter or(String value, Object value2, Object value3) {
        return null;
    }

    public static QFilter fromSerializedString(String value) {
        return null;
    }

    public String toSerializedString() {
        return null;
    }

    public String getProperty() {
        return null;
    }

    public QFilter copy() {
        return null;
    }

    public boolean eval(ConditionUtils.QFilterEvaluator evaluator) {
        return false;
    }

    public String getCP() {
        return null;
    }

    public boolean getValue() {
        return false;
    }

    public static class QFilterNest {
    
        public QFilter getFilter() {
            return null;
        }
}


    public List<QFilter.QFilterNest> getNests(boolean value) {
        return null;
    }

    public static QFilter of(String value, Object value2) {
        return null;
    }

    public static QFilter of(String value, long modelId, String dimNum) {
        return null;
    }

    public static QFilter of(String value) {
        return null;
    }

    public Object or(Object value) {
        return null;
    }

    public void __setCP(String value) {
    }

    public void __setValue(Object value) {
    }

    public void __setProperty(String value) {
    }
}
