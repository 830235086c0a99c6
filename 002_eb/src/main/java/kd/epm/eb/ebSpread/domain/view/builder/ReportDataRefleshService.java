/*
 * Refreshes a spread by querying cell values for its cube catalog and member supplier, then
 * writing them into the spread's book.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.List;
import java.util.Map;

import kd.epm.eb.ebBusiness.olap.IRelaMembSupplier;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.dao.MDDataHandleService;

public class ReportDataRefleshService implements IReportDataRefleshService {

	@Override
	public boolean reflesh(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> s, List<DimMember> virtualCurr) {
		Map<String, Object> cellSets = MDDataHandleService.query(sm, cubecatalog, s, virtualCurr);
		MDDataHandleService.updateCellValues(sm.getBook(), cellSets, virtualCurr);
		// Returns true whenever both calls complete.
		return true;
	}

}
