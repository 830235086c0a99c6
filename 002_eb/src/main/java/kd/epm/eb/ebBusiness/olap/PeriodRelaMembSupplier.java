/*
 * Resolves period and year related members to concrete values for one cube, year and period. The
 * previous period and year are computed lazily and cached on the instance.
 */
package kd.epm.eb.ebBusiness.olap;

import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;

public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String> {
	
	private static final long serialVersionUID = 1L;
	private String cube;
	private String year;
	private String period;
	/**
	 * This flag is passed to PeriodUtils when the previous period is computed.
	 */
	private boolean isIncludeAdjust = false;
	private String lastPeriod;
	private String lastYear;
	
	public PeriodRelaMembSupplier(String cube, String year, String period, boolean isIncludeAdjust){
		this.cube = cube;
		this.year = year;
		this.period = period;
		this.isIncludeAdjust = isIncludeAdjust;
	}
	
	public PeriodRelaMembSupplier(String cube, String year, String period){
		this(cube,year,period,false);
	}

	@Override
	public String access(String member) {
		//期间关系成员
        if ("CurrentPeriod".equals(member)) {
            return period;
        }if ("LastPeriod".equals(member)) {
        	if (lastPeriod == null){
        		// The value is computed on the first request and reused afterwards; lastPeriod
        		// stays null until then.
        		lastPeriod = PeriodUtils.getLastPeriodElseThrowException(cube, period, isIncludeAdjust);
        	}
            return lastPeriod;
        }

        //年度关系成员
        if ("CurrentYear".equals(member)) {
            return year;
        } if ("LastYear".equals(member)) {
        	if (lastYear == null){
        		lastYear = PeriodUtils.getLastYearElseThrowException(cube, year);
        	}
            return lastYear;
        }
        
        // Anything else, such as AllYear or a plain period number, comes back unchanged.
        return member;
	}

}
