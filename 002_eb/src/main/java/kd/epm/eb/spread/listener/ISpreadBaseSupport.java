package kd.epm.eb.spread.listener;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * 基础设置接口
 */
public interface ISpreadBaseSupport {

	/**
	 * 获取spread控件的主键
	 * @return
	 */
    String getSpreadKey();
    
	/**
	 * 获取Spread
	 * @return
	 */
    ISpreadContainer getspreadContainer();
    
    /**
     *  获取Spread选择器
     * @return
     */
    SpreadSelector getSpreadSelector();
    
    /**
     * 设置Spread选择器
     * @param spreadSelector Spread选择器
     */
    void setSpreadSelector(SpreadSelector spreadSelector);
    
    /**
     * 缓存前端选择器对象
     */
    void cacheSpreadSelector();
    
}
