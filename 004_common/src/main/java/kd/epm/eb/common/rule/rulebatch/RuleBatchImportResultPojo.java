/*
 * Holds the result of a batch rule import as two lists that callers set and read: the plan rows
 * taken from the import, and the Excel cells that carry errors. Both lists stay null until their
 * setters run.
 */
package kd.epm.eb.common.rule.rulebatch;

import java.util.List;

import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;

public class RuleBatchImportResultPojo {
	
	private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;
	private List<ExcelCellPojo> errorExcelCellPojoList;
	public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
		return ruleBatchPlanRowPojoList;
	}
	public void setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
		this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
	}
	public List<ExcelCellPojo> getErrorExcelCellPojoList() {
		return errorExcelCellPojoList;
	}
	public void setErrorExcelCellPojoList(List<ExcelCellPojo> errorExcelCellPojoList) {
		this.errorExcelCellPojoList = errorExcelCellPojoList;
	}
	
}
