/*
 * Holds shared constants for main/sub model control: field names written on sub records during
 * sync, the model-type flags 0 for main and 1 for sub, operation-type codes and sync-status codes.
 * The operation codes "0" to "6" and the sync-status codes "0" to "4" are both digit strings with
 * overlapping values, so "1" means an update as an operation but a date-only match as a status.
 * Callers must compare each value with equals against the right set, never across sets or
 * numerically.
 */
package kd.epm.eb.common.sonmodel;

/**
 * 主从管控常量
 */
public class BgmdMainSubControlConstant {

    public static final String CONTROL_MESSAGE = "eb_mainsubset";

    /**
     * Plain string identifiers with no logic attached here; changing a value changes every lookup
     * that goes through the constant.
     */
    public static final String ENTITY_TAG = "entryentity";

    public static final String BILLLIST_TAG = "billlistap";

    /**
     * 同步状态字段
     */
    public static final String SUB_SYNC_SIGN = "syncstatus";

    /**
     * 同步日期字段
     */
    public static final String SUB_SYNC_DATE = "syncdate";

    /**
     * 同步时主表的编码字段
     */
    public static final String SUB_SYNC_MAIN_NUMBER = "syncmainnumber";

    /**
     * 主从实体主模型参数
     */
    public static final int MODEL_TYPE_MAIN = 0;

    /**
     * 主从实体从模型参数
     */
    public static final int MODEL_TYPE_SUB = 1;

    /**
     * 创建、复制时的操作类型
     */
    public static final String OPERATION_ADD = "0";
    /**
     * 修改时的操作类型
     */
    public static final String OPERATION_UPDATE = "1";
    /**
     * 删除时的操作类型
     */
    public static final String OPERATION_DELETE = "2";
    /**
     * 单独同步单据时的操作类型
     */
    public static final String OPERATION_SYNC = "3";
    /**
     * 单独创建单据时,由主转从语义的操作类型
     */
    public static final String OPERATION_ADD_SUB = "4";
    /**
     * 调整层级时,剪切粘贴的操作类型
     */
    public static final String OPERATION_PASTEANDCUT = "5";
    /**
     * 导入时的操作类型
     */
    public static final String OPERATION_IMPORT = "6";

    /**
     * 当前状态和主表一致
     */
    public static final String SYNC_STATUS_NULL = "0";

    /**
     * 仅同步日期和主表一致
     */
    public static final String SYNC_STATUS_SAME = "1";

    /**
     * 主表已删除
     */
    public static final String SYNC_STATUS_DELETE = "2";

    /**
     * 主表修改了结构,影响了成员,该影响成员已不存在明细表中
     */
    public static final String SYNC_STATUS_UPDATE = "3";

    /**
     * 主表有新增明细,从表还未更新
     */
    public static final String SYNC_STATUS_ADD_UPDATE = "4";
}
