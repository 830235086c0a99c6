/*
 * Serializable holder for a model id, its dimension list and two view-id maps, filled through
 * setters and read back by callers. The dimension list is handed out read-only. Both maps are
 * returned as the same objects that were set, so changes made through a returned map show up in
 * this model.
 */
package kd.epm.eb.common.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;

public class BusModel implements Serializable {
    
	public static final Log log = LogFactory.getLog(BusModel.class);

	private Long id;
    
	private List<Dimension> dimensionList;
    
    /** 过滤指定任务界面的viewId Map<viewId,默认视图id> */
    private Map<String,Long> viewMap;
    /** 包含上级视图所有默认视图Map<viewId,默认视图id> */
    private Map<String,Long> includeBaseViewMap;

    public BusModel (Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
        // The list size is logged only when a non-null list is set.
        if(dimensionList != null)
        	log.info("budget-cache-log : busModel-dimension-size="+dimensionList.size());
    }

    public List<Dimension> getDimensionList() {
        // Calling this before a non-null list has been set throws NullPointerException from
        // Collections.unmodifiableList.
        return Collections.unmodifiableList(this.dimensionList);
    }

    public void setViewMap(Map<String,Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String,Long> getViewMap() {
        return this.viewMap;
    }

    public void setIncludeBaseViewMap(Map<String,Long> includeBaseViewMap) {
        this.includeBaseViewMap = includeBaseViewMap;
    }

    public Map<String,Long> getIncludeBaseViewMap() {
        return this.includeBaseViewMap;
    }
}
