/*
 * Works out each spreadsheet cell's data type from the dimension members that locate it, and marks
 * enum-typed cells on the client. A cell's members come from the cell itself, or else from the
 * page and view-point filters of the spread model. The preset dimensions are checked first and the
 * model's user-defined dimensions after them. The first dimension whose member has a non-default
 * type decides the cell's type. Per-dimension lookup objects are kept in a map that is serialized
 * into the page cache, so later requests on the same page reuse them.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.ebBusiness.dimension.enumvalue.EnumAndMembModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;

public class CellDataTypeUtil {


    /**
     * Page-cache key under which the serialized map from dimension number to DataTypeAcctCacheInfo
     * is stored.
     */
    private static final String dimDataTypeCache = "dimCacheInfo";

    /**
     * Dimensions checked before any user-defined dimension, in this order. The first one with a
     * non-default member type wins.
     */
    private static final List<String> preSetDimensions = Collections
            .unmodifiableList(Arrays.asList("Scenario", "Account", "ChangeType"));

    /**
     * Prefix for both the ThreadCache key and the page-cache key of a model's user-defined
     * dimension list. The model id is appended.
     */
    public final static String USER_DEFINED_DIM = "userdefineddim";
    
    /**
     * @param modelId
     * @param pageCache
     * @return the user defined dimension numbers of the model,
     * 	  loaded from the page cache or from the database
     */
    @SuppressWarnings("unchecked")
    public static List<String> getUserDefined(long modelId, IPageCache pageCache){
		// The lookup below runs at most once per thread for each model. After that the thread
		// cache answers without touching the page cache.
		List<String> result = ThreadCache.get(USER_DEFINED_DIM + modelId, () -> {
	    	List<String> userDefined = null;
	    	boolean realodFromDb = false;
	    	// A JSON list held in the page cache is used first. An empty value, or one that fails
	    	// to parse, makes the code fall back to the database.
	    	String jsonStr = pageCache.get(USER_DEFINED_DIM + modelId);
	    	try {
	    		if(StringUtils.isNotEmpty(jsonStr)) {
		    		userDefined = SerializationUtils.fromJsonStringToList(jsonStr, String.class);
	    		}else {
	    			realodFromDb = true;
	    		}
	    	}catch (Exception ex) {
	    		realodFromDb = true;
	    	}
	    	if(realodFromDb) {
				userDefined = new ArrayList<String>();
				QFilter qFilter = new QFilter("model", "=", modelId);
				// Reads every dimension of the model ordered by dseq, so the user-defined list
				// keeps that sequence.
				Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache(
						"epm_dimension", "number", new QFilter[]{qFilter}, "dseq").values();
			   	for(DynamicObject dot : col){				   			
			   		if(DimensionUtil.isUserDefinedDim(dot.getString("number"))){
			   			userDefined.add(dot.getString("number"));
			   		}				   			
			   	}
		    	// Writes the rebuilt list back so the next request on this page can skip the
		    	// database query.
		    	pageCache.put(USER_DEFINED_DIM + modelId, SerializationUtils.toJsonString(userDefined));
	    	}
	    	return userDefined;
	    });
		return result;
	}
    
	
    /**
	 * 获取单元格数据对应的数据类型
	 * @param cell
	 * @param pageCache 获取源数据通过pageCache获取
	 */
	public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadManager, HashMap<String, DataTypeAcctCacheInfo> cachemap){
		
		DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;
		// Cells outside the multidimensional data domain are always DEFAULT.
		if(cell.isMdDataDomain()){

		    Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);

			// A non-default type from Scenario, Account or ChangeType is returned at once, so
			// user-defined dimensions are read only when all three are DEFAULT.
			DataTypeEnum returnDataType = getDataTypeEnum(modelId, preSetDimensions, cell, pageCache, allFilterDimNumbers, cachemap);
			if(returnDataType != defaultDataType) return returnDataType;

			List<String> userDefined = getUserDefined(modelId, pageCache);
			return getDataTypeEnum(modelId, userDefined, cell, pageCache, allFilterDimNumbers, cachemap);

		}
		return defaultDataType;
		
	}

	/**
	 * 获取单元格数据对应的数据类型,枚举类型的单元格信息
	 * @param cell
	 * @param pageCache 获取源数据通过pageCache获取
	 */
	public static EnumAndMembModel getCellDataType4EnumStyle(long modelId, Cell cell, IPageCache pageCache, Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> cachemap){

		DataTypeEnum defaultDataType = DataTypeEnum.DEFAULT;

		if(cell.isMdDataDomain()){

			EnumAndMembModel returnDataType = getDataTypeEnum4Enumvalue(modelId, preSetDimensions, cell, pageCache, allFilterDimNumbers, cachemap);
			// Compares enum index values rather than identity. The fallback order matches
			// getCellDataType.
			if(!returnDataType.getDataTypeEnum().index.equals(defaultDataType.index)) return returnDataType;

			List<String> userDefined = getUserDefined(modelId, pageCache);
			return getDataTypeEnum4Enumvalue(modelId, userDefined, cell, pageCache, allFilterDimNumbers, cachemap);
		}
		return new EnumAndMembModel(defaultDataType);

	}

	/**
	 * Convenience overload that builds the filter member map from the spread manager and delegates
	 * to the map-based overload.
	 */
	public static EnumAndMembModel getCellDataType4EnumStyle(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadManager, HashMap<String, DataTypeAcctCacheInfo> cachemap){

		Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(spreadManager);

		return getCellDataType4EnumStyle(modelId, cell, pageCache, allFilterDimNumbers,cachemap);
	}
	
	/**
	 * 
	 * @param modelId
	 * @param dims 维度列表
	 * @param cell
	 * @param pageCache
	 */
	private static DataTypeEnum getDataTypeEnum(long modelId, List<String> dims, Cell cell, IPageCache pageCache,
										Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> cachemap){
		
		DataTypeEnum default_dtype = DataTypeEnum.DEFAULT;
		boolean iscache = false;

		// With no map passed in, the map is loaded from the page cache and flagged so it can be
		// written back afterwards.
		if(cachemap == null || cachemap.size() == 0){
			iscache = true;
			cachemap = getDataTypeCache(pageCache);
		}
		
		// Throws KDBizException if any dimension in dims has no member on the cell and none in the
		// filters.
		Map.Entry<String,String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);
		
		DataTypeEnum dataTypeEnum = null;
		for(int i = 0; i < currencyMap.length; i++){
			
			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			// Returns the first non-default type in dims order. For example, Scenario DEFAULT and
			// Account NUMBER gives NUMBER, and ChangeType is never looked up.
			if(dataTypeEnum != default_dtype) return dataTypeEnum;
			
		}
		if(iscache){
			cacheDataTypeInfo(pageCache, cachemap);
		}
		return default_dtype;
	}

	/**
	 * Serializes the whole map, including any lookup objects that getDimensionDataType has just
	 * added.
	 */
	public static void cacheDataTypeInfo(IPageCache pageCache, HashMap<String, DataTypeAcctCacheInfo> cachemap){
		pageCache.put(dimDataTypeCache, ObjectSerialUtil.toByteSerialized(cachemap));
	}

	/**
	 * Returns an empty map when nothing is cached under the key, so callers can always add entries
	 * to the result.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(IPageCache pageCache){
		String dimCacheInfo = pageCache.get(dimDataTypeCache);
		HashMap<String, DataTypeAcctCacheInfo> cachemap = new HashMap<String, DataTypeAcctCacheInfo>();
		if(dimCacheInfo != null){
			cachemap = (HashMap<String, DataTypeAcctCacheInfo>) ObjectSerialUtil.deSerializedBytes(dimCacheInfo);
		}
		return cachemap;
	}

	/**
	 * 枚举值方式
	 * @param modelId
	 * @param dims 维度列表
	 * @param cell
	 * @param pageCache
	 */
	private static EnumAndMembModel getDataTypeEnum4Enumvalue(long modelId, List<String> dims, Cell cell, IPageCache pageCache,
										Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> cachemap){

		DataTypeEnum default_dtype = DataTypeEnum.DEFAULT;

		// Unlike getDataTypeEnum, this never loads or saves the page cache. The caller must supply
		// the map.
		Map.Entry<String,String>[] currencyMap = getCurrencyMemberName(cell, dims, allFilterDimNumbers);

		DataTypeEnum dataTypeEnum = null;
		for(int i = 0; i < currencyMap.length; i++){

			String dim = currencyMap[i].getKey();
			String memberNumber = currencyMap[i].getValue();
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			// Also carries the deciding dimension and member number, so callers know which member
			// made the cell non-default.
			if(dataTypeEnum != default_dtype) return new EnumAndMembModel(dim, memberNumber, dataTypeEnum);

		}

		return new EnumAndMembModel(default_dtype);
	}
	
	/**
	 * Builds one (dimension, member) entry per dimension, in the collection's iteration order. The
	 * array length equals the collection size.
	 */
	private static Map.Entry<String,String>[] getCurrencyMemberName(Cell cell, Collection<String> dimNumbers,
												Map<String, String> allFilterDimNumbers){
		
		Map<String,String> checkDimNumbers = cell.getMemberFromUserObjectDimNumbers();

		@SuppressWarnings("unchecked")
		Map.Entry<String,String>[] resultMap = new Map.Entry[dimNumbers.size()];

		int i = 0;
		for(String dimNumber : dimNumbers){
			
			// Members attached to the cell take priority over the sheet-wide filter members for
			// the same dimension.
			String number = checkDimNumbers.get(dimNumber);
			if(number == null){
				number = allFilterDimNumbers.get(dimNumber);
				if(number == null){
					// Fails the whole lookup rather than skipping a dimension, because a missing
					// member would leave the type undecided.
					throw new KDBizException(ResManager.loadResFormat("获取单元格内某一维度对应的维度成员失败:%1", "CellDataTypeUtil_0", 
							"epm-eb-budget", dimNumber));
				}
			}
			resultMap[i++] = new AbstractMap.SimpleEntry<>(dimNumber, number);
		}
		return resultMap;
	}

	/**
	 * 获取表格模型上锁定的全部维度作为过滤用
	 * @param spreadModel
	 * @return result.Entry<String,String> entry.getKey()维度编码<br>
	 * result.Entry<String,String> entry.getValue()维度成员编码<br>
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getSpreadModelAllFilterDimNumbers(SpreadManager spreadModel){

		// The cache key is a fixed string and does not include the spread manager. Within one
		// thread, the first map built is returned for every later call. A null manager or filter
		// yields an empty map.
		return ThreadCache.get("getSpreadModelAllFilterDimNumbers", () -> {

			Map<String, String> resultMap = new HashMap<String, String>();

			if(spreadModel != null && spreadModel.getFilter() != null){

				List<IDimMember> listMemmber;

				if(spreadModel.getFilter().getPageDomain() != null && (listMemmber = spreadModel.getFilter().getPageDomain().getAllMembers()) != null){

					for(IDimMember member : listMemmber){

						resultMap.put(member.getDimension().getNumber(), member.getNumber());

					}

				}

				// View-point members are added after page members, so a dimension present in both
				// ends up with the view-point member.
				if(spreadModel.getFilter().getViewPointDomain() != null && (listMemmber = spreadModel.getFilter().getViewPointDomain().getAllMembers()) != null){

					for(IDimMember member : listMemmber){

						resultMap.put(member.getDimension().getNumber(), member.getNumber());

					}

				}

			}

			return resultMap;
		});

	}

	/**
	 * 获取维度成员的数据类型
	 */
	public static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber,
											HashMap<String, DataTypeAcctCacheInfo> cachemap ){
		// Creates the lookup object for a dimension on first use and stores it in the caller's
		// map. This mutation is what cacheDataTypeInfo later persists.
		if(cachemap.get(dimNumber) == null){
			DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId, DimensionUtil.getDimMembEntityNumByDimNum(dimNumber), dimNumber);
			cachemap.put(dimNumber, acctCacheInfo);
		}
		return cachemap.get(dimNumber).getMemberDataTypeEnum(dimNumber, memberNumber);
	}



	/**
	 * 设置列表格单元格数据类型及显示效果
	 * @param ctx
	 * @param view
	 */
	public static void setEnumStyleCell(StyleContext ctx, IClientViewProxy view, IPageCache pageCache, List<Integer> rs, List<Integer> cs, String range){

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> resetItems = new ArrayList<Map<String, Object>>();

		Map<String, Object> features = new HashMap<String, Object>();
		Map<String, List<Map<String, Object>>> resetFeatures = new HashMap<String, List<Map<String, Object>>>();

		//模型维度成员缓存信息
		HashMap<String, DataTypeAcctCacheInfo> cachemap = getDataTypeCache(pageCache);


		int startCol, startRow, endCol, endRow;

		// The range bounds are inclusive and only matter for non-data cells in the row/column
		// refresh branch.
		if( range != null && ! range.isEmpty()){
			RangeModel poss = new RangeModel(range);

			startCol = poss.getX_start();
			startRow = poss.getY_start();
			endCol = poss.getX_end();
			endRow = poss.getY_end();
		}else{
			// With no range, only the cell at row 0, column 0 can fall inside the reset bounds.
			startRow = startCol = endRow = endCol = 0;
		}

		Map<String, String> allFilterDimNumbers = getSpreadModelAllFilterDimNumbers(ctx.getSpreadManager());

		// Only the first sheet of the book is scanned.
		ctx.getSpreadManager().getBook().getSheet(0).iteratorCells( c->{

			// Passing null for both rs and cs means the whole sheet is refreshed. In that case
			// only enum cells are collected and no cell is reset.
			if( (rs == null) && (cs == null)){
				//整个表格都刷新

				if(c.isMdDataDomain()){

					EnumAndMembModel dataTypeEnum = getCellDataType4EnumStyle(ctx.getTemplate().getModelId(), c, pageCache, allFilterDimNumbers, cachemap);

					if(dataTypeEnum.getDataTypeEnum().index.equals(DataTypeEnum.ENUMTP.index)){
						Map<String,Object> cell = new HashMap<String, Object>();
						cell.put(SpreadProperties.LockCellMethod.R.k(),c.getRow());
						cell.put(SpreadProperties.LockCellMethod.C.k(),c.getCol());
						cell.put(SpreadProperties.LockCellMethod.RC.k(),1);
						cell.put(SpreadProperties.LockCellMethod.CC.k(),1);

						items.add(cell);
					}
				}

			}else if( (rs != null && rs.contains(c.getRow())) || (cs != null && cs.contains(c.getCol())) ){
				//只刷新行或者列
				if(c.isMdDataDomain()){

					EnumAndMembModel dataTypeEnum = getCellDataType4EnumStyle(ctx.getTemplate().getModelId(), c, pageCache, allFilterDimNumbers, cachemap);

					if(dataTypeEnum.getDataTypeEnum().index.equals(DataTypeEnum.ENUMTP.index)){
						Map<String,Object> cell = new HashMap<String, Object>();
						cell.put(SpreadProperties.LockCellMethod.R.k(),c.getRow());
						cell.put(SpreadProperties.LockCellMethod.C.k(),c.getCol());
						cell.put(SpreadProperties.LockCellMethod.RC.k(),1);
						cell.put(SpreadProperties.LockCellMethod.CC.k(),1);

						items.add(cell);
					}
				} else if(c.getRow() >= startRow && c.getRow() <= endRow && c.getCol() >= startCol && c.getCol() <= endCol){
					// A non-data cell in a refreshed row or column, within the range, is sent back
					// to plain style. For example, with rs=[3] and range bounds covering columns 0
					// to 5, a header cell at row 3, column 2 is reset.
					Map<String,Object> cellAxis = new HashMap<>();
					cellAxis.put(SpreadProperties.ResetCellMethod.R.k(),c.getRow());
					cellAxis.put(SpreadProperties.ResetCellMethod.C.k(),c.getCol());
					cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(),1);
					cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(),1);
					resetItems.add(cellAxis);
				}
			}
		});

		// Each enum cell is sent as a 1×1 block, with DISPLAYSTYLE 1 and SELECTTYPE 0 applied to
		// all of them in one client call.
		if(items.size() > 0){
			features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
			features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), 1);
			features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);

			SpreadClientInvoker.invokeSetF7TypeCellMethod(view, ctx.getSpreadKey(), features);
		}

		// Saves the lookup map even when no enum cell was found, so lookup objects created during
		// the scan are kept for later requests.
		cacheDataTypeInfo(pageCache, cachemap);
		if(resetItems.size() > 0){
			resetFeatures.put(SpreadProperties.ResetCellMethod.RANGE.k(), resetItems);
			SpreadClientInvoker.invokeResetCellMethod(view, ctx.getSpreadKey(), resetFeatures);
		}
		
	}

}
