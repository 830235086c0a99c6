/*
 * Derives a report type from the spread's filter members. The process and audit-trail members,
 * read through SpreadMemUtil, choose between the CSTE and NORMAL types, which are returned either
 * as the type index or as a query filter.
 */
package kd.epm.eb.budget.formplugin.report.record;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.report.ReportType;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

public class MultiRecordImpl{

	/**
	 * Only process "CSTE" together with audit trail "EntityInput" gives CSTE; a null or any other
	 * member gives NORMAL.
	 */
	public static String getReportType(SpreadManager spread) {
		String bpNumber = SpreadMemUtil.getMemFromFilter(spread, DimTypesEnum.PROCESS.getNumber());
		String atNumber = SpreadMemUtil.getMemFromFilter(spread, DimTypesEnum.AUDITTRIAL.getNumber());
		// 合并
		if ("CSTE".equals(bpNumber) && "EntityInput".equals(atNumber)) {
			return ReportType.CSTE.index;
		}
		return ReportType.NORMAL.index;
	}

	public static QFilter getReportTypeFilter(SpreadManager spread) {
		String bpNumber = SpreadMemUtil.getMemFromFilter(spread, DimTypesEnum.PROCESS.getNumber());
		String atNumber = SpreadMemUtil.getMemFromFilter(spread, DimTypesEnum.AUDITTRIAL.getNumber());
		// 合并
		if ("CSTE".equals(bpNumber) && "EntityInput".equals(atNumber)) {
			return new QFilter("reporttype", "=", ReportType.CSTE.index);
		}
		// Normal reports also match rows whose reporttype is an empty string.
		return new QFilter("reporttype", "=", ReportType.NORMAL.index).or(new QFilter("reporttype", "=", ""));
	}
}
