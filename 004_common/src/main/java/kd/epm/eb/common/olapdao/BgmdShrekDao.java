/*
 * Wraps one Shrek OLAP cube per model for reading cells, opening writers, clearing ranges, running
 * formula computations and querying per-cell transaction history. Each operation gets a data
 * source for the model from ConnectionManager and opens a connection on the named cube. It then
 * builds a command info against the single FMONEY measure and runs it through OlapCommand. read
 * and save pass their connection on to the returned BgmdOlapReader or BgmdOlapWriter rather than
 * closing it, while delete and calcRule close theirs in finally. The nested ShrekDB expands a
 * member selection into leaf cells, fetches each cell's history, sorts it newest first, and then
 * fills in every entry's command text with one extra call.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * bgmd的shrek的数据dao
 */
@SuppressWarnings("unchecked")
public final class BgmdShrekDao  {

	/**
	 * The only measure named by every select, save and compute command built here, so all reads
	 * and writes go through this one value column.
	 */
	private static final String SHREK_CUBE_MEASURE = "FMONEY";
	private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    /**
     * Holder idiom: the JVM initialises InnerClass, and so creates the single instance, only on
     * the first getInstance call.
     */
    private static class InnerClass {
        private static BgmdShrekDao instance = new BgmdShrekDao();
    }

    public static BgmdShrekDao getInstance() {
        return BgmdShrekDao.InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private BgmdShrekDao() {
    }


	/**
	 * Passes null options, which the full overload replaces with a default OlapReadOption.
	 */
	public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
    	 return read(model, cubeNumber, queryMemberMap, selectDims, null);
	}
	
    /**
     * queryMemberMap maps dimension numbers to the member numbers each row must match, and
     * selectDims lists the dimension columns returned per row. The three exclude flags are copied
     * from the options onto whichever query type is built.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption) {
    	if(readOption == null) {
    		readOption = new OlapReadOption();
    	}
    	SelectCommandInfo query;
    	// DistinctSelectCommandInfo can be held in a SelectCommandInfo variable, so both branches
    	// continue through the same code.
    	if(readOption.isUseDistinct()) {
    		query =  toDistinctSelectCommandInfo(queryMemberMap,selectDims);
    	}
    	else {
    		query =  toSelectCommandInfo(queryMemberMap,selectDims);
    	}
    	query.setExcludeNull(readOption.isExcludeNull());
    	query.setExcludeDynamicCalcResult(readOption.isExcludeDynamicCalcResult());
    	query.setExcludeNullOrDefault(readOption.isExcludeNullOrDefault());
        return read(model, cubeNumber, query);
    }

    /**
     * Each map entry becomes one dimension filter, and the FMONEY measure is always requested.
     */
    private SelectCommandInfo toSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
        SelectCommandInfo sci = new SelectCommandInfo();
		queryMemberMap.forEach((k,v) -> {
			sci.addFilter(k, v.toArray(new String[0]));
		});
		sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
		sci.setDimensions(selectDims);
		return sci;
	}
    private DistinctSelectCommandInfo toDistinctSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
    	DistinctSelectCommandInfo sci = new DistinctSelectCommandInfo();
    	queryMemberMap.forEach((k,v) -> {
    		sci.addFilter(k, v.toArray(new String[0]));
    	});
    	sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
    	sci.setDimensions(selectDims);
    	return sci;
    }
    /**
     * The connection is not closed here; it goes to BgmdOlapReader together with the executed
     * result, so it stays open while the caller reads.
     */
    private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query) {

        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);

        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        
        return new BgmdOlapReader(conn, new OlapCommand(conn, query)
        		.executeReader(StringMetadataBuilder.INSTANCE));
    }

    /**
     * Passes null options, which become a default OlapWriteOption.
     */
    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
                               IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers) {
           return save(modelCache, cubeNumber, writeDims, dataLockCache, fixMembers, null);
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
                               IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers, OlapWriteOption writeOption) {
    	if(writeOption == null) {
    		writeOption = new OlapWriteOption();
    	}
        // The data source and the model number are both taken from the model object held by
        // modelCache.
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(modelCache.getModelobj());

        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

        SaveCommandInfo command = getSaveCommandInfo(modelCache.getModelobj().getNumber(), cubeNumber, writeDims, genFixedDimension(fixMembers));
        // Copies the increment flag from the options onto the save command before the writer is
        // created from it.
        command.setIncrement(writeOption.isIncrement());
        OlapDataWriter writer = new OlapCommand(conn, command).CreateWriter();

        // The writer keeps the open connection, the written dimension order, the model cache and
        // the data-lock cache.
        return new BgmdOlapWriter(conn, writer, writeDims, modelCache, dataLockCache);
    }
    /**
     * 获取有固定维的更新的command
     * @param modelNumber
     * @param cubeNumber
     * @param writeDims
     * @param fixedDimensionList
     * @return
     */
    private SaveCommandInfo getSaveCommandInfo(String modelNumber, String cubeNumber, List<String> writeDims, List<FixedDimension> fixedDimensionList) {

        SaveCommandInfo command = new SaveCommandInfo();
        command.addDimensions(writeDims.toArray(new String[0]));
        command.setMeasures(new String[]{BgmdShrekDao.SHREK_CUBE_MEASURE});
       command.setFixedDimensions(fixedDimensionList);

        // Default id codes are attached as trace information before audit data is added for this
        // model and cube.
        Map<String,String> shrekProperties= ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);
        // 埋入日志.
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelNumber, cubeNumber, command);
        return command;
    }

    private List<FixedDimension> genFixedDimension(List<FixMember> fixMembers) {
        // Null and empty both give an empty list, so callers without fixed members need no special
        // case.
        if(CollectionUtils.isEmpty(fixMembers)) {
            return Collections.emptyList();
        }
        return fixMembers.stream().map(m -> new FixedDimension(m.getDimNumber(), m.getMemberNumber())).collect(Collectors.toList());
    }


    /**
     * deleteRange maps dimension numbers to member numbers. Null arguments or an empty range
     * return without opening a connection.
     */
    public void delete(Model model, String cubeNumber, Map<String, Set<String>> deleteRange) {
        if (model == null || cubeNumber == null || deleteRange == null || deleteRange.isEmpty()) {
            return;
        }
        // Picks the dimension with the fewest members as the main dimension, because one compute
        // command is sent per member of it; on a tie the first one iterated is kept. Example:
        // {year:[FY1], entity:[A,B,C]} selects year, giving a single command.
        int size = Integer.MAX_VALUE;
        String mainDimNumber = null;
        for (Map.Entry<String,Set<String>> entry: deleteRange.entrySet()) {
            if (entry.getValue().size() < size) {
                mainDimNumber = entry.getKey();
                size = entry.getValue().size();
            }
        }

        OlapConnection conn = null;
        OlapDataAuditService auditService = OlapDataAuditService.getInstance();
        try {
            ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            Set<String> members = deleteRange.get(mainDimNumber);
            // For each main-dimension member, the left side "dim@member" is set to null over the
            // other dimensions' filters. For example, main dimension year and member FY1 give the
            // left side "year@FY1".
            for (String memberNumber : members) {
                String left = mainDimNumber + "@" + memberNumber;
                if (StringUtils.isBlank(left)) {
                    log.error("删除条件不正确,无成员范围为1的维度");
                    throw new KDBizException(ResManager.loadKDString("删除条件不正确。", "BgmdShrekDao_1", "epm-eb-commone", new Object[0]));
                }
                FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
                exp.setExpressLeft(left);
                exp.setExpression("null"); // 删除条件,是修改值为空.
                ComputingCommandInfo command = new ComputingCommandInfo();
                List<DimensionFilterItem> filters = new ArrayList<>(16);
                // The main dimension is left out of the filters because it is already named on the
                // left side; the filter list is rebuilt for every member.
                if(MapUtils.isNotEmpty(deleteRange)) {
                    // Copied into a local that is never reassigned so the lambda may capture it,
                    // since mainDimNumber changes in the loop above.
                    String finalDimNumber = mainDimNumber;
                    deleteRange.forEach((k, v) -> {
                        if(!finalDimNumber.equals(k)) {
                            filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                        }
                    });
                }
                command.setFilter(filters);
                command.getExpressionItems().add(exp);
                command.setMainMeaName(SHREK_CUBE_MEASURE);
                command.setMainDimName(mainDimNumber);
                ShrekIdCodeUtils.setTraceInfo(command, null);
                auditService.enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
                OlapCommand cmd =  new OlapCommand(conn, command);
                // Commands run one after another on the same connection; an exception from any
                // member ends the loop, and the finally closes the connection either way.
                cmd.executeCompute();
            }
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * 计算公式
     */
    public void calcRule(Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcRange, List<Pair<String, String>> rules, boolean addLog) {

        // Every dimension in calcRange except mainDimNumber becomes a filter; a null or empty
        // calcRange gives no filters.
        ComputingCommandInfo command = new ComputingCommandInfo();
        List<DimensionFilterItem> filters = new ArrayList<>(16);
        if(MapUtils.isNotEmpty(calcRange)) {
            calcRange.forEach((k, v) -> {
                if(!k.equals(mainDimNumber)) {
                    filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                }
            });
        }
        command.setFilter(filters);
        command.setMainDimName(mainDimNumber);
        // Each rule is a pair of target (p1) and expression (p2), all added in list order to one
        // compute command.
        for(Pair<String,String> rule : rules) {
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            exp.setExpressLeft(rule.p1);
            exp.setExpression(rule.p2);
            command.getExpressionItems().add(exp);
        }
        command.setMainMeaName(SHREK_CUBE_MEASURE);

        Map<String,String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);
        // Audit data is attached only when addLog is set; trace ids are attached in every case.
        if(addLog) {
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
        }
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;

        try {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            OlapCommand cmd =  new OlapCommand(conn, command);
            cmd.executeCompute();
        } catch (OlapServerRuntimeException e) {
            log.error(e);
            if(StringUtils.contains(e.getMessage(),"out of range" )){
                throw new KDBizException(new ErrorCode("EB060001",ResManager.loadKDString("计算结果值已超最大值，本次计算无效。",
                        "BgmdShrekDao_2", "epm-eb-common", new Object[0])));
            }else{
                throw new KDBizException(e.getMessage());
            }
        } finally {
            // conn stays null when openConnection throws, so the null check avoids closing a
            // connection that never opened.
            if(conn!=null) {
                conn.Close();
            }
        }
    }


    /**
     * One history entry for a cell. Values for fields such as transactionId, traceId, time and
     * value come from the server's JSON; traceStr, tranTime, storage, members and command are
     * filled in afterwards.
     */
    public static class TransactionTraceInfo {
        public Long transactionId = 0L;
        public Long traceId = 0L;
        public String time = null;
        public Object value = null;
        public String command = null;
        public String traceStr = null;
        public Date tranTime =  null;
        public StorageTypeEnum storage = null;
        public String[] members = null;
    }

    /**
     * Shared instance exposed under the same name as its class.
     */
    public static final ShrekDB ShrekDB = new ShrekDB();

    public static class ShrekDB {

    	/**
    	 * Caps how many leaf cells are queried in one call; extra combinations are skipped.
    	 */
    	private static final int MAX_LOG_COUNT = 10_000;
    	/**
    	 * Caps the requested number of history entries per cell.
    	 */
    	private static final int MAX_LOG_SIZE = 50;

    	public ShrekDB() {
		}
        /**
         * 查询单元格历史
         */
    	public List<TransactionTraceInfo> queryCommandInfo(@NotNull Long modelId, Long busModelId, Long datasetId,
    			Map<String, Set<String>> membersMap, Date filterTime, Long traceId, int logSize, IModelCacheHelper modelCacheHelper) {
    		// Returns null rather than an empty list when the model id is null or no members are
    		// given.
    		if (IDUtils.isNull(modelId) || kd.epm.eb.common.utils.CollectionUtils.isEmpty(membersMap)) {
    			return null;
    		}
    		LogStats stats = new LogStats("budget-olap-log : ");
    		stats.addInfo("begin-query-command.");
    		OlapConnection conn = null;
    		List<TransactionTraceInfo> trans = new LinkedList<>();
    		Map<String, String> memberMap = new HashMap<>();
    		// Clamps logSize to 1..50, with non-positive values becoming 3; for example 80 becomes
    		// 50 and 0 becomes 3.
    		if (logSize > MAX_LOG_SIZE) {
    			logSize = MAX_LOG_SIZE;
    		}
    		if (logSize <= 0) {
    			logSize = 3;
    		}
    		if (modelCacheHelper == null) {
    			modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    		}
    		// Maps the server's currentStorage string to an enum; "DynamicCalcAndStored" has no
    		// entry, so it leaves storage null.
    		Map<String,StorageTypeEnum> storageMap = Maps.newHashMap();
    		storageMap.put(STORAGE_Stored, StorageTypeEnum.STORAGE);
    		storageMap.put(STORAGE_DynamicCalc, StorageTypeEnum.DYNAMIC);
			try {
	    		Model model = modelCacheHelper.getModelobj();
	    		// Views are looked up by dimension number for the business model; dimensions
	    		// without an entry get a null view id.
	    		Map<String,Long> viewIds = modelCacheHelper.getViewsByBusModel(busModelId);
	    		// 看模型的存储方式, 如果是EB模型应用对应的连接和维度信息
	    		List<Dimension> dimensions;
	    		// EB models use the model-wide connection and dimension list; any other model
	    		// requires a dataset id and uses that dataset's connection and dimensions.
	    		if(model.isModelByEB()) {
	    			conn = EbShrekOlapServiceHelper.getConnection(model);
	    			dimensions = modelCacheHelper.getDimensionList();
	    		} else {
	    			if(IDUtils.isNull(datasetId)) {
	    				throw new KDBizException(ResManager.loadKDString("数据集id不能为空。","", "epm-eb-common", new Object[0]));
	    			}
	    			// 获取数据集信息.
	    			Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
	    			conn =  ShrekOlapServiceHelper.getConnection(model, dataset);
	    			dimensions = modelCacheHelper.getDimensionList(datasetId);
	    		}
	    		DimMembers members = new DimMembers();

	    	    //根据传进来的数据单元 展开成对应的维度空间,然后获取真实的存储数据
	    		for (Dimension dimension:dimensions) {
	    			Long viewId = viewIds.get(dimension.getNumber());
	    			View view = dimension.getView(viewId);
	    			Set<String> _memberNums = membersMap.get(dimension.getNumber());
	    			// Given members are expanded to leaves through the view if there is one,
	    			// otherwise through the dimension. LinkedHashSet drops duplicate leaves while
	    			// keeping their order.
	    			if (_memberNums != null) {
	    				Set<String> leafNums = new LinkedHashSet<>(_memberNums.size());
	    				if (view == null) {
	    					leafNums.addAll(dimension.getLeaf(_memberNums));
	    				} else {
	    					leafNums.addAll(view.getLeaf(_memberNums));
	    				}
	    				members.addMembers(dimension.getNumber(),new ArrayList<>(leafNums));
	    			} else {
	    				// 科目维只取属于该数据集的叶子成员
	    				if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) ){
	    					  members.addMembers(dimension.getNumber(), dimension.getLeafMembers().stream().filter(member ->member.getDatasetId()!= null
									  && member.getDatasetId().equals(datasetId)).map(m -> m.getNumber()).collect(Collectors.toList()));
				    	} else  if (view == null) {
	    					// Dimensions not in membersMap, other than Account, contribute all
	    					// their leaf members, from the view when present.
	    					members.addMembers(dimension.getNumber(),dimension.getLeafMembers().stream().map(m -> m.getNumber()).collect(Collectors.toList()));
	    				} else {
	    					members.addMembers(dimension.getNumber(),view.getLeafMembers().stream().map(m -> m.getNumber()).collect(Collectors.toList()));
	    				}
	    			}
	    		}
	    		// The loop pairs memberNums[i] with dimNumbers.get(i), so each iteration is one
	    		// leaf cell across all dimensions. It stops after MAX_LOG_COUNT cells even when
	    		// combinations remain.
	    		List<String> dimNumbers = members.getDimensions();
	    		int index = 0;
				while (members.hasNext() && index < MAX_LOG_COUNT) {
					String[] memberNums = members.next();
					int in = dimNumbers.size();
					for (int i = 0; i < in; i++) {
						// memberMap is reused, but every dimension key is overwritten on each
						// cell, so no value from an earlier cell survives.
						memberMap.put(dimNumbers.get(i), memberNums[i]);
					}
					// Arguments for the server function queryTransactionTraceInfo: the cell as
					// JSON, the measure field, the deadline time and the entry limit.
					PropertyBag propertyBag = new PropertyBag();
					propertyBag.set("cellKey", JSON.toJSONString(memberMap));// "{\"EBFIN6_DATASET\":\"1OR8",\"business\":\"1\",\"year\":\"1\"}"
					propertyBag.set("measureName", FacTabFieldDefEnum.FIELD_MONEY.getField());//"FMONEY"
					propertyBag.set("deadlineTime", ConvertUtils.toString(filterTime));
					propertyBag.set("limit", String.valueOf(logSize));//单位记录数
					FunctionCommandInfo command = new FunctionCommandInfo("queryTransactionTraceInfo",propertyBag);
					try{
						// A failure for one cell is only logged; the loop moves on and still
						// counts that cell toward MAX_LOG_COUNT.
						propertyBag = new OlapCommand(conn , command).executeFunction();
						if (propertyBag != null) {
							String history = propertyBag.get("history");
							String currentStorage = propertyBag.get("currentStorage");
							// An empty JSON array "[]" is treated the same as no history.
							if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(history) && !"[]".equals(history)) {
								JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
								List<TransactionTraceInfo> _trans =(List<TransactionTraceInfo>) JSONUtils.parse(history, javaType);
								if (_trans != null && !_trans.isEmpty()) {
									// 根据traceId进一步过滤.
									if (IDUtils.isNotNull(traceId)) {
										// When a traceId is given, only entries with an equal
										// traceId are kept.
										_trans = _trans.stream().filter(t -> traceId.compareTo(t.traceId) == 0).collect(Collectors.toList());
									}
									_trans.forEach( t -> {
										if (t.traceId != null) {
											t.traceStr = TraceIdUtil.idToHex(t.traceId);
										}
										// Each entry records the cell's member numbers in
										// dimNumbers order, plus the cell's storage type.
										t.members = memberNums;
										t.storage = storageMap.get(currentStorage);
							    		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(t.time)) {
							    			try {
							    				// An unparseable time leaves tranTime null, which
							    				// places the entry after all dated ones when sorted.
							    				t.tranTime = ConvertUtils.toDate(t.time);
							    			} catch (Throwable e) {}
							    		}
									});
							    	trans.addAll(_trans);
								}
					    	}
						}
					}catch(Exception ex ){
						log.error("queryShrekLog-error:",ex.getMessage());
					}
					index++;
				}
	    		if (!trans.isEmpty()) {
	    			// Records are sorted newest first. Records without a time are placed after
	    			// all records that have one.
	    			trans.sort((t1,t2)-> {
	    				Date time1 = t1.tranTime;
						Date time2 = t2.tranTime;
						if (time1 == null || time2 == null) {
							// Example: t1 undated and t2 dated returns 1, so t1 sorts after t2;
							// both undated returns 0.
							return time1 == null ? (time2 == null ? 0 : 1) : -1;
						}
						return time2.compareTo(time1);
					});
	    		}
	    		// 查询历史命令
	    		queryCommand(conn, trans);
			} catch (JsonProcessingException ex) {
				log.error("json-parse-error", ex);
			}  finally {
    			ShrekOlapUtils.close(conn);
    			stats.addInfo("end-query-command.");
    			log.info(stats.toString());
    		}
    		return trans;
    	}

    	/**
    	 * Gets command text for every transaction in a single server call. The returned commands
    	 * list is matched to the ids by position; ids beyond the list's length get no command.
    	 */
    	private void queryCommand(@NotNull OlapConnection conn, List<TransactionTraceInfo> trans) throws JsonProcessingException  {
    		if (trans == null || trans.isEmpty()) {
    			return;
    		}
    		List<Long> transIds = trans.stream().map( t -> t.transactionId).collect(Collectors.toList());
    		PropertyBag bag = new PropertyBag();
    		bag.set("transactionIds",JSON.toJSONString(transIds));
    		OlapCommand olapCommand = new OlapCommand(conn,new FunctionCommandInfo("queryTransactionCommandInfo",bag));
    		PropertyBag result = olapCommand.executeFunction();
    		String commandStr = result.get("commands");
    		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(commandStr)) {
    			JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, String.class);
				List<String> commands  = (List<String>) JSONUtils.parse(commandStr, javaType);
    			if (commands != null) {
    				// Duplicate ids keep the later command. For example, ids [7,9,7] with commands
    				// [a,b,c] give both id-7 entries "c".
    				Map<Long, String> commandMap = new HashMap<>(transIds.size());
    				int in = transIds.size();
    				for (int i = 0; i < in; i++) {
						if (i < commands.size()) {
							commandMap.put(transIds.get(i), commands.get(i));
						}
					}
    				for (TransactionTraceInfo tran : trans) {
						tran.command = commandMap.get(tran.transactionId);
					}
    			}
    		}
    	}

    }

    /**
     * Storage type names the server reports as currentStorage; only the first two are mapped to
     * StorageTypeEnum.
     */
    public static final String STORAGE_Stored = "Stored";
    public static final String STORAGE_DynamicCalc = "DynamicCalc";
    public static final String STORAGE_DynamicCalcAndStored = "DynamicCalcAndStored";

}
