/*
 * Holds a dataset's id, number and name, its dimensions ordered by sequence, and a view id per
 * dimension number. The of factories build instances from data entity rows. The single-row form
 * reads the header and, when the entity has an entryentity collection, adds one Dimension per
 * entry with id, number and dseq. The collection and map forms apply it to each row and drop null
 * results. The dimension list, the view maps and the cube number are filled only through their
 * setters.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Dataset implements Serializable {

	private static final long serialVersionUID = -1519547396994405910L;
	public static final Log log=LogFactory.getLog(Dataset.class);

	public Dataset() {
	}

	public Dataset(Long id, String number) {
		this.id = id;
		this.number = number;
	}

	private Long id;

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return this.id;
	}

	private String number;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return this.number;
	}

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	private long busModelId;

	public void setBusModelId(long busModelId) {
		this.busModelId = busModelId;
	}

	public long getBusModelId() {
		return this.busModelId;
	}

	// 数据集维Dimension
	private List<Dimension> dimensionList;

	/**
	 * The size is logged only when a list is given; a null list is stored without logging.
	 */
	public void setDimensionList(List<Dimension> dimensionList) {
		this.dimensionList = dimensionList;
		if(dimensionList != null)
			log.info("budget-cache-log : " + String.format("id=%s; dataset-dimension-size=%s", getId(), dimensionList.size()));
	}

	/**
	 * Wraps the stored list without copying, so later changes to it show through. A list must have
	 * been set first, since unmodifiableList rejects null.
	 */
	public List<Dimension> getDimensionList() {
		return Collections.unmodifiableList(dimensionList);
	}

	// 数据集-视图映射
	private Map<String, Long> viewMap;

	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}

	public Map<String, Long> getViewMap() {
		return this.viewMap;
	}

	// 数据集-视图映射（含基础视图）
	private Map<String, Long> includeBaseViewMap;

	public void setIncludeBaseViewMap(Map<String, Long> includeBaseViewMap) {
		this.includeBaseViewMap = includeBaseViewMap;
	}

	public Map<String, Long> getIncludeBaseViewMap() {
		return this.includeBaseViewMap;
	}
	
	// 数据集-立方体编码
	private String cubeNumber;

	public void setCubeNumber(String cubeNumber) {
		this.cubeNumber = cubeNumber;
	}

	public String getCubeNumber() {
		return this.cubeNumber;
	}

	/**
	 * Keyed by dimension seq in ascending order. The comparator is cast to Serializable so the
	 * TreeMap can be serialized with the dataset.
	 */
	private Map<Integer, Dimension> dimensionMap = new TreeMap<Integer, Dimension>(
			(Comparator<Integer> & Serializable) (o1, o2) -> o1.intValue() - o2.intValue());

	public List<Dimension> getDimensions() {
		// Copies the values in seq order; for example, seqs added as 3, 1, 2 come back as 1, 2, 3.
		return Collections.unmodifiableList(new ArrayList<>(dimensionMap.values()));
	}

	public void addDimension(Dimension dimension) {
		if (dimension == null)
			return;

		// A second dimension with the same seq replaces the first.
		dimensionMap.put(dimension.getSeq(), dimension);
	}

	/**
	 * Maps dimension number to view id, merged across calls to addViewIds.
	 */
	private Map<String, Long> viewIds = Maps.newHashMapWithExpectedSize(16);
	
	public void addViewIds(Map<String, Long> viewIds) {
		if(viewIds == null || viewIds.isEmpty()) {
			return;
		}
		for(Map.Entry<String, Long> entry : viewIds.entrySet()){
			// Entries with a null key, a null value or a value of 0 are skipped; a later value for
			// the same key replaces the earlier one.
			if(entry.getKey() == null || entry.getValue() == null || entry.getValue() == 0) {
				continue;
			}
			this.viewIds.put(entry.getKey(), entry.getValue());
		}
	}

	public Long getViewId(String dimensionNumber) {
		// Returns null for a dimension number with no view id.
		return viewIds.get(dimensionNumber);
	}

	public static Dataset of(DynamicObject dataset) {
		if (dataset == null)
			return null;

		Dataset _dataset = new Dataset();
		_dataset.setId(dataset.getLong("id"));
		_dataset.setNumber(dataset.getString("number"));
		// name is read only when the entity type declares it, so rows loaded without that field
		// still convert.
		if (dataset.getDataEntityType().getProperties().contains("name")) {
			_dataset.setName(dataset.getString("name"));
		}
		if (dataset.getDataEntityType().getProperties().get("entryentity") == null) {
			return _dataset;
		}
		DynamicObjectCollection entrys = dataset.getDynamicObjectCollection("entryentity");
		if (entrys == null || entrys.isEmpty()) {
			return _dataset;
		}

		for (DynamicObject entry : entrys) {
			// Entries without a datasetdim reference are skipped.
			DynamicObject _dimension = entry.getDynamicObject("datasetdim");
			if (_dimension == null)
				continue;

			Dimension dimension = new Dimension();
			dimension.setId(_dimension.getLong("id"));
			dimension.setNumber(_dimension.getString("number"));
			dimension.setSeq(_dimension.getInt("dseq"));

			_dataset.addDimension(dimension);
		}

		return _dataset;
	}

	public static List<Dataset> of(DynamicObjectCollection datasets) {
		if (datasets == null || datasets.isEmpty())
			return Collections.emptyList();

		List<Dataset> _datasets = new ArrayList<>(datasets.size());
		for (DynamicObject obj : datasets) {
			Dataset dataset = of(obj);
			if (dataset == null)
				continue;

			_datasets.add(dataset);
		}

		return _datasets;
	}

	public static List<Dataset> of(Map<Object, DynamicObject> datasetMap) {
		if (datasetMap == null)
			return null;

		List<Dataset> datasets = new ArrayList<Dataset>(datasetMap.size());
		for (DynamicObject obj : datasetMap.values()) {
			Dataset dataset = of(obj);
			if (dataset == null)
				continue;

			datasets.add(dataset);
		}
		return datasets;
	}

}
