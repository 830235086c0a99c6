package kd.epm.eb.common.ebcommon.common.util;

import kd.bos.form.IFormView;

/**
 * 用于判断UnitTest的工具类
 */
public class UnitTestUtil {

    /**
     * 判断当前界面是否是单测环境下打开的界面
     *
     * @param formView 界面 IFormView
     * @return 当前界面Form是否是单测环境下打开的界面
     */
    public static boolean checkUnitTestView(IFormView formView) {
        // Any non-null "UnitTest" custom parameter counts, whatever its value.
        return formView.getFormShowParameter().getCustomParam("UnitTest") != null;
    }
}
