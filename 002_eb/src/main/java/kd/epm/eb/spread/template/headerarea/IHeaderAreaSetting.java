package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;
import java.util.Map;

/**
 * Spread 表头设置接口，包含两个设置项：表头范围、表头表的显示内容
 *
 */
public interface IHeaderAreaSetting extends Serializable {

    /**
     * 获取表头范围
     * @return
     */
    HeaderAreaInfo getHeaderAreaInfo();

    /**
     * 设置表头范围
     * @param headerAreaInfo
     */
    void setHeaderAreaInfo(HeaderAreaInfo headerAreaInfo);

    /**
     * 获取表头表
     * @return
     */
    Map<String, Object> getHeaderTable();

    /**
     * 设置表头表
     * @param headerTable
     */
    void setHeaderTable(Map<String, Object> headerTable);

}
