/*
 * Records the value cells of rows or columns whose metric is an enum type in the context's enum
 * cell list. control returns early unless some Metric member of the manager has the enum data
 * type. It then scans the row partitions if Metric is a row partition dimension, and otherwise the
 * column partitions, so only one of the two index lists is filled. Each index found is expanded
 * into every value-area cell along that row or column. The context field is set before
 * checkHasEnumMetric runs, because that check reads it.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EnumMetricCellController implements ISpreadStyleControl {

	/**
	 * Overwritten on each control call with the context being processed.
	 */
	private SpreadStyleControlContext styleControlContext = null;

	@Override
	public void control(SpreadStyleControlContext styleControlContext) {
		this.styleControlContext = styleControlContext;
		if(!checkHasEnumMetric())
			return;
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		// 存放行/列的位置
		List<Integer> rows = new LinkedList<>();
		List<Integer> cols = new LinkedList<>();
		if(ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){
			// 指标在行
			checkRowColIsEnum(ebSpreadManager.getRowpartitionDimMems(), rows);
		}else{
			// 指标在列
			checkRowColIsEnum(ebSpreadManager.getColpartitionDimMems(), cols);
		}
		// 处理行
		resolveRowColStyle(rows, ebSpreadManager, styleControlContext, true);
		// 处理列
		resolveRowColStyle(cols, ebSpreadManager, styleControlContext, false);

	}

	/**
	 * 检查是否有枚举指标
	 * @return 是否有枚举指标
	 */
	private boolean checkHasEnumMetric() {
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
		Map<String, Integer> metricDataTypeMap = ebSpreadManager.getMetricDatatypeMap();
		if(mems != null && metricDataTypeMap!=null){
			for (String metricDimMem : mems) {
				// The Integer data type is turned into a string to compare with the enum index, so
				// a metric with no map entry becomes the text "null".
				if(MetricDataTypeEnum.ENUM.getIndex().equals(metricDataTypeMap.get(metricDimMem)+"")){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 检查指标维在行/列的哪些位置
	 * @param partitionDimMems 行/列
	 * @param rowcols 出参 所有是枚举类型的行/列索引
	 */
	private void checkRowColIsEnum(List<List<CellDimMember>> partitionDimMems, List<Integer> rowcols) {
		// The partition's position is used later as the sheet row or column index.
		for (int rowcol = 0; rowcol < partitionDimMems.size(); rowcol++) {
			List<CellDimMember> cellDimMembers = partitionDimMems.get(rowcol);
			if(cellDimMembers == null || cellDimMembers.size() == 0)
				continue;
			// The first metric member in a partition decides the result: if its data type is enum,
			// the index is recorded, and the inner loop stops either way.
			boolean needcontinue = false;
			for (CellDimMember cellDimMember : cellDimMembers) {
				if(! cellDimMember.isMetric())
					continue;
				needcontinue = true;
				MetricCellDimMember metricCellDimMember = (MetricCellDimMember)cellDimMember;
				if(MetricDataTypeEnum.ENUM.getIndex().equals(metricCellDimMember.getDatatype()+""))
					rowcols.add(rowcol);
				break;
			}
			// A partition that is non-empty but has no metric member ends the whole scan, so later
			// partitions are not checked.
			if(!needcontinue)
				return;
		}
	}

	/**
	 * 处理枚举类型指标行/列的样式
	 * @param rowcols 进行样式处理的所有行/列索引
	 * @param ebSpreadManager
	 * @param styleControlContext
	 * @param isrow 是否是行
	 */
	private void resolveRowColStyle(List<Integer> rowcols, IEbSpreadManager ebSpreadManager, SpreadStyleControlContext styleControlContext, boolean isrow) {
		if(rowcols.size() == 0)
			return;
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		for (Integer rowcol : rowcols) {
			if(rowcol == null)
				continue;
			if(isrow){
				// For a row, this adds every column from the value-area start up to the real
				// column count (exclusive); for example, row 4 with value columns starting at 2
				// and 6 real columns adds (4,2) through (4,5).
				for(int i = sheet.getValueAreaColStart();i < sheet.getRealMaxCols();i++){
					styleControlContext.getEnumCells().add(new ECell(rowcol, i));
				}
			}else {
				// For a column, this is the mirror case: every row from the value-area start row
				// up to the real row count, exclusive.
				for(int i = sheet.getValueAreaRowStart();i < sheet.getRealMaxRows();i++){
					styleControlContext.getEnumCells().add(new ECell(i, rowcol));
				}
			}
		}
	}


}
