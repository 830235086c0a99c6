/*
 * Supplies general prompt messages: no model exists, no member permission, no input, no data, and
 * the first or last entry is selected. Each getter loads its text through ResManager.loadKDString
 * with a key from MessageConstant_0 to MessageConstant_5 in epm-eb-common.
 */
package kd.epm.eb.common.ebcommon.common;

import kd.bos.dataentity.resource.ResManager;

public class MessageConstant {

    /**
     * Getters are used instead of constants, so the text is fetched again on each call.
     */
    public static String getMODEL_NOTEXISTS() {
		return ResManager.loadKDString("不存在任何体系，请先新增体系。", "MessageConstant_0", "epm-eb-common");
	}

	public static String getMEMBER_NOPERM() {
		return ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "MessageConstant_1", "epm-eb-common");
	}

	public static String getMEMBER_NOINPUT() {
		return ResManager.loadKDString("请输入编码或名称后按回车键。", "MessageConstant_2", "epm-eb-common");
	}

	public static String getNO_DATA() {
		return ResManager.loadKDString("暂无相关数据。", "MessageConstant_3", "epm-eb-common");
	}

	/**
	 * Together with getSELECT_LAST, this reports reaching either end when the user steps through
	 * entries.
	 */
	public static String getSELECT_FIRST() {
		return ResManager.loadKDString("当前选中的是第一条内容。", "MessageConstant_4", "epm-eb-common");
	}

	public static String getSELECT_LAST() {
		return ResManager.loadKDString("当前选中的是最后一条内容。", "MessageConstant_5", "epm-eb-common");
	}

}
