/*
 * Tabs sorted by entity: one fixed entity key, with each pair's first value read as a template
 * key. Tab keys use a base entity key in place of the entity when one is set, plus a random
 * suffix. Equality and hashing cover the entity, year, currency, period and the pairs in order.
 */
package kd.epm.eb.budget.formplugin.report.postman;

import kd.epm.eb.common.ebcommon.common.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 *  按实体排序
 *
 */
public class ReportPostmanByEntity extends AbstractReportPostman {
	private static final long serialVersionUID = 1L;
	private Object entityPK;
	/**
	 * Optional; when non-null and its string form is not "0", it replaces entityPK as the first
	 * part of the tab key.
	 */
	private Object baseEntityPK;
	public void setBaseEntityPK(Object baseEntityPK) {
		this.baseEntityPK = baseEntityPK;
	}
	public ReportPostmanByEntity(Object entityPK,
			Object scenarioPK, Object yearPK,
			Object periodPK, Object currencyPK,Object modelPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK,modelPK);
		this.entityPK = entityPK;
	}

	public ReportPostmanByEntity(Object entityPK,
			Object scenarioPK, Object yearPK,
			Object periodPK, Object currencyPK,Object modelPK, Object versionPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK, modelPK, versionPK);
		this.entityPK = entityPK;
	}

	public void addTemplateAndRptPair(Object tmplPK, Object rptPK) {
		super.addPair(tmplPK, rptPK);
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		// Example: entity 7, no base, pair first 12 gives "7|12|" plus a fresh random long, so
		// repeated calls for the same pair almost surely differ. With no usable base, entityPK
		// must be non-null or toString throws.
		return (baseEntityPK != null && !"0".equals(baseEntityPK.toString()) ? baseEntityPK.toString() : entityPK.toString())+"|"+p.p1+"|"+random.nextLong();
	}

	@Override
	public SortEnum getTabSort() {
		return SortEnum.SORT_ENT;
	}

	@Override
	public Object getEntityPK(Pair<Object, Object> p) {
		return this.entityPK;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return p.p1;
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> p) {
		return getTemplatePK(p);
	}

	@Override
	public Object getSortViewPK() {
		return this.entityPK;
	}

	@Override
	public int hashCode() {
		// Scenario, model, version and base entity take no part, so postmen that differ only there
		// hash alike; the pairs are hashed as an array in order.
		return new HashCodeBuilder()
				.append(this.entityPK)
				.append(this.getYearPK())
				.append(this.getCurrencyPK())
				.append(this.getPeriodPK())
				.append(this.getPairs().toArray())
				.build();
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof test also rejects null.
		if (!(o instanceof ReportPostmanByEntity)) {
			return false;
		}
		ReportPostmanByEntity t = (ReportPostmanByEntity) o;
		// Pairs must match element by element in the same order, using Pair's own equals.
		return new EqualsBuilder()
				.append(this.entityPK, t.entityPK)
				.append(this.getYearPK(), t.getYearPK())
				.append(this.getCurrencyPK(), t.getCurrencyPK())
				.append(this.getPeriodPK(), t.getPeriodPK())
				.append(this.getPairs().toArray(),
						t.getPairs().toArray())
				.isEquals();
	}
}
