package kd.epm.eb.business.applybill.service;

import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;

public class MultiDimRelationService {

    public BillAllMultiRelationDomain getMultiDimRelationList(BgApplyENtryInfo bgApplyENtryInfo, Long modelId) {
        // GAP: body to write
        return null;
    }

    public static MultiDimRelationService getInstance() {
        // GAP: body to write
        return null;
    }
}
