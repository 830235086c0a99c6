/*
 * Contract for a report query designer that splits the row and column areas into numbered tabs
 * ("parts"), each holding dimension F7 controls. It caches tab keys per area and control keys per
 * tab. Implementations react when dimensions move into or out of the business model and when parts
 * are added, removed or switched. Default methods supply the part-count limits and build the tab
 * page for a new part.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.TabPageAp;

public interface IReportQueryDesigner {
    /**
     * 缓存行列区Key
     */
    void cachePartTabKeys(boolean isRowPart, List<String> tabKeys);

    /**
     * 获取行列区tab
     */
    List<String> getRowColPartTabKeys(boolean isRowPart);

    /**
     * 缓存每个区域维度控件的Key
     */
    void cacheCurPartF7Keys(String tabKey, List<String> f7Keys);

    /**
     * 获取每个区域维度控件的Key
     */
    List<String> getCurPartF7Keys(String tabKey);

    /**
     * 业务模型维度移出事件
     */
    void updateRowColPartAfterMoveOut(String f7Key);

    /**
     * 业务模型维度移入事件
     */
    void updateRowColPartAfterMoveIn(String f7Key);

    /**
     * 可见维度切换事件
     *
     * @param moveInF7Key  移入维度
     * @param moveOutF7Key 移出维度
     */
    default void updateRowColPartAfterSwitch(String moveInF7Key, String moveOutF7Key) {
        // A switch is a move-in followed by a move-out, so implementations see the added dimension
        // before the removed one.
        this.updateRowColPartAfterMoveIn(moveInF7Key);
        this.updateRowColPartAfterMoveOut(moveOutF7Key);
    }

    /**
     * 配置个数新增时事件
     * 需要考虑行列区tab、维度配置等的新增/获取处理
     */
    void updateRowColPartAfterAddPart(boolean isRowPart, String tabKey, String partKey);

    /**
     * 行列区tab加号
     */
    void addRowColPart(boolean isRowPart);

    /**
     * 行列区tab减号
     */
    void delRowColPart(boolean isRowPart, String tabKey);

    /**
     * 切换配置个数
     */
    void switchRowColPart(String tabKey);

    /**
     * 根据配置个数、区域获取维度控件Key
     */
    String getCurPartF7Key(String partKey, String areaKey);

    /**
     * 获取层级tab
     */
    String getCurRowColTabKey(boolean isRowPart);

    /**
     * 清除缓存
     */
    void clearCurPartCache(String f7Key);


    /**
     * 配置个数最大值
     */
    default int getPartMaxSize() {
        // Upper bound on the number of parts an area may have; implementations may override it.
        return 30;
    }

    /**
     * 配置个数最小值
     */
    default int getPartMinSize() {
        // Lower bound, so an area always keeps at least one part.
        return 1;
    }

    /**
     * 创建一个TabPageAp作为行列区tab
     */
    default TabPageAp createNewTabPageAp(String seqString, boolean isRowPart, int no, int size) {
        String area = ResManager.loadKDString("列区", "IReportQueryDesigner_01", "epm-eb-formplugin");
        if (isRowPart) {
            area = ResManager.loadKDString("行区", "IReportQueryDesigner_02", "epm-eb-formplugin");
        }
        TabPageAp rowColPart = new TabPageAp();
        rowColPart.setKey(seqString);
        // A lone part is named by its area only; otherwise its number is appended. For example,
        // no=2 with size=3 gives the row-area label followed by 2.
        if (size == 1) {
            rowColPart.setName(new LocaleString(area));
        } else {
            rowColPart.setName(new LocaleString(area + (no)));
        }
        return rowColPart;
    }

}
