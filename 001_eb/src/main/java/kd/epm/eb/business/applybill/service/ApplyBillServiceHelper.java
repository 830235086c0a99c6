/*
 * Builds the initial numeric rows of an apply bill from model data. getApplyBillInitData first
 * validates its input and keeps only the widest row-condition maps. It then derives the member set
 * of each row dimension, the cell positions of those dimensions, their entry column keys and the
 * allowed member combinations. Each model-pulled measure column gets its own OLAP query through
 * queryOlap, and its cells are merged into one row map per full member combination. Columns whose
 * data mapping pins a row dimension to a single member are expanded by replace2RealRowDimMember or
 * filled into existing rows afterwards by matching their other row dimensions.
 */
package kd.epm.eb.business.applybill.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * Holds no per-call state, so the single instance from getInstance is shared by all callers.
 */
public class ApplyBillServiceHelper {
	
	private static final ApplyBillServiceHelper instance = new ApplyBillServiceHelper();
	
	public static ApplyBillServiceHelper getInstance() {
		return instance;
	}
	
	private static final Log logger = LogFactory.getLog(ApplyBillServiceHelper.class);
	
	/**
     * 根据行维度条件信息初始化数据(数值型字段)
     *
     * @param modelId             模型id
     * @param templateConfigModel 模板配置
     * @param rowDimLists         行维度条件集合
     * @return 数据
     */
    public List<Map<String, Object>> getApplyBillInitData(Long modelId, EntryTemplateConfig templateConfigModel, List<Map<String, String>> rowDimLists) {
    	
    	// Timing logs below measure from this start, so the prepare and query times are
    	// cumulative, not per column.
    	long startTime = System.currentTimeMillis();
    	
    	paramsValidator(modelId, templateConfigModel, rowDimLists);

    	// Only maps with the largest key count survive, with a floor of 2; for key counts {3,3,2}
    	// the two 3-key maps are kept.
    	rowDimLists = filterRowDimLists(rowDimLists);
    	
    	Map<String, Map<String, Object>> returnDatas = new HashMap<>(16);
		// Empty conditions after filtering give an empty result before any cache or query work.
		if (rowDimLists.size() == 0) {
			return new ArrayList<>(returnDatas.values());
		}
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        
        long datasetId = templateConfigModel.getDatasetId();
        Long busModelid = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(busModelid);
        
        // Keys are the condition dimensions plus any category "h" template dimension column not
        // already among them, each with its deduplicated member numbers.
        Map<String, Set<String>> rowDimMap = getRowDimMap(rowDimLists, modelCacheHelper, templateConfigModel, busModelid);
        
        // A copy is passed because getDimNumber2IndexMap removes entries from the set it receives.
        Map<String, Integer> dimNumber2IndexMap = getDimNumber2IndexMap(modelCacheHelper.getDimensionList(datasetId), new HashSet<>(rowDimMap.keySet()));
        
        
        Map<String, String> dimNum2keyMap = getDimNum2keyMap(modelCacheHelper,templateConfigModel);
        Set<String> dimRelationship = getDimRelationship(rowDimLists, dimNumber2IndexMap);
        
        // Converts each hidden dimension's stored member value to a member number; every column
        // query then filters that dimension to this single member.
        Map<String, String> hiddenDim2MemMap = templateConfigModel.getHiddenDimMemMap()
        		.entrySet()
        		.stream()
        		.collect(Collectors.toMap(Entry::getKey, e->
				modelCacheHelper.getMember(e.getKey(), e.getValue())
				.getNumber()));
        
        // Only category "h" measure columns marked as pulled from the model are queried, one query
        // per column.
        List<BaseColumn> measureColumnList = templateConfigModel.getEntryColumns()
        						.stream()
        						.filter(c->c.getIspullfrommodel() && "h".equals(c.getCategory()) && c instanceof MeasureColumn)
        						.collect(Collectors.toList());
        // After filtering, every condition map has the same size, and the first map's keys decide
        // which members enter the relationship key sj.
        Set<String> paramNumbers = rowDimLists.get(0).keySet();
        Set<String> rowDimNumSet = new HashSet<>(templateConfigModel.getRowDimNums());
        Map<String, List<IKDCell>> modelDataColsData = new HashMap<>(16);
        Map<String, Map<String, String>> allRowDimMemberOnCol = new HashMap<>(16);
        int i = 1;
        for (BaseColumn baseColumn : measureColumnList) {
        	
        	String valueKey = baseColumn.getKey();
        	// A fresh query object per column keeps one column's mapping filters out of the next
        	// column's query.
        	SelectCommandInfo queryInfo = getSelectCommandInfo(modelId, datasetId);
        	
        	Map<String, String> rowDimMemberOnCol = new HashMap<>(16);
			allRowDimMemberOnCol.put(valueKey, rowDimMemberOnCol);
        	
        	// 数据映射维度赋值
        	List<DataMapDimension> dataMapDimensions = ((MeasureColumn)baseColumn).getDataMapDimensions();
    		for (DataMapDimension data : dataMapDimensions) {
    			// 数据映射设置的
    			String dimNumber = modelCacheHelper.getDimension(data.getDimensionId()).getNumber();
    			Member dimMember = modelCacheHelper.getMember(dimNumber, viewsByBusModel.get(dimNumber), data.getDimensionRememberId());
    			String memNumber = dimMember.getNumber();
    			// A mapped dimension that is also a template row dimension is recorded as pinned
    			// for this column. Below, it filters the query only if it is among the row
    			// dimensions; otherwise it is a direct filter now.
    			if (rowDimNumSet.contains(dimNumber)) {
    				rowDimMemberOnCol.put(dimNumber, memNumber);
    			} else {
    				queryInfo.addFilter(dimNumber, new String[] {memNumber});
				}
    		}

    		// 隐藏维度赋值
        	for (Entry<String, String> entry : hiddenDim2MemMap.entrySet()) {
        		queryInfo.addFilter(entry.getKey(), new String[] {entry.getValue()});
			}

        	// 实际行维度赋值
        	for (Entry<String, Set<String>> entry : rowDimMap.entrySet()) {
        		String dimNum = entry.getKey();
        		String memberNum = rowDimMemberOnCol.get(dimNum);
        		// A pinned row dimension is queried on its mapped member instead of the row's
        		// member set.
        		if (memberNum != null) {
        			queryInfo.addFilter(entry.getKey(), new String[] {memberNum});
        		} else {
        			queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
				}
			}
        	
        	if (queryInfo.getFilter().size() < queryInfo.getDimensions().size()) {
    			// 此情况是当 行维度中设置了当前列值维度并且设置了数据映射
    			// 有一部分维度的取值就是当前列的数据映射的维度的取值
    			// 此部分数据需要后面跟其他列的值的数据从取
    			continue;
    		}
        	
        	logger.info("initData: " + queryInfo);
            OlapCommandInfo[] olapCommandInfos = {OlapCommandInfo.of(null, queryInfo)};
            IKDOlapRequest request =  KDOlapRequestUtils.of(modelCacheHelper, modelId, busModelid, datasetId, null, olapCommandInfos, null, false);
            request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.valueOf(Boolean.TRUE.toString()));
            long prepare = System.currentTimeMillis();
            logger.info("initData: " + i + " prepare data time is " + (prepare - startTime) + " ms");
            
            List<IKDCell> cells = queryOlap(request);
            
            long query = System.currentTimeMillis();
            logger.info("initData: " + i + " query data time is " + (query - startTime) + " ms");
            
            // The unexpanded cells are kept for the fill step below, and the expanded copies drive
            // direct row building here.
            if (rowDimMemberOnCol.size() > 0 && cells.size() > 0) {
            	modelDataColsData.put(valueKey, cells);
            	cells = replace2RealRowDimMember(rowDimMemberOnCol, rowDimMap, dimNumber2IndexMap, cells);
			}
            
            for (IKDCell cell : cells) {
                Object value = cell.getValue().getValue();
                // Null and zero decimal values create no row and set no value.
                if (value == null) {
					continue;
				}
                if(cell.getValue().isDecimal() && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                String[] memNumbers = cell.getMeta().getNumber();
                Map<String, Object> data = new HashMap<>(16);
                // sj joins only condition dimensions and sj2 joins all row dimensions, both in
                // dataset order. For Account at index 0, Entity at 2 and Project at 5, a cell
                // [A1,x,E1,..,P1] gives sj "A1!E1" and sj2 "A1!E1!P1".
                StringJoiner sj = new StringJoiner("!"), sj2 = new StringJoiner("!");
                for (Entry<String, Integer> entry : dimNumber2IndexMap.entrySet()) {
                    String memNumber = memNumbers[entry.getValue()];
                    data.put(dimNum2keyMap.get(entry.getKey()), modelCacheHelper.getMember(entry.getKey(), memNumber).getId());
                    sj2.add(memNumber);
                    if(paramNumbers.contains(entry.getKey())) {
                        sj.add(memNumber);
                    }
                }
                // The query filters each dimension on a member set, so it returns the cross
                // product; combinations the caller never passed are dropped here.
                if (!dimRelationship.contains(sj.toString())) {
                    continue;
                }
                // The first cell of a combination supplies the row map, and later columns add
                // their values to that same map.
                Map<String, Object> map = returnDatas.computeIfAbsent(sj2.toString(), v -> data);
                map.put(valueKey, value);
            }
		}
        
        // 赋值
        if (modelDataColsData.size() > 0) {
            // 一行数据对每一个列维度的取值有不同的来源是多个查询语句
            // 先找到设置了数据映射的行记录中没有的值信息
            // 再根据每一个列维度查的值进行补全
			modelDataColsData.forEach((colKey, refCells) -> {
				
				// These are the row dimensions this column pinned through its data mapping, so its
				// cells cannot match rows on them.
				Set<String> refRowDimNums = allRowDimMemberOnCol.get(colKey).keySet();
				
				Map<String, List<Map<String, Object>>> notCurrentColValMap = new HashMap<>(16);
				// Rows still missing this column are grouped by the comma-joined member numbers of
				// their unpinned row dimensions, in dimNum2keyMap order.
				returnDatas.values().forEach(valMap -> {
					if(!valMap.containsKey(colKey)) {
				        StringBuilder sb = new StringBuilder();
				        dimNum2keyMap.forEach((dimNum1, rowDimColKey) -> {
							if (!refRowDimNums.contains(dimNum1)) {
								Long memberId = (Long) valMap.get(rowDimColKey);
					            sb.append(modelCacheHelper.getMember(dimNum1, memberId).getNumber()).append(',');
							}
						});
				        notCurrentColValMap.computeIfAbsent(sb.toString(), key -> new LinkedList<>()).add(valMap);
					}
				});

				if (notCurrentColValMap.size() > 0) {
					// Each non-zero cell builds the same key from its own members and gives its
					// value to all matching rows. If Account is pinned to A9, row (A1,E1) lacks
					// the column and cell (A9,E1)=5 exists, the key "E1," matches and the row gets
					// 5.
					refCells.forEach(cell -> {
						Object value = cell.getValue().getValue();
						if (value == null) {
							return;
						}
						if(cell.getValue().isDecimal() && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                            return;
                        }
						StringBuilder sb = new StringBuilder();
				        dimNum2keyMap.forEach((dimNum1, rowDimColKey) -> {
							if (!refRowDimNums.contains(dimNum1)) {
					            String memberNum = cell.getMeta().getNumber()[dimNumber2IndexMap.get(dimNum1)];
					            sb.append(memberNum).append(',');
							}
						});
				        List<Map<String, Object>> refRowVals = notCurrentColValMap.get(sb.toString());
				        if (refRowVals != null) {
				        	refRowVals.forEach(rowVal -> rowVal.put(colKey, value));
						}
					});
				}
			});
		}
        
		long end = System.currentTimeMillis();
		logger.info("initData: all time is " + (end - startTime) + " ms");
        // Row order follows the hash map, not the order of the input conditions.
        return new ArrayList<>(returnDatas.values());
    }
    
    // 是否有维度包含科目和法人
    // 其中数值参数需要将科目和实体两个维度的成员展开到实际的成员上取值
    private List<IKDCell> replace2RealRowDimMember(Map<String, String> rowDimMemberOnCol,Map<String, Set<String>> rowDimMemberMap,
			Map<String, Integer> dimNumber2IndexMap, List<IKDCell> cells) {
		// 此判断节省部分总归的循环判断
		boolean hasOrgAndAccount = false;
		// Expansion runs only when Entity or Account is a row dimension; otherwise the cells keep
		// the pinned member and are returned unchanged.
		for (String dimNum : rowDimMemberMap.keySet()) {
			if (SysDimensionEnum.Entity.getNumber().equals(dimNum) ||
				SysDimensionEnum.Account.getNumber().equals(dimNum)) {
				hasOrgAndAccount = true;
				break;
			}
		}
		if (!hasOrgAndAccount) {
			return cells;
		}
		// The cells are copied because expansion writes into the member arrays, and the originals
		// stay stored for the fill step.
		List<IKDCell> newCellList = new LinkedList<>();
		
		cells.forEach(cell -> {
			String[] numbers = cell.getMeta().getNumber();
			KDCell newCell1 = new KDCell(new KDCellMeta(Arrays.copyOf(numbers, numbers.length)));
			newCell1.setValue(cell.getValue());
			newCellList.add(newCell1);
		});
		for (String dimNum : rowDimMemberOnCol.keySet()) {
			// The size is fixed before each pass, so copies appended for this dimension are not
			// expanded again for it, while later dimensions' passes do cover them.
			int endIndex = newCellList.size();
			int dimIndex = dimNumber2IndexMap.get(dimNum);
			for (int index = 0; index < endIndex; index++) {
				IKDCell cCell = newCellList.get(index);
				Set<String> realMemberNums = rowDimMemberMap.get(dimNum);
				if (realMemberNums == null || realMemberNums.isEmpty()) {
					continue;
				}
				boolean firstMember = true;
				// The first real member overwrites the pinned one in place, and each further
				// member adds a copy. Pinned A9 with real members {A1,A2} turns [A9,E1]=5 into
				// [A1,E1]=5 and [A2,E1]=5, in hash set order.
				for (String membNum : realMemberNums) {
					String[] dimNumbers = cCell.getMeta().getNumber();
					if (firstMember) {
						dimNumbers[dimIndex] = membNum;
						firstMember = false;
						continue;
					}
					String[] newDimNumbers = Arrays.copyOf(dimNumbers, dimNumbers.length);
					newDimNumbers[dimIndex] = membNum;
					KDCell newCell = new KDCell(new KDCellMeta(newDimNumbers));
					newCell.setValue(cCell.getValue());
					newCellList.add(newCell);
				}
			}
		}
		return newCellList;
	}


	private void paramsValidator(Long modelId, EntryTemplateConfig templateConfigModel,
			List<Map<String, String>> rowDimLists) {
		// A zero model id is rejected like null; an empty condition list passes and later yields
		// an empty result.
		if (modelId == null || modelId == 0) {
			throw new KDBizException("modelId is null or 0.");
		}
		if (templateConfigModel == null) {
			throw new KDBizException("template object is null.");
		}
		
		if (rowDimLists == null) {
			throw new KDBizException("row dimension data is null.");
		}
	}

	/**
	 * key：参数维度
	 * value：去重后的参数维度成员数值
	 * @param lists rowDimLists 
	 * @param modelCacheHelper 模型缓存
	 * @param templateConfigModel 模板配置信息
	 * @param busmodelid  业务模型
	 * @return 维度成员Map
	 */
	private Map<String, Set<String>> getRowDimMap(List<Map<String, String>> lists, IModelCacheHelper modelCacheHelper,
			EntryTemplateConfig templateConfigModel, long busmodelid) {
		Map<String, Set<String>> data = new HashMap<>(16);
		
		// Repeated members of a dimension across condition maps collapse into one set entry.
		for (Map<String, String> map : lists) {
			for (Entry<String, String> entry : map.entrySet()) {
				Set<String> set = data.computeIfAbsent(entry.getKey(), d -> new HashSet<>(16));
				set.add(entry.getValue());
			}
		}
		Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(busmodelid);
		for (BaseColumn c : templateConfigModel.getEntryColumns()) {
			// Template dimension columns absent from the conditions contribute leaf members: from
			// their member ranges if present, else from the business model's view, else from the
			// whole dimension.
			if ("h".equals(c.getCategory())) {
				Long dimensionId = 0L;
				List<DimensionMemberRange> dimensionMemberRanges = null;
				if (c instanceof DimensionColumn ) {
					dimensionId = ((DimensionColumn) c).getDimensionId();

					dimensionMemberRanges = ((DimensionColumn) c).getDimensionMemberRanges();
				}else if (c instanceof RelationDimensionColumn) {
					dimensionId = ((RelationDimensionColumn) c).getDimensionId();
				}
				if (dimensionId == 0) {
					continue;
				}
				Dimension dimension = modelCacheHelper.getDimension(dimensionId);
				String number = dimension.getNumber();
				if (data.containsKey(number)) {
					continue;
				}
				Long viewId = viewsByBusModel.get(number);
				// Only leaf members inside the ranges are kept, so an empty range list gives an
				// empty set for the dimension.
				if (dimensionMemberRanges != null) {
					Set<String> memberNums = new HashSet<>(16);
					this.selMemberByDimColRange(modelCacheHelper, number, viewId, dimensionMemberRanges, member -> {
						if (member.isLeaf()) {
							memberNums.add(member.getNumber());
						}
					});
					data.put(number, memberNums);
					continue;
				}
				if (IDUtils.isNotNull(viewId)) {
					data.put(number, dimension.getView(viewId).getLeafMembers().stream().map(BaseCache::getNumber)
							.collect(Collectors.toSet()));
					continue;
				}
				data.put(number, dimension.getLeafMembers().stream().map(BaseCache::getNumber)
						.collect(Collectors.toSet()));
			}
		}
		
		return data;
	}
	
	public void selMemberByDimColRange(IModelCacheHelper modelCacheHelper,
			String dimensionNumber, Long viewId,
			List<DimensionMemberRange> dimensionMemberRanges, Consumer<Member> memberConsumer) {
		// Null or empty ranges feed nothing to the consumer.
		if (dimensionMemberRanges == null || dimensionMemberRanges.isEmpty()) {
			return ;
		}
		for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
			String memberNumber = dimensionMemberRange.getNumber();
			// The scope text must parse as an integer, or parseInt throws NumberFormatException;
			// it is passed through as the range argument of the cache lookup.
			int range = Integer.parseInt(dimensionMemberRange.getScope());
			List<Member> members = modelCacheHelper.getMember(dimensionNumber,
					viewId, memberNumber, range);
			if (members == null || members.isEmpty()) {
				continue;
			}
			// Members found under several ranges are handed to the consumer once per range.
			for (Member member : members) {
				memberConsumer.accept(member);
			}
		}
	}
    
    /**
     * 行维度之间的关系表达式，用于后续将生成的单据录入数据和初始化数据匹配
     *
     * @param rowDimLists           行维度条件集合
     * @param dimNumber2IndexMapIndex 维度序号集合
     * @return 行维度之间的关系表达式
     */
    private Set<String> getDimRelationship(List<Map<String, String>> rowDimLists, Map<String, Integer> dimNumber2IndexMapIndex) {
        // Each condition map yields its values joined by "!" in dataset order, skipping dimensions
        // it lacks. For {Entity:E1, Account:A1} with Account first the key is "A1!E1", matching sj
        // built from the cells.
        Set<String> dimRelationship = new HashSet<>(16);
        int size = dimNumber2IndexMapIndex.size();
        List<String> dimValues = new ArrayList<>(size);
        for (Map<String, String> map : rowDimLists) {
            for (Entry<String, Integer> entry : dimNumber2IndexMapIndex.entrySet()) {
                String s = map.get(entry.getKey());
                if (s != null) {
                    dimValues.add(s);
                }
            }
            dimRelationship.add(String.join("!", dimValues));
            dimValues.clear();
        }
        return dimRelationship;
    }

    /**
     * 模型维度和金额值
     *
     * @param modelId   模型id
     * @param dataSetId 数据集id
     * @return 查询信息
     */
    private SelectCommandInfo getSelectCommandInfo(Long modelId, Long dataSetId) {
        // Every dataset dimension is selected in dataset order, with the money field as the only
        // measure, and the filter count check in getApplyBillInitData compares against these
        // dimensions.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        String[] dims = dimensionList.stream().map(Dimension::getNumber).toArray(String[]::new);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(dims);
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return queryInfo;
    }

    /**
     * 获取维度序号映射
     *
     * @param dimensionList        维度集合
     * @param rowDimNumbers 参数维度集合
     * @return 维度序号映射
     */
    private Map<String, Integer> getDimNumber2IndexMap(List<Dimension> dimensionList, Set<String> rowDimNumbers) {
        // The stored index is the dimension's position in the dataset list, which the caller uses
        // to read member numbers from cell metadata. The linked map keeps dataset order, and row
        // dimensions absent from the dataset get no entry.
        Map<String, Integer> dimNumber2IndexMap = Maps.newLinkedHashMapWithExpectedSize(rowDimNumbers.size());
        for (int i = 0; i < dimensionList.size(); i++) {
            String dimNumber = dimensionList.get(i).getNumber();
            if(rowDimNumbers.size() == 0) {
                break;
            }
            // Found numbers are removed so the scan stops as soon as all requested dimensions are
            // placed.
            if (rowDimNumbers.remove(dimNumber)) {
            	dimNumber2IndexMap.put(dimNumber, i);
            }
        }
        return dimNumber2IndexMap;
    }

    /**
     * 获取维度和列key映射
     *
     * @param modelCacheHelper 模型缓存
     * @param templateConfigModel 模板配置信息
     * @return 维度和列key映射
     */
    private Map<String, String> getDimNum2keyMap(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfigModel) {
        Map<String, String> dimNum2keyMap = new HashMap<>(16);
        for (BaseColumn b : templateConfigModel.getEntryColumns()) {
            // Category "e" columns are skipped; if two columns share a dimension, the later
            // column's key wins.
            if ("e".equals(b.getCategory())) {
                continue;
            }
            if (b instanceof DimensionColumn) {
                dimNum2keyMap.put(((DimensionColumn)b).getDimNumber(), b.getKey());
            } else if (b instanceof RelationDimensionColumn) {
                dimNum2keyMap.put(modelCacheHelper.getDimension(((RelationDimensionColumn)b).getDimensionId()).getNumber(), b.getKey());
            }
        }
        return dimNum2keyMap;
    }
    
    private List<IKDCell> queryOlap(IKDOlapRequest request) {
        // Dispatches the request to the "get" method of OlapService in the eb app and casts the
        // result to a cell list.
        return (List<IKDCell>) DispatchServiceHelper
            .invokeBizService("epm", "eb", "OlapService",
                    "get", new Object[]{request});
    }

    /**
     * 过滤掉因为数据不全的行维度行维度数据
     * @param rowDimLists 行维度条件集合
     * @return 维度数量最多的行维度条件集合
     */
    private List<Map<String, String>> filterRowDimLists(List<Map<String, String>> rowDimLists) {
		// The floor of 2 means maps with fewer than two dimensions are always dropped.
		int max = 2;//至少有科目，法人
		for (Map<String, String> r : rowDimLists) {
            if (r.size() > max) {
                max = r.size();
            }
        }
		int filter = max;
		return rowDimLists.stream().filter(r -> r.size() == filter).collect(Collectors.toList());
    }
}
