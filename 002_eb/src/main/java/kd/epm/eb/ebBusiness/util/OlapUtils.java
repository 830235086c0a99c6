/*
 * Builds OLAP aggregation factor items by mapping an integer code to an AggOperators value, in two
 * overloads, one with an id and one without.
 */
package kd.epm.eb.ebBusiness.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;

/**
 * @Description olap包相关tool
 */
public class OlapUtils {

	public static AggFactorMetadataItem createAggFactorMetadataItem(long id, String number, int aggOprt) {
		
		AggOperators operator = null;
		// Codes 1 to 5 map to plus, subtract, multiply, divide and no consolidation in the current
		// dimension; any other code, such as 0 or 6, gives ERROR instead of throwing.
		switch (aggOprt) {
		case 1:
			operator = AggOperators.PLUS;
			break;
		case 2:
			operator = AggOperators.SUBTRACT;
			break;
		case 3:
			operator = AggOperators.MULTIPLY;
			break;
		case 4:
			operator = AggOperators.DIVIDE;
			break;
		case 5:
			operator = AggOperators.NoConsolidationInCurrentDimension;
			break;
		default:
			operator = AggOperators.ERROR;
			break;
		}
		
		// The long id is passed as its decimal string, so 42 becomes "42".
		return new AggFactorMetadataItem(String.valueOf(id), number,operator);
		
		
	}
	
	/**
	 * Uses the same code mapping as the overload above, but builds the item from the number alone.
	 */
	public static AggFactorMetadataItem createAggFactorMetadataItem(String number, int aggOprt) {
		
		AggOperators operator = null;
		switch (aggOprt) {
		case 1:
			operator = AggOperators.PLUS;
			break;
		case 2:
			operator = AggOperators.SUBTRACT;
			break;
		case 3:
			operator = AggOperators.MULTIPLY;
			break;
		case 4:
			operator = AggOperators.DIVIDE;
			break;
		case 5:
			operator = AggOperators.NoConsolidationInCurrentDimension;
			break;
		default:
			operator = AggOperators.ERROR;
			break;
		}
		if (operator == null) {
			throw new RuntimeException("");
		}
		
		return new AggFactorMetadataItem(number, operator);
		
		
	}
}
