/*
 * Maps each dimension code to its position in the list it was built from and rejects unknown codes
 * with a localized IllegalArgumentException. When a code repeats, its last position wins.
 */
package kd.epm.eb.ebBusiness.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class DimGroupKey {
	
	private Map<String, Integer> map;

	public DimGroupKey(List<String> dims) {
		this.map = new HashMap<String, Integer>(dims.size());
		for (int index = 0; index < dims.size(); index++) {
			this.map.put(dims.get(index), index);
		}
	}

	public int getIndex(String dimNumber) {
		Integer index = this.map.get(dimNumber);
		if (index == null) {
			throw new IllegalArgumentException(ResManager.loadResFormat("维度编码：%1异常", "DimGroupKey_0", "epm-eb-spread",new Object[]{dimNumber}));   
		}
		return index;
	}
	
}
