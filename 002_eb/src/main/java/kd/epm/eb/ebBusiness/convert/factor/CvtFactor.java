package kd.epm.eb.ebBusiness.convert.factor;

import kd.epm.eb.common.ebcommon.common.enums.CvtFactorEnum;

/**
 * One conversion factor: its kind and the member params (one per result-set column) of its query.
 */
public class CvtFactor {

    private CvtFactorEnum factor;

    private String[] params;

    public CvtFactor(CvtFactorEnum factor, String[] params) {
        this.factor = factor;
        this.params = params;
    }

    /**
     * The factor's token in a formula: the name of its kind.
     */
    public String output() {
        return factor.name();
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public CvtFactorEnum getFactor() {
        return factor;
    }
}
