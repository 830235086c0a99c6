/*
 * Fills the data cells of a row range in a variance-analysis spreadsheet from one OLAP drill
 * query, and tracks in the page cache which rows are already filled so later scrolls can skip
 * them. beforeExecute resolves the model cache, member permissions and spread container. doExecute
 * builds a DrillQueryRequest from the unrefreshed rows in startRow..endRow, all column members and
 * the common dimensions. It then writes every matched value back in one batch and applies styles,
 * adjust-table tags and empty-row hiding. afterExecute records the whole range as refreshed under
 * the "refreshDataRows" page-cache key, which the row-tracking helpers read and rewrite.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.service.DiffAnalyzeService;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * @Description 刷新页面的某个区域/视图区的数据
 */
public class RefreshCellDataCommand extends DiffAnalyzeCommand {

	/**
	 * First row index of the range to refresh, inclusive; used both to build the query and to walk
	 * the sheet.
	 */
	private int startRow;

	/**
	 * Last row index of the range, inclusive; rows at or past the size of the row member list are
	 * ignored.
	 */
	private int endRow;

	private DiffAnalyzeScheme diffAnalyzeScheme;

	/**
	 * Supplies row/column/common members, the sheet and scheme settings; most methods dereference
	 * it without a null check, so it must be set before doExecute.
	 */
	private IDiffAnalyzeSpreadManager spreadManager = null;

	/**
	 * Built lazily in beforeExecute from the spread manager's model id unless injected through the
	 * setter.
	 */
	private IModelCacheHelper modelCacheHelper = null;

	/**
	 * Member permission cache, built in beforeExecute only after modelCacheHelper is available,
	 * then pushed into the spread manager.
	 */
	private IMemberPermCache memberPerm = null;
	
	private SpreadContainer spreadContainer = null;

	// 是否执行完刷新单元格命令，缓存ssm。刷新某个区域数据的时候才缓存ssm
	private boolean cacheSMAfterExecute = true;

	/**
	 * In-memory copy of the refreshed row indexes; null means not yet loaded from the page cache,
	 * see getRefreshedRows.
	 */
	protected Set<Integer> refreshRows;

	/**
	 * Leaves the scheme and spread manager unset, so they must be supplied before execution; a
	 * null plugin leaves the view and page cache unset too.
	 */
	public RefreshCellDataCommand(IDiffAnalyzePlugin formPlugin) {
		if ( formPlugin != null ) {
			this.formPlugin = formPlugin;
			this.formView = formPlugin.getView();
			this.pageCache = this.formView.getService(IPageCache.class);
		}
	}

	/**
	 * Same as the plugin-only constructor but also fixes the row range to refresh.
	 */
	public RefreshCellDataCommand(int startRow, int endRow, IDiffAnalyzePlugin formPlugin) {
		this.startRow = startRow;
		this.endRow = endRow;
		if ( formPlugin != null ) {
			this.formPlugin = formPlugin;
			this.formView = formPlugin.getView();
			this.pageCache = this.formView.getService(IPageCache.class);
		}
	}

	/**
	 * Leaves formView unset, so the page-cache helpers here depend on the base class filling
	 * formView during execution.
	 */
	public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme, IDiffAnalyzeSpreadManager spreadManager) {
		this.startRow = startRow;
		this.endRow = endRow;
		this.diffAnalyzeScheme = diffAnalyzeScheme;
		this.spreadManager = spreadManager;
	}

	public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme, IDiffAnalyzeSpreadManager spreadManager, boolean cacheSMAfterExecute) {
		this.startRow = startRow;
		this.endRow = endRow;
		this.diffAnalyzeScheme = diffAnalyzeScheme;
		this.spreadManager = spreadManager;
		this.cacheSMAfterExecute = cacheSMAfterExecute;
	}

	/**
	 * Resolves each dependency only when still null, so values injected through the setters win;
	 * order matters because memberPerm needs modelCacheHelper and both are copied into the spread
	 * manager afterwards.
	 */
	@Override
	protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
		super.beforeExecute(formPlugin);

		if (modelCacheHelper == null && spreadManager != null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
		}

		if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
			memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(),
					modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
		}
		
		if(spreadContainer == null) {
			spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey()); 
		}
		
		if (spreadManager != null) {
			spreadManager.setModelCacheHelper(modelCacheHelper);
			spreadManager.setMemberPerm(memberPerm);
		}
	}

	/**
	 * An empty or null drill result skips the cell filling but still runs the empty-row hiding at
	 * the end.
	 */
	@Override
	protected void doExecute(IDiffAnalyzePlugin formPlugin) {
		DrillQueryRequest request = getDrillRequest(startRow, endRow, diffAnalyzeScheme);
		Map<MembersKey, Object[]> datas = getDrillData(request);

		List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
		List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();

		// 取所有维度以便补全维度成员
		List<Dimension> commonDimension = spreadManager.getCommonDimension();

		// When no data comes back, or the row member list is null, no cells, styles or tags are
		// touched.
		if ( datas != null && datas.size() > 0 && rowCellDimMembers != null ) {
			Map<String, String> colFm = new HashMap<>(16);
			Map<String, Map<String, String>> colDimMemberMap = new HashMap<>(16);
			Set<String> colDims = new HashSet<>(16);
			// 记录受调整表影响的单元格，用于设置单元格标识
			List<String> rangesInAdjust = new ArrayList<>(16);
			// Dimension numbers that belong to the dataset; column metas outside this list are
			// dropped below.
			List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = spreadManager.getModelCacheHelper().getDimensionList(spreadManager.getDatasetid());
			List<String> dimensionNumbers = dimensionList.stream().map(BaseCache::getNumber)
					.collect(Collectors.toList());
			List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = diffAnalyzeScheme.getAnalyzeColumns();
			// colFm maps a column's display name to its display format, later matched against the
			// header cell text.
			for (DiffAnalyzeScheme.DiffAnalyzeColumn column : columns) {
				colFm.put(column.getDisplayName(), column.getDisplayFormat());
				IDataRow dataRow = column.getDataRow();
				// 数据列只保留数据集内维度的成员
				if (DataRowEnum.DATA == dataRow.getDataRowType()) {
					Map<String, String> metas = dataRow.getMetas();
					// Mutates the scheme column's own meta map, so the removal persists on the
					// DataRow held by the scheme.
					metas.entrySet().removeIf(entry -> !dimensionNumbers.contains(entry.getKey()));
					colDimMemberMap.put(column.getDisplayName(), metas);
					colDims.addAll(metas.keySet());
				}
			}
			// 取公共维度的第一个成员，用于匹配调整表
			Map<String, String> memberMap = new HashMap<>(16);
			// A common dimension with no members ends doExecute at once, skipping styles, tags and
			// empty-row hiding.
			for (Dimension dimension : commonDimension) {
				List<Member> members = dimension.getMembers();
				if ( CollectionUtils.isEmpty(members) ) {
					return;
				}
				// Dimensions fixed by a data column's metas are left out here because the column
				// supplies their member per cell.
				if (colDims.contains(dimension.getNumber())) {
					// 如果列中有，则不用原始的key
					continue;
				}
				memberMap.put(dimension.getNumber(), members.get(0).getNumber()); 
			}
			// Result is keyed by the hashCode of a member map; matching below first finds the hash
			// bucket, then confirms by equality within the set.
			Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(this.modelCacheHelper,
					formPlugin.getBusModelId(), formPlugin.getDatasetId(), memberMap);
			ISheet sheet = spreadManager.getEbook().getSheet(0);
			// 更新单元格值
			List<Map<String, Object>> parameters = new ArrayList<>(16); 
			ECell cell;
			DiffCellDimMember rowCellDimMember;
			DiffCellDimMember colCellDimMember;
			ECell rowCell;
			ECell colCell;
			MembersKey membersKey = null;
			Object cellValue;
			Object value = null;
			boolean isRadix;
			// Row of the sheet holding the column headers, whose text is the column display name
			// and whose user objects carry the data index and metric type.
			int schemeRowIndex = spreadManager.getSchemeRowIndex();
			// 行列维度编码，用于组装取数key
			List<String> keyDims = new LinkedList<>();
			if (request != null && request.getRowDims() != null) {
				keyDims.addAll(request.getRowDims().stream().map(Dimension::getNumber).collect(Collectors.toList()));
			}
			if (request != null && request.getColDims() != null) {
				keyDims.addAll(request.getColDims().stream().map(Dimension::getNumber).collect(Collectors.toList()));
			}


			int row = startRow;
			int cnt = 0;
			// Also stops at the end of rowCellDimMembers, so an endRow beyond the member list is
			// safe.
			while ( row <= endRow && row < rowCellDimMembers.size() ) {
				rowCell = sheet.getECellNotAdd(row, 0);
				rowCellDimMember = rowCellDimMembers.get(row);
				// 跳过已刷新的行
				if ( rowCell != null && rowCellDimMember != null && !getRefreshedRows().contains(row) ) {
					boolean refreshedWithData = false;
					// Columns are limited by both the sheet's real width and the number of column
					// members.
					for ( int col = 0; datas != null && col < sheet.getRealMaxCols() && col < colCellDimMembers.size(); col++ ) {
						colCell = sheet.getECellNotAdd(schemeRowIndex, col);
						colCellDimMember = colCellDimMembers.get(col);
						if ( colCell != null && colCellDimMember != null ) {
							isRadix = false;
							cellValue = colCell.getValue();
							// A display format ending in "%" marks a ratio column, whose value is
							// written as returned, without data-unit scaling.
							if ( colFm.get(cellValue) != null && colFm.get(cellValue).endsWith("%") ) {
								isRadix = true;
							}
							// memberMap is shared across all cells, so each cell overwrites the
							// column-meta, row and column dimensions it sets and keeps earlier
							// entries for the rest.
							Map<String, String> colMemberMap = colDimMemberMap.get(cellValue);
							if (colMemberMap != null) {
								memberMap.putAll(colMemberMap);
							}
							memberMap.put(rowCellDimMember.getDimNumber(), rowCellDimMember.getMemNumber());
							memberMap.put(colCellDimMember.getDimNumber(), colCellDimMember.getMemNumber());
							Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(memberMap.hashCode());
							if (adjustMemberSet != null) {
								if (adjustMemberSet.contains(memberMap)) {
									// The cell address comes from the column and row indexes and
									// is collected for the adjust-table tag set later.
									String posStr = ExcelUtils.xy2Pos(col, row);
									rangesInAdjust.add(posStr);
								}
							}
							membersKey = computeMembersKey(rowCellDimMember, colCellDimMember, commonDimension, keyDims);
							// Slot 0 of the key is always null, so only a null key array would
							// skip the cell.
							if ( membersKey.getKeys() != null ) {
								// getECell, unlike getECellNotAdd used elsewhere, returns a cell
								// to write into even where none existed.
								cell = sheet.getECell(row, col);
								//根据MembersKey取数
								Object[] groupValues = datas.get(membersKey);
								if (groupValues != null && groupValues.length > 0) {
									// The header's "index" user object selects which element of
									// the grouped value array belongs to this column; without it
									// the cell is left alone.
									Integer indexInGroup = (Integer) colCell.getUserObject("index");
									if (indexInGroup != null) {
										//设置数据
										if (isRadix ) {
											value = groupValues[indexInGroup]; 
										} else {
											// Non-ratio values are divided by 10 to the power of
											// the data unit when the header's metric type is
											// currency, see getRealValueWithDataUnit.
											value = getRealValueWithDataUnit(colCell.getUserObject("metricDT"), groupValues[indexInGroup]);
										}
										cell.setValue(value);
										//单元格属性打包
										DiffAnalyzeHelper.packageCells(parameters, cell);
										refreshedWithData = true;
									}
								}
							}
						}
					}
					// Marks the row as refreshed only if at least one cell in it received a value.
					rowCellDimMember.setRefreshed(refreshedWithData);
				}

				row++;
				cnt++;
			}

			//刷到的单元格，集中一次性更新
			if (parameters.size() > 0) {
				// One batched update for every changed cell instead of one call per cell.
				spreadContainer.updateCellValue(parameters);
			}

			spreadManager.setDiffAnalyzeScheme(diffAnalyzeScheme);
			// Styles cover the full requested range, including rows skipped as already refreshed.
			DiffAnalyzeStyleController.setCellStyles(startRow, endRow, spreadManager, spreadContainer);
			// 行数较少时清除上次视图区缓存
			if (sheet.getRealMaxRows() < 100) {
				cacheLastViewArea(null);
			}
			// 设置调整表关联的单元格的标识
			AttachmentHelper.setTaskCellTagsByRange(rangesInAdjust, true, spreadContainer, 3);
		}
		// 刷完数据统一隐藏空行
		if (spreadManager.isHideEmptyRows()) {
			// Runs whether or not data came back, after all cells of this pass are set.
			DiffAnalyzeStyleController.hideEmptyRows(spreadManager, spreadContainer);
		}
	}

	@Override
	protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
		// Every row in startRow..endRow is recorded as refreshed, including rows that returned no
		// data.
		super.afterExecute(formPlugin);
		if (isCacheSMAfterExecute()) {
			formPlugin.cacheSpreadManager();
		}
		cacheRefreshRows(startRow, endRow);
	}

	/**
	 * Returns null when there is no scheme, no analysis column, no unrefreshed row member or, with
	 * a column dimension configured, no column member; doExecute then finds no data.
	 */
	private DrillQueryRequest getDrillRequest(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme) {
		if ( diffAnalyzeScheme == null || diffAnalyzeScheme.getAnalyzeColumns() == null) {
			return null;
		}

		Long modelId = spreadManager.getModelid();
		Long datasetId = spreadManager.getDatasetid();
		// A null or zero model or dataset id cannot be queried, so the refresh fails with a
		// business exception.
		if ( modelId == null || modelId == 0 || datasetId == null || datasetId == 0 ) {
			throw new KDBizException(ResManager.loadKDString("olap查询失败，体系和数据集不能为空。", "DiffAnalyzeSpreadManager_4", "epm-eb-formplugin", new Object[0]));
		}

		Long busModelId = spreadManager.getBusmodelid();
		if ( busModelId == null ) {
			// Falls back to the dataset's business model when the spread manager has none.
			busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
		}

		// 取行维度的成员
		Map<String, Dimension> rowDimMap = new HashMap<>();
		Map<String, Dimension> colDimMap = new HashMap<>();
		Map<String, Set<String>> memsMap = new HashMap<>();
		Set<String> mems = null;
		Dimension dimension = null;
		kd.epm.eb.common.cache.impl.Dimension cacheDimension = null;
		DiffCellDimMember cellDimMember = null;

		List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
		if ( rowCellDimMembers != null ) {
			int i = startRow;
			int cnt = 0;
			int size = rowCellDimMembers.size();
			// Walks the same clipped range doExecute walks, so the query covers exactly the rows
			// that will be filled.
			while ( i <= endRow && i < size ) {
				cellDimMember = rowCellDimMembers.get(i);
				if ( cellDimMember != null && !getRefreshedRows().contains(i) ) {
					setDimMemsFromCell(cellDimMember, rowDimMap, memsMap);
					// Each row member's upper-dimension parents are added too, so nested row
					// headers contribute their own dimensions and members.
					cellDimMember = cellDimMember.getUpperDimParent();
					while ( cellDimMember != null ) {
						setDimMemsFromCell(cellDimMember, rowDimMap, memsMap);
						cellDimMember = cellDimMember.getUpperDimParent();
					}
				}

				i++;
				cnt++;
			}
		}

		if ( rowDimMap.isEmpty() ) {
			return null;
		}

		DrillQueryRequest drillQueryRequest = new DrillQueryRequest();
		drillQueryRequest.setModelId(modelId);
		drillQueryRequest.setBizModelId(busModelId);
		drillQueryRequest.setDatasetId(datasetId);
		drillQueryRequest.setViewMap(spreadManager.getDimemsionViews());
		drillQueryRequest.setRowDims(Lists.newArrayList(rowDimMap.values()));

		// 取列维度的成员
		List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
		if ( colCellDimMembers != null ) {
			for ( int i = 0; i < colCellDimMembers.size(); i++ ) {
				cellDimMember = colCellDimMembers.get(i);
				if ( cellDimMember != null ) {
					String dimNumber = cellDimMember.getDimNumber();
					String memNumber = cellDimMember.getMemNumber();

					// Dimension objects are built once per number from the model cache and reused
					// for later members.
					dimension = colDimMap.get(dimNumber);
					if ( dimension == null ) {
						cacheDimension = modelCacheHelper.getDimension(dimNumber);
						if ( cacheDimension == null ) {
							throw new KDBizException(
									ResManager.loadResFormat("编码%1对应的维度不存在。", "DiffAnalyzeSpreadManager_5", "epm-eb-formplugin", new Object[] { dimNumber }));
						}
						dimension = Dimension.loadFormCache(cacheDimension);
						colDimMap.put(dimNumber, dimension);
					}

					mems = memsMap.get(dimNumber);
					if ( mems == null ) {
						mems = new HashSet<>(16);
						memsMap.put(dimNumber, mems);
					}

					// memsMap is shared with the row pass, so a member number the rows already
					// recorded is skipped; this check does not itself record the number.
					if ( !mems.contains(memNumber) ) {
						// Members are resolved through the dimension's configured view; an unknown
						// number is silently left out of the query.
						kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimension.getNumber(), spreadManager.getDimemsionViews().get(dimension.getNumber()), memNumber);
						if ( member != null ) {
							dimension.add(Member.loadFormCache(member));
						}
					}
				}
			}
		}
		if ( spreadManager.getColDimension() != null && colDimMap.isEmpty() ) {
			return null;
		}
		drillQueryRequest.setColDims(Lists.newArrayList(colDimMap.values()));

		// 页面维度及成员处理
		List<Dimension> commonDimension = spreadManager.getCommonDimension();
		if ( commonDimension != null ) {
			for ( Dimension d : commonDimension ) {
				for ( Member m : d.getMembers() ) {
					// Common members without an id get it from the model cache by number, which
					// the query needs; unknown numbers keep a null id.
					if ( m.getId() == null && m.getNumber() != null ) {
						kd.epm.eb.common.cache.impl.Member cacheMem = modelCacheHelper.getMember(d.getNumber(), spreadManager.getDimemsionViews().get(d.getNumber()), m.getNumber());
						if ( cacheMem != null ) {
							m.setId(cacheMem.getId());
						}
					}
				}

			}
			drillQueryRequest.setCommDims(commonDimension);
		}

		// 数据行
		drillQueryRequest.setDataRows(diffAnalyzeScheme.getAnalyzeColumns().stream().map(c -> c.getDataRow()).collect(Collectors.toList()));
		return drillQueryRequest;
	}

	/**
	 * Adds the member of one header cell to its dimension in dimMap, creating the dimension from
	 * the model cache on first sight; a dimension number missing from the cache throws.
	 */
	private void setDimMemsFromCell(DiffCellDimMember cellDimMember, Map<String, Dimension> dimMap,
			Map<String, Set<String>> memsMap ) {
		if ( cellDimMember == null ) {
			return;
		}

		String dimNumber = cellDimMember.getDimNumber();
		String memNumber = cellDimMember.getMemNumber();

		Dimension dimension = dimMap.get(dimNumber);
		if ( dimension == null ) {
			kd.epm.eb.common.cache.impl.Dimension cacheDimension = modelCacheHelper.getDimension(dimNumber);
			if ( cacheDimension == null ) {
				throw new KDBizException(ResManager.loadResFormat("编码%1对应的维度不存在。", "DiffAnalyzeSpreadManager_5", "epm-eb-formplugin", new Object[] { dimNumber }));
			}
			dimension = Dimension.loadFormCache(cacheDimension);
			dimMap.put(dimNumber, dimension);
		}

		Set<String> mems = memsMap.get(dimNumber);
		if ( mems == null ) {
			mems = new HashSet<>(16);
			memsMap.put(dimNumber, mems);
		}

		// Set.add returns false for a repeat, so each member number is loaded and added to the
		// dimension at most once.
		if ( mems.add(memNumber) ) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimension.getNumber(), spreadManager.getDimemsionViews().get(dimension.getNumber()), memNumber);
			if ( member != null ) {
				dimension.add(Member.loadFormCache(member));
			}
		}
	}

	/**
	 * Dimension order is row dimension, then column dimension, then the common dimensions, with
	 * the money field as the only measure.
	 */
	private SelectCommandInfo getQueryInfo() {
		SelectCommandInfo queryInfo = new SelectCommandInfo();

		List<Dimension> commonDimension = spreadManager.getCommonDimension();
		Dimension rowDimension = spreadManager.getRowDimension();
		Dimension colDimension = spreadManager.getColDimension();

		int dimSize = commonDimension.size();
		if ( rowDimension != null ) {
			dimSize++;
		}
		if ( colDimension != null ) {
			dimSize++;
		}
		String[] dims = new String[dimSize];
		int index = 0;
		if ( rowDimension != null ) {
			dims[index++] = rowDimension.getNumber();
		}
		if ( colDimension != null ) {
			dims[index++] = colDimension.getNumber();
		}
		if ( commonDimension != null ) {
			for ( Dimension dimension : commonDimension ) {
				dims[index++] = dimension.getNumber();
			}
		}
		queryInfo.addDims(dims);
		queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		return queryInfo;
	}

	/**
	 * Null request returns null without querying; any failure from the drill service is logged and
	 * rethrown as a business exception carrying its message.
	 */
	private Map<MembersKey, Object[]> getDrillData(DrillQueryRequest request) {
		Map<MembersKey, Object[]> datas = null;

		if ( request != null ) {
			try {
				log.info("getDrillData: drillQuery=" + (request == null ? "null" : request.toString()));
				datas = DiffAnalyzeService.getInstance().drill(request);
				log.info("getDrillData: datas=" + DiffAnalyzeHelper.getPrintInfo(datas, 50));
			} catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(ResManager.loadResFormat("olap查询失败，%1", "DiffAnalyzeSpreadManager_3", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex) }));
			}
		} else {
			log.info("getDrillData: request is null.");
		}
		return datas;
	}
	
	/**
	 * Merges the row and column cells' dimension maps, the column winning on a shared dimension,
	 * and lists their members in keyDims order from slot 1. Example: keyDims [Account, Period],
	 * row {Account: A1}, column {Period: P1} gives [null, A1, P1]. keyDims entries absent from the
	 * merged map are skipped, and merged dimensions not in keyDims leave trailing null slots.
	 */
	private MembersKey computeMembersKey(DiffCellDimMember rowCellDimMem, DiffCellDimMember colCellDimMem, List<Dimension> commonDimension, List<String> keyDims) {
		MembersKey membersKey = new MembersKey();

		// 合并行、列单元格的维度成员
		Map<String, DiffCellDimMember> dimMap = new HashMap<>(2);
		if ( rowCellDimMem != null ) {
			dimMap.putAll(rowCellDimMem.getDimMap());
		}
		if ( colCellDimMem != null ) {
			dimMap.putAll(colCellDimMem.getDimMap());
		}

		// 第0位留空，成员编码按keyDims顺序从第1位开始
		String[] dimMemNums = new String[dimMap.size() + 1];
		int i = 1;
		for ( String dimK : keyDims ) {
			DiffCellDimMember cellDimMember = dimMap.get(dimK);
			if ( cellDimMember != null ) {
				dimMemNums[i] = cellDimMember.getMemNumber();
				i++;
			}
		}
		membersKey.setKeys(dimMemNums);

		return membersKey;
	}
	
	/**
	 * Scales only currency metrics. Example: data unit "4" gives divisor 10000, so 25000000
	 * becomes 2500; a power-of-ten divisor always gives an exact quotient.
	 */
	private Object getRealValueWithDataUnit(Object metricDataType, Object value) {
        if (value != null && getDataUnitInBigDecimal() != null  && 
                MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
            value = ((BigDecimal)value).divide(getDataUnitInBigDecimal());
        }
        return value;
        
    }
    BigDecimal dataUnitInBigDecimal = null;
    /**
     * An empty or "0" data unit gives null, meaning no scaling, and is recomputed on each call; a
     * non-numeric unit makes parseInt throw.
     */
    private BigDecimal getDataUnitInBigDecimal() {
		if ( dataUnitInBigDecimal != null ) {
			return dataUnitInBigDecimal;
		}

		if ( StringUtils.isNotEmpty(spreadManager.getDataUnit()) && !"0".equals(spreadManager.getDataUnit()) ) {
			dataUnitInBigDecimal = BigDecimal.TEN.pow(Integer.parseInt(spreadManager.getDataUnit()));
		}

		return dataUnitInBigDecimal;
	}

	public IModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}

	public RefreshCellDataCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
		return this;
	}

	public IMemberPermCache getMemberPerm() {
		return memberPerm;
	}

	public RefreshCellDataCommand setMemberPerm(IMemberPermCache memberPerm) {
		this.memberPerm = memberPerm;
		return this;
	}

	public SpreadContainer getSpreadContainer() {
		return spreadContainer;
	}

	public RefreshCellDataCommand setSpreadContainer(SpreadContainer spreadContainer) {
		this.spreadContainer = spreadContainer;
		return this;
	}

	public boolean isCacheSMAfterExecute() {
		return cacheSMAfterExecute;
	}

	public void setCacheSMAfterExecute(boolean cacheSMAfterExecute) {
		this.cacheSMAfterExecute = cacheSMAfterExecute;
	}

    /**
     * Loads the current set first so new rows are merged into it rather than replacing it, then
     * writes the whole set back as JSON.
     */
    public void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
		getRefreshedRows();
        for (int i = viewArea.getStartrow(); i <= viewArea.getEndrow(); i++) {
            refreshRows.add(i);
        }
        this.formView.getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(refreshRows));
    }

    public void cacheRefreshRows(int startRow, int endRow) {
    	// Only the rows matter here; the column bounds 0..100 are fixed because the row cache
    	// ignores columns.
    	cacheRefreshRows(new OlapQuerySync.ViewArea(startRow, endRow, 0, 100));
	}

	/**
	 * Replaces the set outright; null clears both the page-cache entry and the in-memory set.
	 */
	public void cacheRefreshRows(Set<Integer> rows) {
		refreshRows = rows;
		if(rows != null) {
			this.formView.getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(rows));
		} else{
			removeRefreshRows();
		}
	}

    /**
     * Reads the page cache once and keeps the result in memory; later page-cache changes made
     * elsewhere are not seen by this instance.
     */
    public Set<Integer> getRefreshedRows(){
		if(refreshRows != null) {
			return refreshRows;
		}
		String serial = this.formView.getPageCache().get("refreshDataRows");
		if ( kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial) ) {
			refreshRows = (Set<Integer>)SerializationUtils.fromJsonString(serial, Set.class);
		} else {
			refreshRows = new HashSet<>();
		}
        return refreshRows;
    }

    public void removeRefreshRows() {
		this.formView.getPageCache().remove("refreshDataRows");
		refreshRows = new HashSet<>();
	}

    /**
     * Row indexes in a set are distinct, so max - min == size - 1 holds only for a gap-free run.
     * Example: {3,4,5,6} gives 3 == 3 and covers a view of 4..6, so true; {3,5} gives 2 != 1, so
     * false.
     */
    public boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea){
        Set<Integer> rows = getRefreshedRows();
        if(rows == null || rows.isEmpty()){
            return false;
        }
        if(viewArea == null) {
            return false;
        }
        Integer minRow = rows.stream().min(Integer::compareTo).get();
        Integer maxRow = rows.stream().max(Integer::compareTo).get();

        // 已刷新行连续且覆盖视图区
        boolean noJumpRows = maxRow - minRow == rows.size() - 1;
        return noJumpRows && minRow <= viewArea.getStartrow() && maxRow >= viewArea.getEndrow();
    }

	/**
	 * Shifts cached row indexes after rows are inserted or deleted so they keep pointing at the
	 * same data rows; an empty set is left untouched.
	 */
	public void renewRefreshedRows(int sRow, int eRow, boolean isInsert) {
		refreshRows = getRefreshedRows();
		if(refreshRows != null && refreshRows.size() > 0) {
			log.info("before renewRefreshedRows(" + sRow + "," + eRow + ","+isInsert+") refreshRows=" + refreshRows);
			Set<Integer> renewRefreshRows = new HashSet<>(16);
			// The shift is eRow - sRow. Example: inserting with sRow 5 and eRow 8 moves row 6 to
			// 9; deleting 5..8 moves row 10 to 7.
			int count = eRow - sRow;
			if (isInsert) {
				//插入模式
				refreshRows.forEach(r -> {
					if (r <= sRow) {
						//插入位置之前的行不变
						renewRefreshRows.add(r);
					} else {
						//如果行在片段之后，那么重新设置
						renewRefreshRows.add(r + count);
					}
				});
			} else {
				//如果是删除模式
				refreshRows.forEach(r -> {
					// Rows inside the deleted range are kept at their old indexes; only rows after
					// eRow move up.
					if (r > eRow) {
						//如果行在片段之后，那么重设
						renewRefreshRows.add(r - count);
					} else {
						renewRefreshRows.add(r);
					}
				});
			}
			log.info("after renewRefreshedRows, refreshRows=" + renewRefreshRows);
			cacheRefreshRows(renewRefreshRows);
		}
	}

    /**
     * A null area removes the cached last view area; otherwise the area is stored byte-serialized.
     */
    public void cacheLastViewArea(OlapQuerySync.ViewArea viewArea){
		if(viewArea == null) {
			this.formView.getPageCache().remove("lastViewArea");
		} else {
			this.formView.getPageCache().put("lastViewArea", ObjectSerialUtil.toByteSerialized(viewArea));
		}
	}

	public OlapQuerySync.ViewArea getLastViewArea(){
		String serial = this.formView.getPageCache().get("lastViewArea");
		if ( kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial) ) {
			// Returns null when nothing is cached under "lastViewArea".
			return (OlapQuerySync.ViewArea)ObjectSerialUtil.deSerializedBytes(serial);
		}
		return null;
	}

    /**
     * Moves the window to start at the first unrefreshed row while keeping its height and columns.
     * Example: view 10..30 with rows 10..14 refreshed becomes 15..35. Returns null when every row
     * is refreshed, and passes a null area through.
     */
    public OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea){
    	if(viewArea != null) {
			int startRow = viewArea.getStartrow();
			int endRow = viewArea.getEndrow();
			int count = endRow - startRow;
			refreshRows = getRefreshedRows();

			//找出第一个未刷新的行
			int notRefreshedRowStart = startRow;
			boolean isAllRowsRefreshed = true;
			for (int i = startRow; i <= endRow; i++) {
				if (!refreshRows.contains(i)) {
					notRefreshedRowStart = i;
					isAllRowsRefreshed = false;
					break;
				}
			}
			if(isAllRowsRefreshed) {
				log.info("viewAreaToRefresh:all rows refreshed: " + viewArea);
				return null;
			} else {
				OlapQuerySync.ViewArea viewAreaToRefresh = new OlapQuerySync.ViewArea(notRefreshedRowStart,
						notRefreshedRowStart + count, viewArea.getStartcol(), viewArea.getEndcol());
				log.info("viewAreaToRefresh:resetting " + viewArea + " to " + viewAreaToRefresh + ", count=" + count + ", refreshRows=" + refreshRows);
				return viewAreaToRefresh;
			}
		}
		return viewArea;
	}
}
