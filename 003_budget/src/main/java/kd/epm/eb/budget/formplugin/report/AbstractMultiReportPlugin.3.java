package kd.epm.eb.budget.formplugin.report;
import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.database.SpreadMulItemClassEdit;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.ebBusiness.dimension.enumvalue.EnumAndMembModel;
import kd.epm.eb.ebBusiness.dimension.enumvalue.EnumItemServiceHelper;
import kd.epm.eb.ebBusiness.dimension.enumvalue.Enumvalue;
import kd.epm.eb.ebBusiness.dimension.enumvalue.MemberEnum;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;

/**
 * 多页签报表
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements
		 IIncreaseReportTab,BeforeF7SelectListener{

	/**
	 * 调整所有的与操作相关的位置的范围
	 * @param excuteinfo 操作信息
	 */
	private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
		// 多行或者多列
		List<MatchBaseInfo> matchbaseinfos = (List<MatchBaseInfo>) ThreadCache.get("matchbaseinfowithrowcol", () -> {
			// 是否是行
			boolean isdirectHoriz = excuteinfo.getOperation() == 1;
			// The match result is computed once per thread under "matchbaseinfowithrowcol". Later
			// calls in the same thread reuse it even if excuteinfo differs. Operation 1 is treated
			// as horizontal.
			List<MatchBaseInfo> matchs = matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
			return matchs;
		});
		// 通过选定单元格的数据 找到 对应的基点信息 ，用于调整范围
		matchbaseinfos.forEach(e -> {
			BasePointInfo currentbasepositinfo = e.getBasepoint();
			if (currentbasepositinfo != null) {
				// Marks are cleared on the old base point range before any position shifts, and
				// set again further down once ranges are adjusted. Reversing this order would
				// leave stale marks on cells that no longer belong to the float area.
				MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, getView(), "report");
			}
		});
		// 将选中的sheet页当做初始的数据，放入当前的模型中
		returndatatoView(excuteinfo);
		// 根据增删行/列的信息，调整所有位置信息的范围
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL
				|| excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
		excuteinfo.getOperationdata().forEach(dealdata -> {
			// Each single operation entry shifts ranges by exactly one: -1 for a row or column
			// delete, +1 for an insert.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(),
														   deleteOrAdd ? -1 : 1);
			adjust.setCheck(excuteinfo.isCheck());
			// Every position in the area manager is adjusted, not only the matched ones, because
			// an insert or delete moves all later rows or columns.
			getSpreadModel().getAreaManager()
							.getPostionInfoSet()
							.forEach(pos -> pos.adjustRange(adjust));
		});
		excuteinfo.getBatchOperationData()
				  .forEach(dealdata -> {
					  // A batch entry shifts ranges by its size times the sign. For example,
					  // deleting a block of 3 rows gives -3, and inserting 3 gives +3.
					  AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata
																			 .getOprtPosition(),
																 excuteinfo.getOperation(),
																 dealdata.getSize() * (deleteOrAdd ?
																		 -1 : 1));
					  adjust.setCheck(excuteinfo.isCheck());
					  getSpreadModel().getAreaManager()
									  .getPostionInfoSet()
									  .forEach(pos -> pos.adjustRange(adjust));
				  });
		matchbaseinfos.forEach(e -> {
			BasePointInfo currentbasepositinfo = e.getBasepoint();
			if (currentbasepositinfo != null) {
				// Only inserts reset the F7 cells, since new rows or columns have no F7 type yet.
				// Deletes just re-mark.
				if (!deleteOrAdd) {
					// 针对新增行/列，将范围内的单元格重置为f7项
					setF7CellByBaseInfo(currentbasepositinfo);
				}
				//根据基点信息，给网格单元格的userobject设置标记值
				MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, getView(), "report");
			}
		});
		// 重新查找所有的自适应单元格的位置
		findPositionOfUnit(excuteinfo.getOperation() + 1);
		// 缓存最新的postioninfo
		cacheSpreadModel();
	}

	/**
	 * 收集待删除行/列上的成员组合，登记为待删除的olap数据
	 */
	private void deleteOlapData(MatchBaseInfo matchbaseinfo){
		PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
		// 维度编码 -> 成员编码
		Map<String,String> mem2dim = new HashMap<>();
		matchbaseinfo.getRowOrcols().forEach(val -> {
			// 固定维度在基点内的偏移
			int offset = -1;
			List<String> fixmembers = new ArrayList<>();
			for (BasePointInnerLineInfo lineinfo : currentbasepositinfo.getBasePointInnerLineInfo()) {
				if (!lineinfo.isFloated()) {
					// The offset is overwritten by each non-floated line, so the last fixed line
					// wins. If there is no fixed line, it stays -1, the skip test below never
					// matches, and every cell in the range is read.
					offset = lineinfo.getOffset();
					// 固定维度的成员 num
					fixmembers.add(lineinfo.getDynaMembScopes()
										   .get(0)
										   .getMember()
										   .getNumber());
					mem2dim.put(lineinfo.getDynaMembScopes()
										.get(0)
										.getMember()
										.getDimension()
										.getNumber(), lineinfo.getDynaMembScopes()
															  .get(0)
															  .getMember()
															  .getNumber());
				}
			}
			RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
			int direct = currentbasepositinfo.getDirect();
			// 当前sheet页的单元格
			Cell seqCell = null;
			// When direct is 1, the base point spans rows and val is a column. Members are read
			// down that column, and the sequence cell is at the top row. Otherwise the roles of
			// rows and columns swap.
			if (direct == 1) {
				// 查找到存储值的行
				seqCell = getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
				for (int i = basepoint.getY_start(); i <= basepoint.getY_end(); i++) {
					if (i != basepoint.getY_start() + offset) {
						if (getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject() != null) {
							// 多个成员
							getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject()
									.forEach(e -> {
										fixmembers.add(e.getNumber());
										mem2dim.put(e.getDimension().getNumber(), e.getNumber());
									});
						}
					}
				}
			} else {
				seqCell = getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
				for (int i = basepoint.getX_start(); i <= basepoint.getX_end(); i++) {
					if (i != basepoint.getX_start() + offset) {
						if (getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject() != null) {
							// 多个成员
							getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject()
									.forEach(e -> {
										fixmembers.add(e.getNumber());
										mem2dim.put(e.getDimension().getNumber(), e.getNumber());
									});
						}
					}
				}
			}
			if (seqCell != null && seqCell.getUserObject("seqobject") != null) {
				DimMember seqmem = (DimMember) seqCell.getUserObject("seqobject");
				fixmembers.add(seqmem.getNumber());
				mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
			}

			// 插入memberposition中的数据
			Map<Integer, List<IDimMember>> memberposition = currentbasepositinfo.getFixMemberPosition();
			memberposition.entrySet().forEach(e -> {
				e.getValue().forEach(member -> {
					mem2dim.put(member.getDimension().getNumber(), member.getNumber());
				});
				// 确定存储位置
				PositionInfo ps = getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
				// A delete value is registered only when one member is known for every row and
				// column dimension of the first area. Incomplete combinations are skipped. If the
				// fixed member map is empty, nothing is registered.
				if (getColAndRowNum() == mem2dim.size()) {
					List<String> newmems = FloatLogicImpl.sortMemByDim(getSpreadModel(), mem2dim, ps);
					getSpreadModel().getAreaManager()
							.putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]),null);
				}
			});

		});


	}

	/**
	 * Only the first area range entry is counted.
	 */
	private int getColAndRowNum() {
		return getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size() +
					getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
	}

	protected void reportTabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// The chosen tab key is stored before any branch, so the page cache holds it whether or
		// not the switch happens now.
		this.getPageCache().put("tabkey_selected", tabKey);
		// A save prompt is shown only for a modified, editable, non-MSN report that has not been
		// committed. In every other modified case the tab is not switched here.
		if (this.isModified() && !isView() && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType()) {
			if (!hasCommitted()) {
				this.showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f",
					"AbstractMultiReportPlugin_14", "epm-eb-budget", new Object[0]),"tab_switch_change_confirm");
			}
		} else {
			// Switch first, then load the data of the new tab, then apply the cell styles to the
			// loaded cells.
			this.switchTab(tabKey);
			this.loadReport();
			this.ebUpdateCellStyleWhenInit();
		}
	}

	@Override
	protected void setFloatF7Cell(){

		boolean hasCache = false;

		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
				for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {

					setF7CellByBaseInfo(basePointInfo);

					// The float direction is cached from the first base point only, so all base
					// points are taken to share one direction.
					if (!hasCache) {
						// 缓存 浮动基点 行 或者 列
						FloatLogicImpl.cacheFloatType(getPageCache(), basePointInfo.isDirectHoriz());
						hasCache = true;
					}

				}
			}
		}
	}

	/**
	 * 取basePointInfo下每组浮动设置的首个内嵌信息设置f7单元格
	 * 取basePointInfo下每组浮动设置的每个内嵌信息设置f7图标
	 * @param basePointInfo basePointInfo
	 */
	private void setF7CellByBaseInfo(BasePointInfo basePointInfo) {
		List<Integer> loca = new ArrayList<>();
		//getBasePointInnerLineInfo中每组浮动界面设置一条数据
		for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
			//固定维度不设置
			if (basePointInnerLineInfo.getOffset() != -1) {
				// 同一偏移已设置过的，后续的按另一种f7类型设置
				int f7type = loca.contains(basePointInnerLineInfo.getOffset()) ? 1 : 0;
				loca.add(basePointInnerLineInfo.getOffset());
				String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
				// The range is in "start:end" form, and the start cell is passed as the anchor.
				String[] innerLineRangeArr = innerLineRange.split(":");
				TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
			}
		}
	}

	public void spreadF7Click(int row, int col) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);
		if (innerInfo == null || innerInfo.length == 0) {
			return;
		}
		// A single inner setting opens the dimension F7 directly. Several settings on one cell
		// open the member set list form instead.
		if (innerInfo.length == 1) {
			QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(
				"epm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
			getModel().setValue("spreadf7type", dimObj.get("membermodel"));

			QFilter filter = null;
			List<Map<String, String>> rangeFilter = TemplateFloatUtil.getRangeFilterByInnerInfo(innerInfo[0]);
			// The plain dimension filter is used only when there is no range filter. The range
			// filter is always cached for the F7 to read.
			if (rangeFilter.isEmpty()) {
				filter = new QFilter("dimension", "=", dimObj.getLong("id"));
			}
			getPageCache().put("spreadf7_rangeFilter", SerializationUtils.toJsonString(rangeFilter));
			invokeEbSpreadF7(filter, dimObj);
		} else {
			TemplateModel template = this.getTemplateModel();

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_template_membsetlist");
			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

			PositionInfo positionInfo = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
			formShowParameter.setCustomParam("areaRange", positionInfo.getAreaRange());

			List<Long> ids = TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), getModelId());
			if (ids != null) {
				formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
			}

			// A direct other than 1 is treated as a row dimension, matching the row and column
			// split used in deleteOlapData.
			boolean isRowDim = positionInfo.getBasePoints().get(0).getDirect() != 1;
			if (isRowDim) {
				formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
			} else {
				formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
			}
			formShowParameter.setCustomParam("isRowDim", isRowDim);
			formShowParameter.setCustomParam("isFloat", "true");


			String[] nums = new String[innerInfo.length];
			for (int i = 0; i < nums.length; i++) {
				nums[i] = innerInfo[i].getDimension().getNumber();
			}
			if (isEPM()) {
				formShowParameter.setCustomParam("switch_eb_f7", "true");
			}

			formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums));
			// The template data is refreshed from the current spread model before serialising, so
			// the form receives the on-screen state.
			template.setData(this.getSpreadModelSerial());
			formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
			formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo));

			CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
			formShowParameter.setCloseCallBack(closeCallBack);

			getView().showForm(formShowParameter);
		}
		return;
	}

	/**
	 * 点击f7按钮, 显示eb表格预算取数编辑框
	 * @param filter 维度过滤条件，可为空
	 * @param dimension 选中行维度实体
	 */
	protected void invokeEbSpreadF7(QFilter filter, DynamicObject dimension) {
		getPageCache().put("spreadf7_dimNumber", dimension.getString("number"));
		getPageCache().put("spreadf7_dimName", dimension.getString("name"));
		ItemClassEdit itemClassEdit = (ItemClassEdit) this.getControl("spreadf7");
		SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(itemClassEdit);
		// A null filter leaves the F7 unfiltered.
		if (filter != null) {
			bsEdit.setQFilter(filter);
		}
		// Registering this plugin means beforeF7Select on this class runs before the F7 list
		// opens.
		bsEdit.addBeforeF7SelectListener(this);
		bsEdit.click();
	}

	/**
	 * 多组浮动单元格 获取 数据弹窗内容
	 * @param args 入参
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), args.getR(), args.getC());
		// A cell without a float setting falls back to enum value lookup.
		if (innerInfo == null || innerInfo.length == 0){
			// 设置枚举值
			this.setEnumValues(args);
			return;
		}
		if (innerInfo.length == 1) {
			QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(
				"epm_dimension", "id,number,name,dseq,membermodel",
				new QFilter[]{getQFilterByModelID(), numberFilter});
			String entityNum = dimObj.getString("membermodel");
			String dimNum = dimObj.getString("number");
			if (entityNum == null || dimNum == null) {
				getView().showErrorNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u7ef4\u5ea6\u5b9e\u4f53\u3002", "AbstractMultiReportPlugin_15", "epm-eb-budget", new Object[0]));
				return;
			}
			try {
				// 这里的line，特指一个基点下，内嵌之一纵横向设置，这里只解析同一个设置下联合过滤，不解析不同setting下的单元格（除公共过滤条件）
				QFilter filterdetail = TemplateFloatUtil.getFilterByInnerInfo(innerInfo[0],getTemplateModel().getModelId(), dimObj.getLong("id"));
				Set<Long> hasPermMembs = DimMembPermHelper.getPermMembIds(dimNum,getModelId(), 0L, DataPermTypeEnum.READ, true);
				// The read permission filter is added only when both a detail filter and a
				// permission set exist. Otherwise the lookup runs without it.
				if(filterdetail!=null && hasPermMembs!=null) {
					filterdetail.and(new QFilter("id", "in", hasPermMembs));
				}
				SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "report", entityNum, dimNum,
											   args, getModelId(), filterdetail, null, null);
			} catch (Exception e) {
				getView().showTipNotification(ResManager.loadResFormat("%1\u6a21\u677f\u6d6e\u52a8\u8bbe\u7f6e\u5f02\u5e38\uff0c\u5f02\u5e38\u539f\u56e0\uff1a%2", "AbstractMultiReportPlugin_16", "epm-eb-budget", new Object[]{getTemplateModel().getName(),e.getMessage()}));
			}
		}
	}

	private void setEnumValues(LookUpDataArgs args) {
		// 枚举值的显示
		Cell cell =
				getSpreadModel().getBook().getSheet(0).getCell(args.getR(), args.getC());
		HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(getPageCache());
		EnumAndMembModel enumAndMembModel =
				CellDataTypeUtil.getCellDataType4EnumStyle(getModelId(), cell, getPageCache(),
														   getSpreadModel(), cachemap);
		// The cache is written back because the data type lookup may have added entries to it.
		CellDataTypeUtil.cacheDataTypeInfo(getPageCache(), cachemap);
		if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
			// 进行枚举值的设置
			Map<String, MemberEnum> map;
			// All enum members of the model are loaded once and stored serialised in the page
			// cache. Later lookups only deserialise them.
			if (getPageCache().get("memenum") != null) {
				map = deSerializedBytes(getPageCache().get("memenum"));
			} else {
				map = EnumItemServiceHelper.getAllEnumDimensionMember(getModelId());
				getPageCache().put("memenum", toByteSerialized(map));
			}
			// Keys have the form "dimension number|member number".
			String key = enumAndMembModel.getDimNum() + "|" +
						 enumAndMembModel.getMemNum();
			MemberEnum memberEnum = map.get(key);
			if (memberEnum != null) {
				Map<String, Object> data = new HashMap<>(16);
				List<Object> arrs = new ArrayList<>(10);
				for (Enumvalue enumvalue : memberEnum.getEnumItem().getEnumvalues()) {
					// Each client row is [id, inner number, name], and the client reads the values
					// by position.
					List<Object> arr = new ArrayList<>();
					arr.add(enumvalue.getId());
					arr.add(enumvalue.getInnerNum());
					arr.add(enumvalue.getName());
					arrs.add(arr);
				}
				data.put("data", arrs);
				data.put("r", args.getR());
				data.put("c", args.getC());
				getClientViewProxy().invokeControlMethod("report", "setLookupData",
														 new Object[]{data});
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("\u6ca1\u6709\u679a\u4e3e\u9879\u3002",
												"AbstractMultiReportPlugin_17", "epm-eb-budget", new
														Object[0]));
			}
		}
	}
}
