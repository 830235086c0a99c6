/*
 * Adds two convenience constructors to the shared selection options. One sets the four tree and
 * leaf options, and the other replaces the data-set, filter and preselected-id lists with the
 * caller's references. A null argument overwrites the default empty list with null.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SingleTreeF7Parameter extends BaseF7Parameter implements Serializable {
	private static final long serialVersionUID = 7769523212312257376L;

	public SingleTreeF7Parameter() {}

	/**
	 * Fields not passed here keep their BaseF7Parameter defaults, such as empty lists and
	 * permission checking on.
	 */
	public SingleTreeF7Parameter(boolean isKeepTree,boolean isOnlyLeaf,boolean isNotLeaf,List<String> optionalNumber) {
		this.setKeepTree(isKeepTree);
		this.setOnlyLeaf(isOnlyLeaf);
		this.setNotLeaf(isNotLeaf);
		this.setOptionalNumber(optionalNumber);
	}

	public SingleTreeF7Parameter(List<Long> dataSetIds,List<QFilter> qFilters,List<Object> echoIds) {
		this.setDataSetIds(dataSetIds);
		this.setqFilters(qFilters);
		this.setEchoIds(echoIds);
	}

}
