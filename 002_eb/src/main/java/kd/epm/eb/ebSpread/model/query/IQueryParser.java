/*
 * Produces a QueryPostman, whose SQL, parameters and metadata MdDBUtils.query runs.
 */
package kd.epm.eb.ebSpread.model.query;

public interface IQueryParser {
	QueryPostman parser();
}
