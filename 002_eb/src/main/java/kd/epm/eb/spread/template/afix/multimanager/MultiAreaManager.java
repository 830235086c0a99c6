/*
 * Turns one template area's settings into per-area lookup state for a spreadsheet report. build
 * copies the range, start point, row and column dimensions, properties, headers and float
 * direction from an IMultiAreaSetting. It then stores hidden page dimensions and makes two passes
 * over the area sheet's header bands, one for row headers and one for column headers, to fill
 * rowpartitionDimMems and colpartitionDimMems. Along the way it resolves variables and writes
 * float placeholder cells into a private data sheet. The coordinate and lookup methods later read
 * those lists, the data sheet and the settings, so build has to run before any of them.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

public class MultiAreaManager
{
	/**
	 * Scope size threshold for float cells: a float dimension entry whose scope holds more than 15
	 * members gets floattype 1, and a smaller or missing scope gets 0.
	 */
	private static final int FLOATF7STYLE_SIZE= 15;
	// 区域范围
	private RangeModel areaRange;
	
	// 起点单元格
	private String startpoint;

	// 区域索引
	private String areaIndex;

	// 区域 页面维度成员
	private Map<String, PageViewDimMember> areaPageViewDims = new HashMap<String, PageViewDimMember>();

	// 固定维度信息
	// 有可能 记录 列成员，也可能 记录行成员，跟整个显示方向有关
	private List<List<CellDimMember>> colpartitionDimMems = new SPArrayList<List<CellDimMember>>(50);

	// 固定维度 ，有可能是 列维度，也可能是 行维度 ，跟 浮动方向有关 
	private List<String> colpartitionDims = new ArrayList<String>();

	// 固定维度信息
	// 有可能 记录 列成员，也可能 记录行成员，跟 整个显示方向有关
	private List<List<CellDimMember>> rowpartitionDimMems = new SPArrayList<List<CellDimMember>>(100);

	// 固定维度 ，有可能是 列维度，也可能是 行维度 ，跟 浮动方向有关 
	private List<String> rowpartitionDims = new ArrayList<String>();

	// 区域 数据
	private AreaDataInfo data;

	/**
	 * Keys have the form "row&col", which is how adjustTodeleteData parses them, and they shift by
	 * one when a row or column is inserted at or before them.
	 */
	private Set<String> toDeleteData = new HashSet<String>();

	private Set<String> updatedData = new HashSet<String>();

	// 0 行浮动 1 列浮动 -1 没有浮动
	private int floatonWhere = -1;

	// reptemp manager 对象
	private IEbSpreadManager ebSpreadManager;

	/**
	 * Set by build from the model id, or lazily by getModelCacheHelper; the build helpers read the
	 * field directly, so they depend on build having set it first.
	 */
	private IModelCacheHelper modelCacheHelper;

	
	/**
	 * Maps a dimension number to its properties; DimPropertyHelper.getPropertyCount over these
	 * widens each header band beyond one slot per dimension.
	 */
	private  Map<String,List<PropertyObj>>  dimPropertys = new HashMap<String,List<PropertyObj>>();

	private boolean userStyle = false;

	private boolean hasCellHyperLinkInfo = false;
	
	/**
	 * Passed to DimPropertyHelper.getDimPosMap to find which header slot holds which dimension;
	 * slots with no dimension are property slots.
	 */
	private List<IHeaderInfo>  rowHeaders = null;
	private List<IHeaderInfo>  colHeaders = null;
	
	
	private static Log log = LogFactory.getLog(MultiAreaManager.class);

	/**
	 * @param ebSpreadManager
	 *            the ebSpreadManager to set
	 */
	public void setEbSpreadManager(IEbSpreadManager ebSpreadManager)
	{
		this.ebSpreadManager = ebSpreadManager;
	}

	/**
	 * @return the ebSpreadManager
	 */
	public IEbSpreadManager getEbSpreadManager()
	{
		return ebSpreadManager;
	}

	/**
	 * @return the areaRange
	 */
	public RangeModel getAreaRange()
	{
		return areaRange;
	}

	/**
	 * @param areaRange
	 *            the areaRange to set
	 */
	public void setAreaRange(RangeModel areaRange)
	{
		this.areaRange = areaRange;
	}

	/**
	 * @return the areaIndex
	 */
	public String getAreaIndex()
	{
		return areaIndex;
	}

	/**
	 * @param areaIndex
	 *            the areaIndex to set
	 */
	public void setAreaIndex(String areaIndex)
	{
		this.areaIndex = areaIndex;
	}

	/**
	 * @return the colpartitionDimMems
	 */
	public List<List<CellDimMember>> getColpartitionDimMems()
	{
		return colpartitionDimMems;
	}
	
	/**
	 * @return the colpartitionDims
	 */
	public List<String> getColpartitionDims()
	{
		return colpartitionDims;
	}
	
	/**
	 * @param colpartitionDims
	 *            the colpartitionDims to set
	 */
	public void setColpartitionDims(List<String> colpartitionDims)
	{
		this.colpartitionDims = colpartitionDims;
	}

	/**
	 * @param rowpartitionDims the rowpartitionDims to set
	 */
	public void setRowpartitionDims(List<String> rowpartitionDims)
	{
		this.rowpartitionDims = rowpartitionDims;
	}

	/**
	 * @return the rowpartitionDimMems
	 */
	public List<List<CellDimMember>> getRowpartitionDimMems()
	{
		return rowpartitionDimMems;
	}

	public List<String> getRowpartitionDims()
	{
		return rowpartitionDims;
	}

	/**
	 * @return the data
	 */
	public AreaDataInfo getData()
	{
		return data;
	}

	/**
	 * @return the toDeleteData
	 */
	public Set<String> getToDeleteData()
	{
		return toDeleteData;
	}

	/**
	 * @return the updatedData
	 */
	public Set<String> getUpdatedData()
	{
		return updatedData;
	}

	/**
	 * @return the dimpropertys
	 */
	public Map<String, List<PropertyObj>> getDimPropertys()
	{
		return dimPropertys;
	}

	/**
	 * @param dimpropertys the dimpropertys to set
	 */
	public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys)
	{
		this.dimPropertys = dimPropertys;
	}

	/**
	 * Order matters: the model cache and the copied settings must be in place before the passes
	 * run. Variable values are fetched only inside a report process (non-null process id), and the
	 * variable id/number map only in preview, so either may stay null.
	 */
	public void build(AreaManagerStrategy areaManager,IMultiAreaSetting areaRange)
	{
		modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
		// 设置区域对象
		setAreaRange(new RangeModel(areaRange.getAreaRange()));

		startpoint = areaRange.getStartPosition();

		setColpartitionDims(areaRange.getColdims());
		setRowpartitionDims(areaRange.getRowdims());
		setDimPropertys(areaRange.getDimPropertys());
		setUserStyle(areaRange.isUserStyle());
		setRowHeaders(areaRange.getRowHeaders());
		setColHeaders(areaRange.getColHeaders());

		floatonWhere = areaRange.getFloatOnWhere();
		
		ebSpreadManager.setFloatOnRow(areaRange.getFloatOnWhere() == 0);

		Map<String, Map<String, String>> varValus = null;
		if (ebSpreadManager.getProcessId() != null)
		{//报表
			varValus=areaManager.getVarValues(ebSpreadManager);
		}

		// 定义变量名称、编号、ID的映射关系
		Map<String, Map<String, String>>  varNumberNameMap=null;
		if (ebSpreadManager.getIsPreview())
		{ // 打开预览客户端的时候
			varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",ebSpreadManager.getModelobj().getId());
		}

		// 页面维度数据
		buildHidedimsIntoAllDimension(areaRange);
		// 固定维度成员信息
		buildRowColPartitionMem(areaRange, true, areaRange.getFloatOnWhere() == 0, varValus,varNumberNameMap);
		// Each pass treats cells as floating only when floatOnWhere matches it (0 rows, 1
		// columns); with -1 neither pass does. The first pass creates the data sheet, and this
		// second pass sets its value-area start.
		buildRowColPartitionMem(areaRange, false, areaRange.getFloatOnWhere() == 1, varValus,varNumberNameMap);
	}

	/**
	 * For each hidden viewpoint entry, it resolves the member through the area's dimension view
	 * and, when found, keeps a PageViewDimMember keyed by dimension number.
	 */
	private void buildHidedimsIntoAllDimension(IMultiAreaSetting areaRange)
	{
		// 将被隐藏的页面维度数据信息补充到 整个对象中
		List<IViewPointDimensionEntry> hidedims = areaRange.getAreaViewpointmembentry();
		for (IViewPointDimensionEntry hidedim:hidedims)
		{
			// 将被隐藏的页面 维度 存储
			String dimNumber = hidedim.getDimension().getNumber();
			String memNumber = hidedim.getMember().getNumber();

			final Long viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(),dimNumber,getAreaIndex());
			Member member = modelCacheHelper.getMember(dimNumber,viewId, memNumber);
			if (member != null)
			{
				PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber,member.isLeaf());
				areaPageViewDims.put(hidedim.getDimension().getNumber(),pageViewDimMember);
			}
			else
			{
				MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId);
			}

			// The member number goes into the spread manager's shared dimension-to-members map,
			// and the set is created on first use; this step runs after the lookup whether or not
			// a member was found.
			Set<String> members = ebSpreadManager.getAlldimensionWithMembers().get(hidedim.getDimension().getNumber());
			if (members == null)
			{
				members = new HashSet<String>();
				ebSpreadManager.getAlldimensionWithMembers().put(hidedim.getDimension().getNumber(),members);
			}
			members.add(hidedim.getMember().getNumber());
		}
	}

	/**
	 * For each header slot of one band, it walks the other axis from the end of the opposite band
	 * to the sheet's real maximum. Each resolved CellDimMember is stored in the partition list at
	 * (index along that axis minus the start, slot). Example: with rowdim_size 2 and coldim_size
	 * 1, the row pass reads columns 0 and 1 of rows 1 onward, and sheet row 1 lands at list index
	 * 0.
	 */
	@SuppressWarnings("rawtypes")
	/**
	 * 读入固定行列成员和范围，处理变量的基础逻辑
	 * varValus   报表逻辑
	 * varNumberNameMap  模板预览逻辑变量的number和name的Map
	 */
	public void buildRowColPartitionMem(IMultiAreaSetting areaRange, boolean isrow, boolean isFloat, Map<String, Map<String, String>> varValus,Map<String, Map<String, String>>  varNumberNameMap)
	{
		// 行数据维度的成员数量
		int rowdim_size = areaRange.getRowdims().size();
		// 列数据维度的成员数量
		int coldim_size = areaRange.getColdims().size();
		
		// Example: two row dimensions plus one property give rowdim_size 3, so the row header band
		// spans columns 0 to 2.
		if(areaRange.getDimPropertys()!=null && areaRange.getDimPropertys().size()>0) {
			rowdim_size += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(),areaRange.getRowdims());
			coldim_size += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(),areaRange.getColdims());
		}
		
		// 行数据维度的成员数量
		ISheet sheet = areaRange.getAreaSheet();
		// With no sheet the pass returns before initAreaInfo, so the data sheet is not created or
		// adjusted.
		if (sheet == null) {
			return;
		}
		
		initAreaInfo(areaRange);

		// 初始化 浮动信息
		Set<Integer> floatrowcols = new HashSet<Integer>();
		
		// Keyed by the start offset of each float range only, so later lookups find info just at
		// the first index of a range.
		Map<Integer,MultiAreaSetting.FloatInfo> floatinfos = new HashMap<Integer,MultiAreaSetting.FloatInfo>();

		if (isFloat)
		{// 浮动的话
			// 获取信息
			initFloatRowCols(floatrowcols, areaRange, isrow,floatinfos);
		}
		
		
		int first_start=0;
		int first_end=0;
		int two_start=0;
		int two_end=0;

		if (isrow)
		{
			first_start=0;
			first_end=rowdim_size;
			two_start=coldim_size;
			two_end=sheet.getRealMaxRows();
		} else {
			first_start=0;
			first_end=coldim_size;
			two_start=rowdim_size;
			two_end=sheet.getRealMaxCols();
		}
		
		// Maps a dimension number to its slot index in this band's headers.
		Map<String, Integer> dimsIndex = DimPropertyHelper.getDimPosMap(isrow ? areaRange.getRowHeaders():areaRange.getColHeaders());

		getEbSpreadManager().getDimemsionViews();
		for (; first_start<first_end;first_start++)
		{
			final int pos=first_start;
			// Reverse lookup by slot; an empty result marks the slot as a property slot.
			Optional<Map.Entry<String, Integer>> curDimOP = dimsIndex.entrySet().stream().filter(kv->kv.getValue()==pos).findFirst();;
			Boolean isProperty = !curDimOP.isPresent(); //维度成员行无对应的维度，则为属性行
			// Kept across cells of the same slot: in the row pass a non-float cell with no value
			// stores the member resolved above it. Example: rows 1 and 2 under one merged header
			// both get the member read at row 1.
			CellDimMember last_member=null;
			for (int temp_twostart = two_start;temp_twostart < two_end;temp_twostart++)
			{
				ECell cell=null;
				if (isrow)
				{
					cell = ECell.cloneECell(sheet.getECellNotAdd(temp_twostart,first_start));
				} else {
				 	cell = ECell.cloneECell(sheet.getECellNotAdd(first_start,temp_twostart));
				}				
				// A property slot gets a placeholder member with an empty number flagged as
				// property, and the cell is copied into the data sheet at its own position so its
				// display text is kept.
				if(isProperty) {
					if (cell == null) {					
						// getECell is used here only when the non-adding read gave nothing.
						cell = ECell.cloneECell(isrow ? sheet.getECell(temp_twostart,first_start) : sheet.getECell(first_start,temp_twostart));//属性行需要特殊的变量处理
					}					
					last_member = new CellDimMember(true,"");
					last_member.setProperty(true);
					List<List<CellDimMember>> partitionmems=getPartitionmems(isrow);				
					List<CellDimMember> dimMembers = partitionmems.get(temp_twostart-two_start);
					if(dimMembers==null) {
						dimMembers=new SPArrayList<CellDimMember>(rowdim_size);						
						partitionmems.set(temp_twostart-two_start, dimMembers);
					}						
					dimMembers.set(first_start, last_member);
					getData().getDataSheet().setECell(cell.getRow(), cell.getCol(),cell);//为了保留属性扩展的显示文本设置的Cell
				} else {
					String dimnumber = curDimOP.get().getKey();
					if (isFloat)
					{
						// 处理浮动对象
						if (floatrowcols.contains(temp_twostart))
						{// 浮动行中以后，其他维度会加载到其他维度中
							// 设置为空单元格
							if (cell == null || cell.getValue() == null)
							{
								initFloatCellInManager(isrow, temp_twostart,first_start, floatinfos);
								continue;
							}
							else
							{
								if (cell != null && !cell.isFloatCell() && cell.getUserObject(("number")) != null)
								{
									cell.setUserObject("fixMember","true");
								}
							}
						}
					}
					if (cell != null && cell.getValue() != null)
					{
						// The "number" user object wins over the displayed value; the result is
						// then passed through report variable substitution.
						String lastdim_mem = cell.getUserObject("number") == null ? (String.valueOf(cell.getValue())) : (String.valueOf(cell.getUserObject("number")));
						lastdim_mem = ReportVarUtil.getRealDimByVar(ebSpreadManager.getModelobj().getId(),lastdim_mem,dimnumber,varValus);
						final Long viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(),dimnumber,getAreaIndex());
						Member member=modelCacheHelper.getMember(dimnumber,viewId, lastdim_mem);
						// In preview, a variable cell resolves through the variable map instead of
						// the model cache.
						if (isPreviewVar(cell.getValue().toString(),dimnumber))
						{ // 打开预览客户端的时候
							member=TemplateVarUtil.getNewVarMember(ebSpreadManager.getModelobj().getId(),lastdim_mem,dimnumber,varNumberNameMap);
						}
						if (member == null)
						{
							MemberServiceHelper.memberNotExist(dimnumber, lastdim_mem, viewId);
							// A missing member ends the whole pass, so later cells and slots of
							// this band stay unfilled.
							return;
						}
						else
						{   // 存在缓存里有维度成员编码被后台改了的情况,在预览界面的时候,不应该修改现状
							// Outside preview, a variable cell is rewritten to the resolved
							// member's number and name so that later reads see the real member.
							if (!ebSpreadManager.getIsPreview() && TemplateVarCommonUtil.checkIsVar(cell.getValue().toString(),dimnumber))
							{   //变量不取value的值 
								cell.setValue(member.getNumber());
								cell.setUserObject("number",member.getNumber());
								cell.setUserObject("name",member.getName());
							}
						}

						// In the float pass every resolved header cell is also copied into the
						// data sheet.
						if (isFloat)
						{      
							getData().getDataSheet().setECell(cell.getRow(),cell.getCol(),cell);
						}

						// Metric members also carry sign, decimal count and use from the cell, and
						// a data type from the spread manager's metric map.
						if (("Metric").equals(dimnumber))
						{
							MetricCellDimMember tempcelldimmember = new MetricCellDimMember(member.isLeaf(),member.getNumber());
							tempcelldimmember.setSign(cell.getUserObject("sign") == null ? null : String.valueOf(cell.getUserObject("sign")));
							tempcelldimmember.setDecimalnum(cell.getUserObject("decimalnum") == null ? null : String.valueOf(cell.getUserObject("decimalnum")));
							tempcelldimmember.setUse(cell.getUserObject("use") == null ? null : String.valueOf(cell.getUserObject("use")));
							tempcelldimmember.setMetric(true);
							tempcelldimmember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(member.getNumber()));
							last_member = tempcelldimmember;
						}
						else
						{
							last_member = new CellDimMember(member.isLeaf(), member.getNumber());
						}

						Set<String> onemembers = ebSpreadManager.getAlldimensionWithMembers().get(dimnumber);
						if (onemembers == null)
						{
							onemembers = new HashSet<String>();
							ebSpreadManager.getAlldimensionWithMembers().put(dimnumber, onemembers);
						}		
						//  这里要判断 变量是否是 预览的变量，此时 不用保存
						if (!isPreviewVar(cell.getValue().toString(),dimnumber) && !getMemberPermCache().isNoperm(member.getDimension().getNumber(), member.getNumber()))
						{// 这里保存的维度成员，还需要判断是否有列成员权限
							onemembers.add(member.getNumber());
						}
					}

					// Rules for storing: the row pass stores on a null cell, a valued cell or a
					// non-float cell, while the column pass needs a valued cell. A null cell is
					// stored as null, and an empty non-float row cell is stored with the inherited
					// member.
					if (last_member !=null && (cell == null || (cell != null && (cell.getValue() !=null || !cell.isFloatCell())))
						&& (isrow || (cell != null && cell.getValue() != null)))
					{ // 有可能 cell 等于空 ,数据面板没数据，不添加维度成员信息和对客户端单元格不影响，但 客户端浮动行加载的时候 会没有 浮动行 信息
						List<List<CellDimMember>> partitionmems=getPartitionmems(isrow);				
						List<CellDimMember> dimMembers = partitionmems.get(temp_twostart-two_start);
						if(dimMembers==null) {
							dimMembers=new SPArrayList<CellDimMember>(rowdim_size);						
							partitionmems.set(temp_twostart-two_start, dimMembers);
						}
						dimMembers.set(first_start, cell == null ? null : last_member);
					}
				}				
			}
		}
	}
	
	/**
	 * True only in preview mode and only when the text is a variable for this dimension.
	 */
	private Boolean isPreviewVar(String num,String dimension) {
        if (ebSpreadManager.getIsPreview() && TemplateVarCommonUtil.checkIsVar(num,dimension)) {
            return true;
        }
        return false;
    }
	

	private List<List<CellDimMember>> getPartitionmems(Boolean isrow) {
		List<List<CellDimMember>> partitionmems;
		if (isrow)
		{
			partitionmems=rowpartitionDimMems;
		}
		else
		{
			partitionmems=colpartitionDimMems;
		}
		return partitionmems;
	}

	/**
	 * These are instance fields, so their values carry over between initFloatCellInManager calls.
	 * A cell that is not at a float start reuses the last floattype and floatIndex, and
	 * isQuickAddNew stays true once it has been set.
	 */
	private int beforefloattype;
	private boolean isQuickAddNew;
	private String floatIndex;

	/**
	 * Writes an empty float ECell at the header position in the data sheet. Only when the index is
	 * the start of a float range does it attach scope, size, lock columns and quick-add data.
	 */
	private void initFloatCellInManager(boolean isrow, int temp_twostart,int first_start, Map<Integer,MultiAreaSetting.FloatInfo> floatinfos)
	{
		ECell eCell = new ECell();
		eCell.setFloatCell(true);
		if (isrow)
		{
			getData().getDataSheet().setECell(temp_twostart, first_start,eCell);
		} else {
			getData().getDataSheet().setECell(first_start, temp_twostart,eCell);
		}
		// 获取 浮动过程中 数据面板 行点的 范围信息
		
		int rangeTyppe=0;
		
		MultiAreaSetting.FloatInfo floatInfo;
		if ((floatInfo=floatinfos.get(temp_twostart))!=null)
		{
			rangeTyppe=floatInfo.getRangeType();
			// Built from row offsets for both float directions. Example: offsets 3 and 5 give
			// "3:5".
			floatIndex = floatInfo.getRow_offset()+":"+floatInfo.getRowEnd_offset();
			List<String>	dimNums = isrow? getRowpartitionDims() : getColpartitionDims();
			
			Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(isrow ? getRowHeaders():getColHeaders());
			// Finds which dimension this header slot holds, so the matching partition entry can be
			// picked.
			String dimNum = DimPropertyHelper.getDimNumByPos(dimPosMap, first_start);
			
			Optional<IRowColDimensionEntry> dimensionEntryOpt = floatInfo.getPartition().getRowColDimensionEntries().stream().filter(dimentry -> dimentry.getDimension().getNumber().equalsIgnoreCase(dimNum)).findFirst();
			// The float partition must contain an entry for this slot's dimension, otherwise
			// Optional.get throws NoSuchElementException.
			IRowColDimensionEntry dimensionEntry = dimensionEntryOpt.get();
			Set<String> mems = getEbSpreadManager().getRowcolentryScopes().get(dimensionEntry);
			if(mems != null && mems.size() > FLOATF7STYLE_SIZE){
				beforefloattype= 1;
			}else{
				beforefloattype=0;
			}
			if(dimensionEntry.isFloat()){
				eCell.setUserObject("scope",dimensionEntry );
				if(isrow) {
                    // Span length is end minus start plus one. Example: rows 3 to 5 give leavesize
                    // 3.
                    eCell.setUserObject("leavesize", floatInfo.getRowEnd_offset()- floatInfo.getRow_offset()+1);//占行数
                }else {
                    eCell.setUserObject("leavesize", floatInfo.getColEnd_offset() - floatInfo.getCol_offset()+1);//占列数
                }
                if(floatInfo.getLockCols()!=null && floatInfo.getLockCols().size()>0) {
                    eCell.setUserObject("lockcols", floatInfo.getLockCols());
                }
				isQuickAddNew = dimensionEntry.isQuickAddNew();
			}
								
		}
		// rangeType stays 0 when the index is not a float start.
		eCell.setUserObject("rangeType",rangeTyppe);
		if(floatIndex != null) {
			eCell.setUserObject("floatIndex",floatIndex);
		}

		eCell.setUserObject("floattype",beforefloattype);
		if(isQuickAddNew){
			eCell.setUserObject("isQuickAddNew","true");
		}
	}


	/**
	 * Marks every index from start to end inclusive as floating, and maps only the start index to
	 * its FloatInfo. Example: start 3 and end 5 mark {3,4,5} and store floatinfos[3].
	 */
	private void initFloatRowCols(Set<Integer> floatrowcols,IMultiAreaSetting areaRange, boolean isrow,Map<Integer,MultiAreaSetting.FloatInfo> floatinfos)
	{
		for (MultiAreaSetting.FloatInfo floatInfo:areaRange.getFloatInfos())
		{
			int start;
			int end;
			if(isrow) {
				start =floatInfo.getRow_offset();
				end = floatInfo.getRowEnd_offset();
			}else {
				start =floatInfo.getCol_offset();
				end = floatInfo.getColEnd_offset();
			}
			
			floatinfos.put(start, floatInfo);
			for (;start <= end;start++)
			{
				floatrowcols.add(start);
			}
		}
	}

	/**
	 * On the first call (data null) it creates a data sheet whose value area starts at 0,0. On
	 * later calls it moves the value start past the header band along the float direction.
	 * Example: a row float with two row dimensions and one property sets the column start to 3.
	 */
	private void initAreaInfo(IMultiAreaSetting areaRange)
	{
		if (data == null)
		{ // data 是浮动列或者浮动行的区域数据信息
			ISheet realsheet=new ESheet();
			realsheet.setValueAreaColStart(0);
			realsheet.setValueAreaRowStart(0);
			data = new AreaDataInfo(realsheet);
		} else {
			int dimCount=0;
			if (floatonWhere == 0)
			{// 如果是行浮动，就需要设置 列起点
				dimCount = getRowpartitionDims().size();
				if(areaRange.getDimPropertys()!=null) {
					dimCount += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(), getRowpartitionDims());
				}
				data.getDataSheet().setValueAreaColStart(dimCount);
			}
			else 
			if (floatonWhere == 1)
			{// 如果是列浮动，就需要设置 行起点
				dimCount = getColpartitionDims().size();
				if(areaRange.getDimPropertys()!=null) {
					dimCount += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(), getColpartitionDims());
				}
				data.getDataSheet().setValueAreaRowStart(dimCount);
			}
		}
	}

	/**
	 * @return the floatonWhere
	 */
	public int getFloatonWhere()
	{
		return floatonWhere;
	}

	/**
	 * @param floatonWhere
	 *            the floatonWhere to set
	 */
	public void setFloatonWhere(int floatonWhere)
	{
		this.floatonWhere = floatonWhere;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(AreaDataInfo data)
	{
		this.data = data;
	}

	/**
	 * @return the startpoint
	 */
	public String getStartpoint()
	{
		return startpoint;
	}

	/**
	 * The start point is "col:row": element 0 is added to X_start and element 1 to Y_start.
	 * Example: X_start 2, Y_start 4 and "1:0" give row 4, col 3. With a row float, two row
	 * dimensions and one property, the data column starts at 6.
	 */
	public ValueArea getValueAreaStart()
	{
		String[] startpoint = getStartpoint().split(":");

		int rowPropetyCount=0;
		int colPropetyCount=0;
		if (dimPropertys!=null) {
			rowPropetyCount = DimPropertyHelper.getPropertyCount(dimPropertys,rowpartitionDims);
			colPropetyCount = DimPropertyHelper.getPropertyCount(dimPropertys,colpartitionDims);
		}
		
		int row_start = getAreaRange().getY_start() + Integer.parseInt(startpoint[1]);
		int col_start = getAreaRange().getX_start() + Integer.parseInt(startpoint[0]);
		
		int data_row_start = row_start +(getFloatonWhere()==1 ? colpartitionDims.size()+colPropetyCount: 0);
		int data_col_start = col_start +(getFloatonWhere()==0 ? rowpartitionDims.size()+rowPropetyCount: 0);

		return new ValueArea(row_start, col_start,data_row_start,data_col_start);

	}

	/**
	 * Holds the area's top-left cell plus the first cell after the header band.
	 */
	public static class ValueArea
	{
		private int row_start;
		private int col_start;
		
		private int data_row_start;
		private int data_col_start;
		
		public ValueArea(int row_start, int col_start,int data_row_start, int data_col_start)
		{
			this.row_start = row_start;
			this.col_start = col_start;
			this.data_col_start=data_col_start;
			this.data_row_start=data_row_start;
		}
		/**
		 * @return the row_start
		 */
		public int getRow_start()
		{
			return row_start;
		}
		/**
		 * @return the col_start
		 */
		public int getCol_start()
		{
			return col_start;
		}
		/**
		 * @return the data_row_start
		 */
		public int getData_row_start()
		{
			return data_row_start;
		}
		/**
		 * @return the data_col_start
		 */
		public int getData_col_start()
		{
			return data_col_start;
		}
	}

	/**
	 * Adds the data sheet's real row and column counts to each start. The array order is row,
	 * column, data row, data column.
	 */
	public Integer[] getValueAreaEnd()
	{
		ValueArea startpoint = getValueAreaStart();

		int reaMaxRows = data.getDataSheet().getRealMaxRows();
		int realMaxCols = data.getDataSheet().getRealMaxCols();
		
		
		
		return new Integer[] {startpoint.getRow_start() + reaMaxRows,
							  startpoint.getCol_start() + realMaxCols,
							  startpoint.getData_row_start()+ reaMaxRows,
							  startpoint.getData_col_start()+ realMaxCols};
	}

	/**
	 * @param startpoint
	 *            the startpoint to set
	 */
	public void setStartpoint(String startpoint)
	{
		this.startpoint = startpoint;
	}
	
	/**
	 * -1 means not yet computed; after the first call the count is cached, so later changes to
	 * dimensions or properties are not reflected.
	 */
	private int colPropertyCount=-1;
	
	public int getColPropertyCount() {
		
		if(colPropertyCount==-1) {
			colPropertyCount = DimPropertyHelper.getPropertyCount(getDimPropertys(),getColpartitionDims());
		
		}
		return colPropertyCount;
	}
	
	
	/**
	 * Cached on first use, so the row headers must be set before the first call.
	 */
	Map<String, Integer> rowDimPosMap=null;
	public Map<String, Integer> getRowDimPosMap() {
		if(rowDimPosMap==null) {
			rowDimPosMap = DimPropertyHelper.getDimPosMap(getRowHeaders());	
		}
		return rowDimPosMap;
	}
	
	/**
	 * With a column float the sheet row is shifted past the column header band. Example: one
	 * column dimension plus one property turn row 5 into index 3. A negative index gives an empty
	 * map. Otherwise it maps each dimension to its member in header order and skips property
	 * placeholders.
	 */
	public Map<String,CellDimMember> getRowpartitionDimMemsByRow(int row) {
		
		if (getFloatonWhere()==1) {
			row= row- getColpartitionDims().size() - getColPropertyCount() ;
		}
		
		if(row < 0) {
			return new LinkedHashMap<String,CellDimMember>(16);
		}
		
		Map<String, Integer> dimPosMap = (getRowDimPosMap());
		Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<String,CellDimMember>(dimPosMap.size());
		
		List<CellDimMember> dimMembers = getRowpartitionDimMems().get(row);
		
		if(dimMembers==null || dimMembers.size()==0) {
			return dimMemberMap;
		}else {
			for(Map.Entry<String, Integer> dimPos:dimPosMap.entrySet()) {
				CellDimMember dimMember = dimMembers.get(dimPos.getValue());
				if(dimMember!=null && dimMember.isProperty()) {//属性行直接写了Name，不需要View给Name
					continue;
				}
				dimMemberMap.put(dimPos.getKey(),dimMember);	
			}
			return dimMemberMap;
		}	
	}
	
	private int rowPropertyCount=-1;
	
	public int getRowPropertyCount() {
		
		if(rowPropertyCount==-1) {
			rowPropertyCount = DimPropertyHelper.getPropertyCount(getDimPropertys(),getRowpartitionDims() );
		}
		return rowPropertyCount;
	}
	
	Map<String, Integer> colDimPosMap=null;
	public Map<String, Integer> getColDimPosMap() {
		if(colDimPosMap==null) {
			colDimPosMap = DimPropertyHelper.getDimPosMap(getColHeaders());	
		}
		return colDimPosMap;
	}
	
	/**
	 * Mirror of the row lookup, except that a negative index returns null here rather than an
	 * empty map.
	 */
	public Map<String,CellDimMember> getColpartitionDimMemsByCol(int col) {
		
		if (getFloatonWhere()==0) {
			col= col- getRowpartitionDims().size() - getRowPropertyCount();
		}
		
		if(col < 0) {
			return null;
		}
		
		Map<String, Integer> dimPosMap =getColDimPosMap();
		Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<String,CellDimMember>(dimPosMap.size());
		List<CellDimMember> dimMembers = getColpartitionDimMems().get(col);
		
		if(dimMembers==null || dimMembers.size()==0) {
			return dimMemberMap;
		}else {
			for(Map.Entry<String, Integer> dimPos:dimPosMap.entrySet()) {
				CellDimMember dimMember = dimMembers.get(dimPos.getValue());
				if(dimMember!=null && dimMember.isProperty()) {//属性行直接写了Name，不需要View给Name
					continue;
				}
				dimMemberMap.put(dimPos.getKey(),dimMember);	
			}
			return dimMemberMap;
		}	
	}
	
	/**
	 * Converts absolute sheet coordinates into offsets from the area's top-left cell.
	 */
	public AreaInfo getAreaInfo(int row, int col)
	{
			ValueArea valueAreaRowColStart = getValueAreaStart();
			
			int relativerow = row - valueAreaRowColStart.getRow_start();
			int relativecol = col - valueAreaRowColStart.getCol_start();
			
			return new AreaInfo(this, relativerow,relativecol,valueAreaRowColStart.getRow_start(), valueAreaRowColStart.getCol_start());
	}

	/**
	 *  单元格范围行点未必是浮动单元格
	 * @param relativerow
	 * @param relativecol
	 * @return 
	 */
	public ECell getScopeCell(int relativerow, int relativecol)
	{
		ECell cell = null; // 行浮动时候，rowand没有值，只有范围有值，但是范围未必不是固定的。
		while (cell == null || !cell.isFloatCell() || cell.getUserObject("scope") == null)
		{
			cell = getData().getDataSheet().getECellNotAdd(relativerow, relativecol);
			if (getFloatonWhere() == 0)
			{
				relativerow--;
			} else
			{
				relativecol--;
			}
			if (relativerow < 0 || relativecol < 0 || cell == null || !cell.isFloatCell())
			{// 或者cell已不是浮动单元格 </br>
			//  循环向上或左才返回到浮动单元格，如果单元格是已录数据透视表，则还可能已到了固定单元格时，此条件才能判定
				break;
			}
			
		}
		return cell;
	}

	/**
	 * Non-static inner class, so it can reach the outer manager's delete set.
	 */
	public class AreaDataInfo
	{

		private ISheet sheet;

		public AreaDataInfo(ISheet sheet)
		{
			this.sheet = sheet;
		}

		/**
		 * 
		 * @param row
		 * @param col
		 * @return
		 */
		public ECell getECell(int row, int col)
		{
			return sheet.getECell(row, col);
		}

		/**
		 * @return the sheet
		 */
		public ISheet getDataSheet()
		{
			return sheet;
		}

		/**
		 * The sheet is shifted first, then the pending delete keys so they still point at the same
		 * cells.
		 */
		public void insertRow(int index, boolean copybefore)
		{
			sheet.insertRow(index, copybefore);

			// 需要调整 删除列表的需要
			adjustTodeleteData(true, index);
		}

		public void insertColumn(int index, boolean copybefore)
		{
			sheet.insertColumn(index, copybefore);

			// 需要调整 删除列表的需要
			adjustTodeleteData(false, index);
		}
		/**
		 * Keys at or after the insert index move by one along the inserted axis. They are removed
		 * through the iterator and re-added after the loop, so no key is shifted twice. Example:
		 * inserting a row at 3 turns "4&2" into "5&2" and leaves "2&2".
		 */
		private void adjustTodeleteData(boolean isrow, int index)
		{
			// 行插入
			Iterator<String> toDeleteDatates = getToDeleteData().iterator();
			Set<String> toadd = new HashSet<String>();
			while (toDeleteDatates.hasNext())
			{
				String deletedata = toDeleteDatates.next();
				if (StringUtils.isNotEmpty(deletedata))
				{

					String[] ss = deletedata.split("&");
					String real = null;
					if (isrow)
					{// 如果是行插入
						int currow = Integer.parseInt(ss[0]);
						if (currow >= index)
						{
							toDeleteDatates.remove();
							real = (++currow) + "&" + ss[1];
						}

					} else
					{
						int curcol = Integer.parseInt(ss[1]);
						if (curcol >= index)
						{
							toDeleteDatates.remove();
							real = ss[0] + "&" + (++curcol);
						}
					}
					if (real != null)
					{
						toadd.add(real);
					}
				}
			}
			getToDeleteData().addAll(toadd);
		}
	}
	
	/**
	 * Lazily creates the cache from the model id when build has not set it yet.
	 */
	public IModelCacheHelper getModelCacheHelper() {
		if(modelCacheHelper==null) {
			modelCacheHelper=ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
		}
		return modelCacheHelper;
	}

	/**
	 * 	个性化定制综
	 * 根据 维度和名称 ，搜索 维度中的 成员 </br>
	 * 这里addMember  rowColDimensionEntry   模板逻辑变量 需要预览，取名字 </br>
	 * 范围和 搜索是同级 互斥的</br>
	 * 
	 * @param rowColDimensionEntry
	 * @param tosearch
	 * @return
	 */
	public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry rowColDimensionEntry, String tosearch, int size)
	{
		return null;
	}

	/**
	 *
	 *
	 * @param rowColDimensionEntry
	 * @param tosearch
	 * @param size
	 * @param rangeList
	 * @param varValus
	 * @param orgNumber
	 * @param orgLongNumber
	 * @param rangeType 范围类型
	 * @param filterMember 维度配置的成员
	 * @return
	 */
	public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry rowColDimensionEntry, String tosearch, int size,List<String> rangeList,Map<String, Map<String, String>> varValus,String orgNumber,String orgLongNumber,Integer rangeType,final  Set<String> filterMember)
	{
		// An empty search text turns off text matching; results are then just the scope members
		// that pass the filters, up to size.
		boolean islike=true;
		if (StringUtils.isEmpty(tosearch))
		{
			islike=false;
		}else {
			tosearch = tosearch.toLowerCase(Locale.getDefault());
		}
		LinkedList<Member> searchedMembers = new LinkedList<Member>();
		Map<String, Long> dimensionViews = getEbSpreadManager().getDimemsionViews();
		// Each entry member is expanded by its scope through the model cache within the area's
		// dimension view.
		for (IDimensionMember member : rowColDimensionEntry.getMembers())
		{
			if (varValus != null)
			{ // 如果变量值不为空
				// Variable substitution writes the resolved number back onto the entry's member
				// object.
				member.setNumber(ReportVarUtil.getRealDimByVar(getEbSpreadManager().getModelobj().getId(),member.getNumber(),rowColDimensionEntry.getDimension().getNumber(),varValus));
			}
			final Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,rowColDimensionEntry.getDimension().getNumber(),getAreaIndex());
			List<Member> members = getModelCacheHelper().getMember(rowColDimensionEntry.getDimension().getNumber(),viewId, member.getNumber(),member.getScope());
			if (members == null)
			{
				continue;
			}
			for (Member member1 : members)
			{
				// filterMember and rangeList each restrict results only when non-empty.
				if ((CollectionUtils.isNotEmpty(filterMember) && !filterMember.contains(member1.getNumber())) || (rangeList != null && rangeList.size() > 0 && !rangeList.contains(member1.getNumber())))
				{
					continue;
				}
				if (getEbSpreadManager().getMemberPerm().isNoperm(rowColDimensionEntry.getDimension().getNumber(),member1.getNumber()))
				{
					continue;
				}

				// Duplicates are detected with LinkedList.contains, which means a linear scan
				// using Member.equals.
				if (searchedMembers.contains(member1))
				{
					continue;
				}
				// For the entity dimension with an organisation given, only that organisation or
				// members whose long number starts with its long number plus "!" are kept.
				// Example: org "A" keeps "A" and "A!B".
				if (SysDimensionEnum.Entity.getNumber().equals(rowColDimensionEntry.getDimension().getNumber()) && StringUtils.isNotEmpty(orgNumber) && StringUtils.isNotEmpty(orgLongNumber))
				{
					if ((member1.getNumber() != null && (!member1.getNumber().equals(orgNumber))) && (member1.getLongNumber() != null && (!member1.getLongNumber().startsWith(orgLongNumber + "!"))))
					{
						continue;
					}
				}
				if (islike)
				{
					// An exact name or number match goes to the front. If the list is already
					// full, its current head is removed first. Example: with size 2, [x,y] plus
					// exact z becomes [z,y].
					if ((member1.getName() != null && member1.getName().toLowerCase(Locale.getDefault()).equals(tosearch)) || (member1.getNumber() != null && member1.getNumber().toLowerCase(Locale.getDefault()).equals(tosearch)))
					{
						if (searchedMembers.size() >= size && !searchedMembers.isEmpty())
						{
							searchedMembers.remove();
						}
						searchedMembers.addFirst(member1);
					}else if ((member1.getName() != null && member1.getName().toLowerCase(Locale.getDefault()).contains(tosearch)) || (member1.getNumber() != null && member1.getNumber().toLowerCase(Locale.getDefault()).contains(tosearch)))
					{
						// Partial matches are appended only while there is room. Text search never
						// returns early, so every scope member is examined.
						if (searchedMembers.size() < size)
						{
							searchedMembers.add(member1);
						}
					}
				}else{
					// rangeType 0 keeps only leaf members; any other value, or null, keeps all.
					if(rangeType!=null && rangeType==0){
						if(member1.isLeaf()){
							searchedMembers.add(member1);
						}
					}else{
						searchedMembers.add(member1);
					}

					// 如果找到了你的进行返回
					if (size >= 0 && searchedMembers.size() >= size)
					{
						return searchedMembers;
					}
				}
			}
		}
		return searchedMembers;
	}

	/**
	 * Delegates to the spread manager, so the result reflects its current permission cache.
	 */
	public IMemberPermCache getMemberPermCache()
	{
		return getEbSpreadManager().getMemberPerm();
	}

	public Map<String, PageViewDimMember> getAreaPageViewDims()
	{
		return areaPageViewDims;
	}

	public boolean isUserStyle() {
		return userStyle;
	}

	public void setUserStyle(boolean userStyle) {
		this.userStyle = userStyle;
	}

	public boolean isHasCellHyperLinkInfo() {
		return hasCellHyperLinkInfo;
	}

	public void setHasCellHyperLinkInfo(boolean hasCellHyperLinkInfo) {
		this.hasCellHyperLinkInfo = hasCellHyperLinkInfo;
	}

	public List<IHeaderInfo> getRowHeaders()
	{
		return rowHeaders;
	}

	public void setRowHeaders(List<IHeaderInfo> rowHeaders)
	{
		this.rowHeaders = rowHeaders;
	}

	public List<IHeaderInfo> getColHeaders()
	{
		return colHeaders;
	}

	public void setColHeaders(List<IHeaderInfo> colHeaders)
	{
		this.colHeaders = colHeaders;
	}
	
	/**
	 * The data area runs from the first data cell to the area range's end, inclusive. Example:
	 * data row 4 and Y_end 10 give 7 rows.
	 */
	public CellArea getValueArea() {
        ValueArea valueArea = getValueAreaStart();
        int dataRowStart = valueArea.getData_row_start();
        int dataColStart = valueArea.getData_col_start();
        RangeModel rangeModel = getAreaRange();
        int dataRowEnd = rangeModel.getY_end();
        int dataColEnd = rangeModel.getX_end();
        int rows = dataRowEnd - dataRowStart + 1;
        int cols = dataColEnd - dataColStart + 1;
        return new CellArea(dataRowStart, dataColStart, rows, cols);
    }
	
}
