/*
 * Base for query parsers, which turn the condition held here into a QueryPostman.
 */
package kd.epm.eb.ebSpread.model.query;

public abstract class AbstractQueryParser implements IQueryParser{

	protected IDimDataQueryCondition condition;

	public AbstractQueryParser(IDimDataQueryCondition condition) {
		this.condition = condition;
	}
}
