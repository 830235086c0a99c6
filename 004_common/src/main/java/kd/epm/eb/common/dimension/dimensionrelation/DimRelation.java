/*
 * Holds one dimension relation: its id, the dimensions it ties together, a list of Long ids kept
 * as bizModel, and an affect-range string. The loading constructor reads rows from a
 * DynamicObjectCollection and resolves each dimension's number through the model cache. It keys
 * each entry as "dimension" plus the row's seq.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

public class DimRelation implements Serializable {
	
	private static final long serialVersionUID = 603712484300060983L;
	
	/**
	 * Defaults to 0 so the no-argument constructor does not leave it null, though setRelateId can
	 * still pass null.
	 */
	private Long relateId=0L;
	/**
	 * LinkedHashMap keeps insertion order, so iteration follows the order rows were read, not the
	 * numeric seq value.
	 */
	private  Map<String,DimRelationEntry> dimMap = new LinkedHashMap<>(16);
    private List<Long> bizModel;
    private String affectrange;

    public DimRelation(Long relateId) {
        this.relateId = relateId;
    }
	
	public DimRelation(long modelId, Long id,DynamicObjectCollection dimCollection) {
		
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		
		this.relateId = id;

		for (DynamicObject obj : dimCollection) {
			Long dimensionId = obj.getLong("dimension_id");
			Long viewId = obj.getLong("dimview_id");
			Long propertyId = obj.getLong("dimproperty_id");
			int seq =obj.getInt("seq");

			// Rows whose dimension is not found in the model cache are skipped, so the map can
			// hold fewer entries than rows and its keys can have gaps.
			Dimension dimension = modelCache.getDimension(dimensionId);
			if (dimension != null) {
				String dimNumber = dimension.getNumber();
				DimRelationEntry entry = new DimRelationEntry(dimensionId, dimNumber, viewId, propertyId);
				// For example, a row with seq 3 is stored under "dimension3". Two rows sharing a
				// seq leave only the later one.
				this.dimMap.put("dimension" + seq, entry);
			}
		}
	}

	public DimRelation(){}
	
	public Long getRelateId() {
		return relateId;
	}

	public void setRelateId(Long relateId) {
		this.relateId = relateId;
	}

    public List<Long> getBizModel() {
        return bizModel;
    }

    public void setBizModel(List<Long> bizModel) {
        this.bizModel = bizModel;
    }

	public Map<String,DimRelationEntry> getDimMap() {
		return dimMap;
	}

	public void setDimMap(Map<String,DimRelationEntry> dimMap) {
		this.dimMap = dimMap;
	}

	public String getAffectrange() {
		return affectrange;
	}

	public void setAffectrange(String affectrange) {
		this.affectrange = affectrange;
	}



}
