package kd.epm.eb.spread.listener;

/**
 * 单元格右键菜单事件接口，默认实现不做任何处理
 */
public interface ISpreadRightClickSupport {
    /**
     * 穿透
     */
    default void drillthrough(Object param) {
    }

    /**
     * 查看计算过程
     */
    default void viewComputeProcess(Object param) {
    }

    /**
     * 查看审批
     */
    default void examineLinkCheck(Object param) {
    }

    /**
     * 平均分配
     */
    default void periodDistributionAverage(Object param) {
    }

    /**
     * 比例分配
     */
    default void periodDistributionRate(Object param) {
    }

    /**
     * 查看附件
     */
    default void viewAttchement(Object param) {
    }

    /**
     * 维护附件
     */
    default void showAttchement(Object param) {
    }

    /**
     * 删除附件
     */
    default void deleteAttchement(Object param) {
    }

    /**
     * 批注
     */
    default void modifyNote(Object param) {
    }

    /**
     * 插入浮动行
     */
    default void insertFloatRows(Object param) {
    }

    /**
     * 清除选中区域
     */
    default void clearSelectArea(Object param) {
    }

    /**
     * 过程调整
     */
    default void openAdjustmementPage(Object param) {
    }

    /**
     * 作业日志
     */
    default void openAdjuestmementLogPage(Object param) {
    }

    /**
     * 数据明细
     */
    default void dataDetailsItem(Object param) {
    }

    /**
     * 正序排列
     */
    default void orderByAsc(Object param) {
    }

    /**
     * 倒序排列
     */
    default void orderByDesc(Object param) {
    }

    /**
     * 自定义排列
     */
    default void orderByCustom(Object param) {
    }

    /**
     * 模板超链接
     */
    default void templateHyperLink(Object param) {
    }

    /**
     * 清除模板超链接
     */
    default void clearTemplateHyperLink(Object param) {
    }

    /**
     * 打开超链接模板
     */
    default void openHyperLinkTemplate(Object params) {
    }

    /**
     * 报表超链接
     */
    default void reportHyperLink(Object params) {
    }

    /**
     * 联查执行记录
     */
    default void relQueryExecuteRecord(Object params) {
    }

    /**
     * 智能预测数据
     */
    default void predictData(Object param) {
    }
}
