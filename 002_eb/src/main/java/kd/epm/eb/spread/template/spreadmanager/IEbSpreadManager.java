/*
 * Contract for the manager behind a report spreadsheet: it holds the workbook, builds its row and
 * column partitions from an ITemplateModel, and answers which dimension members apply to a row,
 * column or cell. It also carries display switches, process and preview state, permission and
 * data-lock caches, formula maps and per-dimension view ids. Many default methods return null,
 * false, true or a fixed limit, and their paired setters do nothing, so an implementation that
 * keeps such state must override both halves. Extending Serializable makes every implementation
 * Serializable by type.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public interface IEbSpreadManager extends Serializable
{

	// 当前工作簿
	public IEBook getEbook();

	public void setEbook(IEBook ebook);

	/**
	 * Takes the same ITemplateModel that initModelObj and resolvePageMemberScope receive; this
	 * interface declares no order among these calls.
	 */
	public void buildReportManager(ITemplateModel templateModel);

	/**
	 * Default returns null, not an empty map, so callers must null-check it.
	 */
	public default Map<IRowColDimensionEntry, Set<String>> getRowcolentryScopes(){
		return null;
	};


	
	public Map<String, Integer> getMetricDatatypeMap();

	/**
	 * Looks up the members of a single column or row by index; the full per-partition lists come
	 * from getColpartitionDimMems and getRowpartitionDimMems.
	 */
	public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col);

	public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row);

	public Map<String, Set<String>> getAlldimensionWithMembers();

	public Map<String, Set<String>> getFloatMembers();

	public IBaseEntry getModelobj()  ;

	public void setModelobj(IBaseEntry modelObj) ;

	public Map<String, PageViewDimMember> getPageViewDims()  ;

	public Set<String> getToDeleteData() ;

	public void setToDeleteData(Set<String> toDeleteData) ;

	public List<List<CellDimMember>> getColpartitionDimMems() ;

	public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) ;

	public List<String> getColpartitionDims() ;

	public void setColpartitionDims(List<String> colpartitionDims) ;

	public List<List<CellDimMember>> getRowpartitionDimMems() ;

	public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) ;

	public List<String> getRowpartitionDims() ;

	public void setRowpartitionDims(List<String> rowpartitionDims) ;

	// 显示名称：number
	public boolean isShowNumber();

	public void setShowNumber(boolean showNumber);

	public boolean isShowMetricNumber();

	public void setShowMetricNumber(boolean showMetricNumber) ;

	public Map<String, List<Long>> getApproveBillDimMembers();

	public void setApproveBillDimMembers(Map<String, List<Long>> map);

	/**
	 * Two overloads answer the same question, one from row and column indexes and one from an
	 * ECell.
	 */
	public boolean isDimensionCombine(int row,int col) ;

	public boolean isDimensionCombine(ECell cell) ;
	
	public String getDeleteSepar();

	public IMemberPermCache getMemberPerm();

	public IBgmdDataLockCache getDataLock();

	public Map<String, Set<Member>>  resolvePageMemberScope(ITemplateModel templateModel);

	public  void initModelObj(ITemplateModel templateModel);

	public Map<Integer, List<ECell>> getIndentcells();

	public Map<Integer, Boolean> getIndentParents();

	public boolean isRowSpan() ;

	/**
	 * The default ignores its argument even though isRowSpan is abstract, so implementations that
	 * track row spanning must override this setter.
	 */
	public default void setRowSpan(boolean isRowSpan){

	}

	/**
	 * 某个区域的管理对象
	 * @return
	 */
	public default List<MultiAreaManager> getMultiAreaManager(){
		// Returns null rather than an empty list, so callers must null-check before iterating.
		return null;
	};

	/**
	 * By default no position maps to an area, and null is returned.
	 */
	public default AreaInfo getAreaInfoByRowCol(int rowIndex,int colIndex){
		return null;
	}
	/**
	 * 是否有动态区域
	 * @return
	 */
	public default boolean isHasFloat(){
		// No floating area is reported by default, and the default setHasFloat discards its
		// argument, so setting true changes nothing unless both are overridden.
		return false;
	}
	/**
	 * 是否有动态区域
	 */
	public default void setHasFloat(boolean hasFloat){
	}

	/**
	 * Raw Future, null by default, so callers must null-check before waiting on it.
	 */
	public default Future getFuture(){
		return null;
	}

	public default boolean isFloatOnRow(){
		// Defaults to true while the default setFloatOnRow ignores its argument, so the answer
		// stays true unless overridden.
		return true;
	}

	/**
	 * 动态区域模板时，是否取跟随维度值
	 * @param floatOnRow
	 */
	public default void setFloatOnRow(boolean floatOnRow){}

	/**
	 * Ignores its argument by default, and isNeedCheckPerm keeps answering true.
	 */
	public default void setNeedCheckPerm(boolean isNeedCheckPerm){

	}

	public default boolean isNeedCheckPerm(){
		return true;
	}

	/**
	 * Both scope resolvers return null by default rather than an empty set.
	 */
	public default Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry){
		return null;
	}
	public default Set<String> resolveScopeNumsByDimensionEntry(IRowColDimensionEntry dimensionEntry){
		return null;
	}

	public Map<String, Long> getDimemsionViews() ;

	public void setDimemsionViews(Map<String, Long> dimemsionViews) ;

	public boolean isShowProperty();

	public void setShowProperty(boolean showProperty);

	public Long getBusModelid() ;

	public void setBusModelid(Long busmodelid) ;

	public Long getDatasetid() ;

	public void setDatasetid(Long datasetid) ;

	public Long getReportProcessId();

	public void setReportProcessId(Long reportProcessId);

	public Long getProcessId();

	public void setProcessId(Long processId);

	public String getProcessType();

	public void setProcessType(String processType);

	public String getVarFlagStr();

	public void setVarFlagStr(String varFlagStr);

	public boolean getIsPreview();

	public void setIsPreview(boolean isPreview);

	public Integer getMetricRowIndex();

	public Integer getMetricColIndex();

	/**
	 * Default returns null, unlike getMemberPerm and getDataLock, which every implementation must
	 * supply.
	 */
	default public IModelCacheHelper getModelCacheHelper(){
	    return null;
    }

    public Map<String, Map<String, String>> getFormulaMap();

    public void setFormulaMap(Map<String, Map<String, String>> formulaMap);
    
    public int getDimMemDefaultDisplayType();
    
    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType);


	/**
	 * 模板打开统计的最大单元格数量
	 */
	public default  int getMaxSize(){
		// Fixed limit of 500000 cells; the default setMaxSize discards its argument, so the limit
		// changes only when both methods are overridden.
		return 500000;
	}

	public default  void setMaxSize( int maxSize){

	}

}
