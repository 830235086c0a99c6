/*
 * Sorts warning data maps for display or grouping. Two maps are first compared as whole values
 * through ConvertUtils.compareValue. Only on a tie, and only when both are non-null, are their
 * item-number arrays compared position by position, with the first differing position deciding the
 * order.
 */
package kd.epm.eb.control.warning;

import java.util.Comparator;
import java.util.Map;

import kd.epm.eb.common.utils.ConvertUtils;

public class ControlWarnDataCompartor implements Comparator<Map<String, Object>> {

    @Override
    public int compare(Map<String, Object> data1, Map<String, Object> data2) {
        int result = ConvertUtils.compareValue(data1, data2);
        if (result != 0) {
            return result;
        }
        if (data1 != null && data2 != null)
            return compare((String[]) data1.get(ControlWarningConstant.DATA_ITEM_NUMBER), (String[]) data2.get(ControlWarningConstant.DATA_ITEM_NUMBER));
        return 0;
    }

    /**
     * Null arrays are handled only by the first compareValue call. Otherwise the longer length
     * sets the loop bound, so arrays {"a"} and {"a","b"} still compare position 1, reading an
     * empty string for the shorter one.
     */
    public int compare(String[] array1, String[] array2) {
        int result = ConvertUtils.compareValue(array1, array2);
        if (result != 0) {
            return result;
        }
        if (array1 != null && array2 != null) {
            int length = Math.max(array1.length, array2.length);
            for (int i = 0; i < length; i++) {
                result = ConvertUtils.compareValue(getValue(array1, i), getValue(array2, i));
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Pads past the end of an array (or for a null array) with an empty string, so the positional
     * loop never indexes out of bounds.
     */
    private String getValue(String[] array, int index) {
        return array == null || index > array.length - 1 ? "" : array[index];
    }


}
