/*
 * Tabs sorted by template: one fixed template key, with each pair's first value read as an entity
 * key. Tab keys are deterministic, so the same pair always yields the same key. Equality and
 * hashing cover the template, year, currency, period and the pairs in order.
 */
package kd.epm.eb.budget.formplugin.report.postman;

import kd.epm.eb.common.ebcommon.common.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 *  按报表模板排序
 *
 */
public class ReportPostmanByTemplate extends AbstractReportPostman {
	private static final long serialVersionUID = -8793823734746000153L;
	private Object templatePK;
	public ReportPostmanByTemplate(Object templatePK,
			Object scenarioPK, Object yearPK,
			Object periodPK, Object currencyPK,Object modelPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK,modelPK);
		this.templatePK = templatePK;
	}

	public ReportPostmanByTemplate(Object templatePK,
			Object scenarioPK, Object yearPK,
			Object periodPK, Object currencyPK,Object modelPK, Object versionPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK, modelPK, versionPK);
		this.templatePK = templatePK;
	}

	public void addEntityAndRptPair(Object entityPK, Object rptPK) {
		super.addPair(entityPK, rptPK);
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		// Example: template 5 with pair first 9 gives "5|9"; two pairs with the same entity share
		// a key. templatePK must be non-null or toString throws.
		return templatePK.toString()+"|"+p.p1;
	}

	@Override
	public SortEnum getTabSort() {
		return SortEnum.SORT_TEMPLATE;
	}

	@Override
	public Object getEntityPK(Pair<Object, Object> p) {
		return p.p1;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return templatePK;
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> p) {
		return getEntityPK(p);
	}

	@Override
	public Object getSortViewPK() {
		return this.templatePK;
	}

	@Override
	public int hashCode() {
		// Scenario, model and version are left out, so postmen that differ only there hash alike.
		return new HashCodeBuilder()
				.append(this.templatePK)
				.append(this.getYearPK())
				.append(this.getCurrencyPK())
				.append(this.getPeriodPK())
				.append(this.getPairs().toArray())
				.build();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReportPostmanByTemplate)) {
			return false;
		}
		ReportPostmanByTemplate t = (ReportPostmanByTemplate) o;
		// Pairs are compared as arrays, so the order of addition matters as well as the contents.
		return new EqualsBuilder()
				.append(this.templatePK, t.templatePK)
				.append(this.getYearPK(), t.getYearPK())
				.append(this.getCurrencyPK(), t.getCurrencyPK())
				.append(this.getPeriodPK(), t.getPeriodPK())
				.append(this.getPairs().toArray(),
						t.getPairs().toArray())
				.isEquals();
	}
}
