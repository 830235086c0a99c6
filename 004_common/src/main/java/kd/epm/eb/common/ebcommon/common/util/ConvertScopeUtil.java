/*
 * Tells whether a dimension number is one of the fixed preset dimensions by an exact,
 * case-sensitive comparison with PresetConstant values. isIncludeDim matches seven constants, and
 * a number equal to none of them gives false.
 */
package kd.epm.eb.common.ebcommon.common.util;

import kd.epm.eb.common.ebcommon.common.PresetConstant;

public class ConvertScopeUtil {
		
		/**
	     * 是否包含指定维度（固定维度）
	     *
	     * @param dimNum 维度编码
	     */
	    public static boolean isIncludeDim(String dimNum) {
	        return PresetConstant.FY_DIM.equals(dimNum)
	                || PresetConstant.PERIOD_DIM.equals(dimNum)
	                || PresetConstant.SCENE_DIM.equals(dimNum)
	        		|| PresetConstant.ENTITY_DIM.equals(dimNum)
	        		|| PresetConstant.ACCOUNT_DIM.equals(dimNum)
	        		|| PresetConstant.CHANGETYPE_DIM.equals(dimNum)
		            || PresetConstant.PROCESS_DIM.equals(dimNum);
	    }
	    
	    /**
	     * Performs the same check as isIncludeDim but also counts INTERNALCOMPANY_DIM as fixed, so
	     * the two methods give different answers only for that dimension.
	     */
	    public static boolean isIncludeDim4Adjust(String dimNum) {
	        return PresetConstant.FY_DIM.equals(dimNum)
	                || PresetConstant.PERIOD_DIM.equals(dimNum)
	                || PresetConstant.SCENE_DIM.equals(dimNum)
	        		|| PresetConstant.ENTITY_DIM.equals(dimNum)
	        		|| PresetConstant.ACCOUNT_DIM.equals(dimNum)
	        		|| PresetConstant.CHANGETYPE_DIM.equals(dimNum)
		            || PresetConstant.PROCESS_DIM.equals(dimNum)
		            || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum);
	    }

}
