/*
 * Builds derived member numbers in the form parent number + "_" + member number.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 派生成员编码帮助类
 */
public class OlapPresetHelper {

    public static String getDeriveNum(DynamicObject treeMem, String parentNumber) {
        return parentNumber + "_" + treeMem.getString("number");
    }

    public static String getDeriveNum(String longNumber) {
        // "A!B!C" splits into three parts and gives "B_C"; a value with no "!" is returned as is.
        String[] numbers = longNumber.split("!");
        int length = numbers.length;
        if (length == 1)
            return longNumber;
        return numbers[length - 2] + "_" + numbers[length - 1];
    }

}
