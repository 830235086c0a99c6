/*
 * Holds the setup for one entry template list: its column definitions, which column keys carry
 * dimensions, which are modified, aggregated, rate or amount columns, and the ids of the template,
 * dataset and model. Most members are plain getters and setters over this state. Three methods
 * build lookups from it and cache them on first call: selectColumnMapDimNum pairs dimKeysList with
 * rowDimNums by position, selectColumnMap indexes entryColumns by key, and getDimsIndex maps
 * dimKeysList through columnIndex to column positions. No setter clears these caches, so the
 * source fields must be set before the first derived call.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Java serialization writes every non-transient field, including the cached dimsIndex array, so
 * whatever these lists, sets and maps hold, BaseColumn included, must also be serializable for it
 * to succeed.
 */
public class EntryTemplateConfig implements Serializable {
    /**
     * 单据模板列表的编号
     */
    private String number;

    /**
     * 单据模板列表的名称
     */
    private String name;

    /**
     * 单据模板
     */
    private long templateID;

    /**
     * 参与数据提交的维度keys
     */
    private List<String> dimKeysList;

    /**
     * 业务合并金额列
     */
    private Map<String, String> bizSumColumns;

    /**
     * 组织keys
     */
    private String orgColumnKey;

    /**
     * 列表用户输入列,精确到dim的level
     */
    private Set<String> detailAtColumn;

    /**
     * 科目列keys
     */
    private String accountColumnKey;


    /**
     * 单据提交结果的分录表实体
     */
    private String entryTable;

    private String busPlanDetailKey;

    private String combineDimensionKey;

    private String bizDetailKey;

    private Map<String, Long> hiddenDimMemMap;

    private Map<String, String> splitColumnMap;

    private Map<String, String> splitSubKeyMap;

    public Set<String> getDetailAtColumn() {
		return detailAtColumn;
	}

	public void setDetailAtColumn(Set<String> detailAtColumn) {
		this.detailAtColumn = detailAtColumn;
	}

	/**
	 * Read by position together with dimKeysList in selectColumnMapDimNum, so the two lists must
	 * stay in matching order.
	 */
	public List<String> getRowDimNums() {
		return rowDimNums;
	}

	/**
	 * Returns the live public set, which starts as an empty HashSet and has no setter, so changes
	 * made through the returned set are kept.
	 */
	public Set<String> getAdjDetailDimNums() {
		return adjDetailDimNums;
	}

	/**
     * 调整系数作为最细等级的维度
     */
    public Set<String> adjDetailDimNums = new HashSet<>();

    /**
     * Both caches are transient, so Java serialization skips them; after deserialization they
     * start null and are rebuilt by the next select call.
     */
    private transient Map<String, String> columnKeyMapDimNum;
    private transient Map<String, BaseColumn> columnKeyMap;
 
    /**
     * Builds the key-to-number map once by pairing dimKeysList and rowDimNums index by index: keys
     * [a, b] with nums [X, Y] give {a=X, b=Y}. If either list is null, an empty map is built and
     * cached, and setting the lists later does not change it. rowDimNums must have at least as
     * many entries as dimKeysList or get(i) throws; extra numbers are ignored, and a repeated key
     * keeps the number at its last position.
     */
    public Map<String, String> selectColumnMapDimNum() {
    	if(columnKeyMapDimNum == null) {
    		columnKeyMapDimNum = new HashMap<>(16);
    		if(dimKeysList != null && rowDimNums != null) {
    			for (int i = 0; i < dimKeysList.size(); i++) {
					columnKeyMapDimNum.put(dimKeysList.get(i), rowDimNums.get(i));
				}
        	}
    	}
    	return columnKeyMapDimNum;
    }
    
    /**
     * Indexes entryColumns by column key on the first call and then returns the cached map.
     * entryColumns must be non-null, and no two columns may share a key, because Collectors.toMap
     * throws IllegalStateException on a duplicate key.
     */
    public Map<String, BaseColumn> selectColumnMap() {
    	if(columnKeyMap == null) {
    		columnKeyMap = getEntryColumns().stream().collect(Collectors.toMap(c -> c.getKey(), c -> c));
    	}
    	return columnKeyMap;
    }
    
	/**
     * 除列以外维度的key：为nums
     */
    private List<String> rowDimNums;

	/**
     * 列维度的key
     */
    private Set<String> colDimNums;

    /**
     * 公式，输入等判断列
     */
    private Set<String> currencyColumnKeys;

    /**
     * 数值系数修改列
     */
    private Set<String> rateColumnKeys;

    /**
     * 修改列keys
     */
    private Set<String> modifKeys;

    /**
     * 聚合列keys
     */
    private Set<String> aggKeys;

    /**
     * 参照维度关系 key-value:key是被参照维度key,value是自己维度key
     */
    private Map<String, String> refDimKeyMap;

    /**
     * 维度列索引
     */
    private Map<String, Integer> columnIndex;

    private List<String> notTreeDimKeys;

    /**
     * 金额单位
     */
    private String unit;

    /**
     * 数据集
     */
    private long datasetId;

    /**
     * 模型id
     */
    private Long modelId;

    /**
     * 行维度列索引
     */
    private int[] dimsIndex;
    /**
     * 列集合
     */
    private List<BaseColumn> entryColumns;

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    /**
     * Builds a new list on each call, keeping order but dropping columns whose key ends in
     * "_text": keys org, org_text, amount give org, amount. Unlike the select methods above it is
     * not cached, so it follows the current entryColumns. A column with a null key throws.
     */
    public List<BaseColumn> selectEntryColumnsNoDimText() {
        return entryColumns.stream().filter(ee->!ee.getKey().endsWith("_text")).collect(Collectors.toList());
    }


    /**
     * Does not reset a map already cached by selectColumnMapDimNum.
     */
    public void setRowDimNums(List<String> rowDimNums) {
		this.rowDimNums = rowDimNums;
	}

	public Set<String> getColDimNums() {
		return colDimNums;
	}

	public void setColDimNums(Set<String> colDimNums) {
		this.colDimNums = colDimNums;
	}

	public Set<String> getModifKeys() {
		return modifKeys;
	}

	public void setModifKeys(Set<String> modifKeys) {
		this.modifKeys = modifKeys;
	}

	public Set<String> getAggKeys() {
		return aggKeys;
	}

	public void setAggKeys(Set<String> aggKeys) {
		this.aggKeys = aggKeys;
	}

	public Map<String, String> getBizSumColumns() {
		return bizSumColumns;
	}

	public void setBizSumColumns(Map<String, String> bizSumColumns) {
		this.bizSumColumns = bizSumColumns;
	}

	public String getCombineDimensionKey() {
		return combineDimensionKey;
	}

	public void setCombineDimensionKey(String combineDimensionKey) {
		this.combineDimensionKey = combineDimensionKey;
	}

	public String getBizDetailKey() {
		return bizDetailKey;
	}

	public void setBizDetailKey(String bizDetailKey) {
		this.bizDetailKey = bizDetailKey;
	}

	public String getBusPlanDetailKey() {
		return busPlanDetailKey;
	}

	public void setBusPlanDetailKey(String busPlanDetailKey) {
		this.busPlanDetailKey = busPlanDetailKey;
	}

	public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(long templateID) {
        this.templateID = templateID;
    }

    /**
     * Replacing the list does not reset the map already cached by selectColumnMap.
     */
    public void setEntryColumns(List<BaseColumn> entryColumns) {
        this.entryColumns = entryColumns;
    }


    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }

    /**
     * Does not reset the results already cached by selectColumnMapDimNum or getDimsIndex from the
     * previous list.
     */
    public void setDimKeysList(List<String> dimKeysList) {
        this.dimKeysList = dimKeysList;
    }

    public Map<String, Long> getHiddenDimMemMap() {
        return hiddenDimMemMap;
    }

    public void setHiddenDimMemMap(Map<String, Long> dimMemMap) {
        this.hiddenDimMemMap = dimMemMap;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOrgColumnKey() {
        return orgColumnKey;
    }

    public void setOrgColumnKey(String orgColumnKey) {
        this.orgColumnKey = orgColumnKey;
    }

    public String getAccountColumnKey() {
        return accountColumnKey;
    }

    public void setAccountColumnKey(String accountColumnKey) {
        this.accountColumnKey = accountColumnKey;
    }

    public Map<String, String> getRefDimKeyMap() {
        return refDimKeyMap;
    }

    public void setRefDimKeyMap(Map<String, String> refDimKeyMap) {
        this.refDimKeyMap = refDimKeyMap;
    }

    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    /**
     * Does not reset the positions already cached by getDimsIndex.
     */
    public void setColumnIndex(Map<String, Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }


    public List<String> getNotTreeDimKeys() {
        return notTreeDimKeys;
    }

    public void setNotTreeDimKeys(List<String> notTreeDimKeys) {
        this.notTreeDimKeys = notTreeDimKeys;
    }

    public Set<String> getRateColumnKeys() {
        return rateColumnKeys;
    }

    public void setRateColumnKeys(Set<String> rateColumnKeys) {
        this.rateColumnKeys = rateColumnKeys;
    }


    public Map<String, String> getSplitColumnMap() {
        return splitColumnMap;
    }

    public void setSplitColumnMap(Map<String, String> splitColumnMap) {
        this.splitColumnMap = splitColumnMap;
    }

    public Map<String, String> getSplitSubKeyMap() {
        return splitSubKeyMap;
    }

    public void setSplitSubKeyMap(Map<String, String> splitSubKeyMap) {
        this.splitSubKeyMap = splitSubKeyMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * fastjson skips this getter both ways, so the array is never written or read as a JSON
     * property. It returns, for each key in dimKeysList, that key's position in columnIndex,
     * computed once and cached: keys [org, acct] with columnIndex {org=0, acct=3} give [0, 3].
     * Every key must be in columnIndex, because unboxing a missing entry throws
     * NullPointerException.
     */
    @JSONField(serialize = false,deserialize = false)
    public int[] getDimsIndex() {
        if (dimsIndex == null){
            if(dimKeysList != null && columnIndex != null) {
                dimsIndex = new int[dimKeysList.size()];
                for (int index = 0; index < dimsIndex.length; index++) {
                    String key = dimKeysList.get(index);
                    dimsIndex[index] = columnIndex.get(key);

                }
            }else{
                // With no key list or no index, it caches a single slot holding position 0, so
                // callers get [0] rather than null.
                dimsIndex = new int[1];
            }

        }
        return dimsIndex;
    }
}
