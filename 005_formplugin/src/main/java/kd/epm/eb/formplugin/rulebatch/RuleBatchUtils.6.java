package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.CellRangeAddressPojo;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.ExcelStylePojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.SheetPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class RuleBatchUtils {

	/**
	 * Builds the sheet model for a batch rule plan: a usage-notes row, three header rows and, when
	 * requested, one row per plan row. Columns 0-3 are always code, name, status and note. The
	 * left-equation scope columns follow, then the right-equation columns.
	 */
	public static SheetPojo getSheetPojo(RuleBatchPlanPojo ruleBatchPlanPojo, Boolean need_data_boolean) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		
		RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();//表头
		RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();//左等式 表头
		List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();//右等式 表头
		
		SheetPojo sheetPojo = new SheetPojo();
		// One column per dimension scope in the left-equation header. This count sets where the
		// right-equation block starts (4 + left_column_int).
		int left_column_int = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
		// Each right formula takes one column per individual dimension, or exactly one column when
		// it has none. For example, formulas with 3 dimensions and with none give 3 + 1 = 4.
		int right_column_int = LambdaUtils.get(() ->{
			int _column_int = 0;
			for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
				List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
				if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
					_column_int++;
					continue;
				}
				_column_int += individualDimensionNumberStringList.size();
			}
			return _column_int;
		});
		
		// Collects the start columns of right formulas that have no individual dimensions. Those
		// single placeholder columns are later given width 0.
		List<Integer> need_hidden_column_index_integer_list = new ArrayList<>(16);
		
		// Four fixed columns plus both equation blocks. For example, 2 left scopes and the 4 right
		// columns above give 4 + 2 + 4 = 10.
		sheetPojo.setMaxColInteger(4 + left_column_int + right_column_int);
		ExcelStylePojo normalExcelStylePojo = new ExcelStylePojo();
		normalExcelStylePojo.setWrapTextBoolean(true);
		normalExcelStylePojo.setHorizontalAlignment(HorizontalAlignment.CENTER.name());
		normalExcelStylePojo.setVerticalAlignment(VerticalAlignment.CENTER.name());
		normalExcelStylePojo.setBorderLeftString(BorderStyle.THIN.name());
		normalExcelStylePojo.setBorderRightString(BorderStyle.THIN.name());
		normalExcelStylePojo.setBorderTopString(BorderStyle.THIN.name());
		normalExcelStylePojo.setBorderBottomString(BorderStyle.THIN.name());
		
		// Rows are appended in a fixed order: notes (0), group headings (1), right formula text
		// (2), dimension names (3), then data from row 4. The merge and colour ranges below
		// hard-code these row indexes, so the order here must not change.
		LambdaUtils.run(() -> {//填充行数据
			sheetPojo.setExcelRowPojoList(new ArrayList<>(16));
			
			LambdaUtils.run(() -> {//使用说明
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				// The row index is the list position, so it always matches insertion order.
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				
				ExcelCellPojo excelCellPojo = new ExcelCellPojo();
				excelCellPojo.setColInteger(0);
				List<String> itemValueStringList = new ArrayList<>(3);
				itemValueStringList.add(ResManager.loadKDString("1.左等式适用范围采用：成员编码后紧跟范围，范围用[]包裹，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开。"
						, "RuleBatchPlugin_72", "epm-eb-formplugin"));
				itemValueStringList.add(ResManager.loadKDString("2.自定义属性格式：#维度编码!属性编码!属性值编码[范围]。自定义属性的范围只能为“仅自己”。"
						, "RuleBatchPlugin_73", "epm-eb-formplugin"));
				itemValueStringList.add(ResManager.loadKDString("3.度量维度成员只能为“货币”、“数值”、“百分比”类型的维度成员，且范围只能为“仅自己”。"
						, "RuleBatchPlugin_74", "epm-eb-formplugin"));
				// The three notes go into one cell separated by newlines. The cell is merged
				// across row 0 below, with wrapping on.
				excelCellPojo.setValueString(String.join("\n", itemValueStringList));
				excelRowPojo.setExcelCellPojoList(Lists.newArrayList(excelCellPojo));
			});
			
			LambdaUtils.run(() -> {//左右等式 填充数据
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				LambdaUtils.run(() -> {//规则信息
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setColInteger(0);
					excelCellPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//左等式适用范围
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					// Column 4 is the first left-equation column. This heading is merged with the
					// one below it, across the whole left block.
					excelCellPojo.setColInteger(4);
					excelCellPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//右等式适用范围
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					// The right block starts immediately after the left block.
					excelCellPojo.setColInteger(4 + left_column_int);
					excelCellPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
			});
			
			LambdaUtils.run(() -> {//左右等式 维度
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				// Each formula's text goes in the first column of its span. The start then
				// advances by the same width used in right_column_int, so row 2 lines up with row
				// 3.
				int startIndexInt = 4 + left_column_int;
				for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {//右等式布版
					FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();
					
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setColInteger(startIndexInt);
					excelCellPojo.setValueString(formulaPojo.getValueString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
					
					Integer sizeInteger = LambdaUtils.get(() -> {
						List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
						if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
							return 1;
						}
						return individualDimensionNumberStringList.size();
					});
					
					startIndexInt += sizeInteger;
				}
			});
			
			LambdaUtils.run(() -> {
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				// These cells get no explicit column here. Columns are assigned by position at the
				// end of this row, so cells must be added in exact header order.
				LambdaUtils.run(() -> {//编码
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//名称
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//状态
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//注释
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				// Left columns follow the header scope order. Every data row repeats this same
				// order.
				for(RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
					Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
					
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(dimension.getName());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				}
				
				for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
					List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
					// A formula without individual dimensions still takes one empty cell. This
					// keeps later columns aligned with rows 1 and 2; the cell is hidden later.
					if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
						ExcelCellPojo excelCellPojo = new ExcelCellPojo();
						excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
						excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
						continue;
					}
					for(String dimensionNumberString : individualDimensionNumberStringList) {
						Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
						
						ExcelCellPojo excelCellPojo = new ExcelCellPojo();
						excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
						excelCellPojo.setValueString(dimension.getName());
						excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
					}
				}
				
				// Assigns column indexes 0..n-1 in insertion order, which matches the layout
				// counted in right_column_int.
				LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (i, item) -> {
					item.setColInteger(i);
				});
			});
		});
		
		LambdaUtils.run(() -> {//其他信息
			sheetPojo.setCellRangeAddressPojoList(new ArrayList<>(16));
			
			LambdaUtils.run(() -> {//使用说明
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				cellRangeAddressPojo.setFirstRowInteger(0);
				cellRangeAddressPojo.setLastRowInteger(0);
				cellRangeAddressPojo.setFirstColInteger(0);
				// The notes row is merged out to column 50 whatever the sheet's real width is.
				cellRangeAddressPojo.setLastColInteger(50);
				cellRangeAddressPojo.setExcelStylePojo(new ExcelStylePojo().setHorizontalAlignment(HorizontalAlignment.LEFT.name()).setVerticalAlignment(VerticalAlignment.TOP.name()).setWrapTextBoolean(true));
			});
			
			LambdaUtils.run(() -> {//规则信息
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				// Rows 1-2 of columns 0-3 form one merged "rule info" heading cell.
				cellRangeAddressPojo.setFirstRowInteger(1);
				cellRangeAddressPojo.setLastRowInteger(2);
				cellRangeAddressPojo.setFirstColInteger(0);
				cellRangeAddressPojo.setLastColInteger(3);
				cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
			});
			
			LambdaUtils.run(() -> {//左等式适用范围
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				cellRangeAddressPojo.setFirstRowInteger(1);
				cellRangeAddressPojo.setLastRowInteger(2);
				cellRangeAddressPojo.setFirstColInteger(4);
				// Spans the full left block, for example columns 4-5 when there are 2 left scopes.
				cellRangeAddressPojo.setLastColInteger(4 + left_column_int - 1);
				cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
			});
			
			LambdaUtils.run(() -> {//右等式适用范围
				// A right block only one column wide would produce a single-cell merge, so no
				// range is added.
				if(right_column_int == 1) {
					return;
				}
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				cellRangeAddressPojo.setFirstRowInteger(1);
				// Only row 1 is merged here. Row 2 of the right block is merged per formula below.
				cellRangeAddressPojo.setLastRowInteger(1);
				cellRangeAddressPojo.setFirstColInteger(4 + left_column_int);
				cellRangeAddressPojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
				cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
			});
			
			LambdaUtils.run(() -> {//右等式布版
				int firstColInteger = 4 + left_column_int;
				for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
					int final_first_column_integer = firstColInteger;
					// A formula with no dimensions is recorded for hiding at its start column
					// before the width of 1 is returned.
					Integer sizeInteger = LambdaUtils.get(() -> {
						List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
						if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
							need_hidden_column_index_integer_list.add(final_first_column_integer);
							return 1;
						}
						return individualDimensionNumberStringList.size();
					});
					
					// Width-1 spans need no merge, whether the formula has one dimension or none.
					// The start column still advances so the following spans stay aligned.
					if(sizeInteger == 1) {
						firstColInteger += sizeInteger;
						continue;
					}
					
					CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
					sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
					cellRangeAddressPojo.setFirstRowInteger(2);
					cellRangeAddressPojo.setLastRowInteger(2);
					cellRangeAddressPojo.setFirstColInteger(firstColInteger);
					// Inclusive end column. For example, a start of 6 and 3 dimensions gives 6-8.
					cellRangeAddressPojo.setLastColInteger(firstColInteger + sizeInteger - 1);
					cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
					firstColInteger += sizeInteger;
				}
			});
			
			sheetPojo.setCellRangePojoList(new ArrayList<>(16));
			LambdaUtils.run(() -> {
				CellRangePojo cellRangePojo = new CellRangePojo();
				cellRangePojo.setFirstRowInteger(1);
				// Greys header rows 1-3 across every used column. The data rows from 4 onward stay
				// uncoloured.
				cellRangePojo.setLastRowInteger(3);
				cellRangePojo.setFirstColInteger(0);
				cellRangePojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
				cellRangePojo.setTypeString("BACKGROUND_COLOR");//背景颜色
				cellRangePojo.setBackgroundColorString("D9D9D9");
				sheetPojo.getCellRangePojoList().add(cellRangePojo);
			});
			
			LambdaUtils.run(() -> {//隐藏空列
				if(CollectionUtils.isEmpty(need_hidden_column_index_integer_list)) {
					return;
				}
				for(Integer needHiddenColumnIndexInteger : need_hidden_column_index_integer_list) {
					CellRangePojo cellRangePojo = new CellRangePojo();
					cellRangePojo.setTypeString("COLUMN_WIDTH");//列宽
					cellRangePojo.setColumnIndexInteger(needHiddenColumnIndexInteger);
					// A width of 0 hides the placeholder column of a formula that has no
					// individual dimensions.
					cellRangePojo.setWidthInteger(0);
					sheetPojo.getCellRangePojoList().add(cellRangePojo);
				}
			});
			
			LambdaUtils.run(() -> {
				CellRangePojo cellRangePojo = new CellRangePojo();
				cellRangePojo.setTypeString("ROW_HEIGHT");//行高
				// Only the notes row is made taller, to fit its wrapped text. All other rows use
				// the default height.
				cellRangePojo.setRowIndexInteger(0);
				cellRangePojo.setHeightInteger(60);
				sheetPojo.setDefaultRowHeight(20);
				sheetPojo.getCellRangePojoList().add(cellRangePojo);
			});
		});
		
		LambdaUtils.run(() -> {//规则信息
			// Null is treated as false, so data rows are written only when the flag is explicitly
			// TRUE.
			if(!Boolean.TRUE.equals(need_data_boolean)) {
				return;
			}

			List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
			if(CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
				return;
			}
			
			// Each data row must add exactly as many cells as row 3, in the same order. Cells are
			// added even when a value is missing, so positional column numbering stays correct.
			for(RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				LambdaUtils.run(() -> {//编码
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNumberString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//名称
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNameString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//状态
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					// A null enable flag shows as unpublished.
					if(Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
						excelCellPojo.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin"));
					} else {
						excelCellPojo.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin"));
					}
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//注释
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNoteString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//左等式 维度成员
					List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = LambdaUtils.get(() -> {
						// A row without a left formula still gets empty cells for every header
						// scope.
						RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
						if(leftRuleBatchPlanFormulaPojo == null) {
							return null;
						}
						return leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
					});
					
					// Walks the header scopes rather than the row's own scopes. A row's scopes are
					// matched by dimension number, so their order or absence cannot shift the
					// columns.
					for(RuleBatchPlanScopePojo head_RuleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
						ExcelCellPojo excelCellPojo = new ExcelCellPojo();
						excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
						excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
						
						RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(
								ruleBatchPlanScopePojoList
								, item -> item.getDimensionNumberString().equals(head_RuleBatchPlanScopePojo.getDimensionNumberString())
								);
						if(ruleBatchPlanScopePojo == null) {
							continue;
						}
						
						List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
						if(CollectionUtils.isEmpty(memberPojoList)) {
							continue;
						}
						
						// The cell text uses the same syntax as the usage notes: comma-separated
						// members, each followed by [range name]. Property members are written
						// with a leading "#" and their long number.
						String valueString = memberPojoList.stream().map(item -> {
							RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, item.getRangeString());
							if(Boolean.TRUE.equals(item.getPropBoolean())) {
								return "#" + item.getLongMemberNumberString() + "[" + rangeEnum.getName() + "]";
							} else {
								return item.getMemberNumberString() + "[" + rangeEnum.getName() + "]";
							}
						}).collect(Collectors.joining(","));
						
						excelCellPojo.setValueString(valueString);
					}
				});
				
				LambdaUtils.run(() -> {//右等式
					List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
					
					for(RuleBatchPlanFormulaPojo haedRightRuleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
						List<String> individualDimensionNumberStringList = haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
						// Same empty placeholder as in row 3, so the hidden column stays blank.
						if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
							ExcelCellPojo excelCellPojo = new ExcelCellPojo();
							excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
							excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
							continue;
						}
						
						// The row's formula is matched to the header formula by UUID, not by
						// position.
						RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(
								rightRuleBatchPlanFormulaPojoList
								, item -> item.getFormulaPojo().getUuidString().equals(haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString())
								);
						
						for(String dimensionNumberString : individualDimensionNumberStringList) {
							ExcelCellPojo excelCellPojo = new ExcelCellPojo();
							excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
							excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
							
							// The cell is added before this check. If the row lacks the formula,
							// the span still keeps its width but stays empty.
							if(ruleBatchPlanFormulaPojo == null) {
								continue;
							}
							
							RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> item.getDimensionNumberString().equals(dimensionNumberString));
							if(ruleBatchPlanScopePojo == null) {
								continue;
							}
							
							if(CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
								continue;
							}
							// Only the first member's number is written for each right-equation
							// dimension, with no range suffix.
							excelCellPojo.setValueString(ruleBatchPlanScopePojo.getMemberPojoList().get(0).getMemberNumberString());
						}
					}
				});
				
				LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (i, item) -> {
					item.setColInteger(i);
				});
			}
		});
		
		// The row count includes the notes and header rows, so it is 4 plus the number of data
		// rows written.
		sheetPojo.setMaxRowInteger(sheetPojo.getExcelRowPojoList().size());
		
		return sheetPojo;
	}

}
