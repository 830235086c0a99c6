/*
 * Holds the context shared by a form's report tabs (scenario, year, period, currency, model and an
 * optional version key) plus an ordered list of key pairs and a list of report list ids.
 * Subclasses fix the sort side through getTabSort, and that side decides whether each pair's first
 * value is read as a template or an entity key. Pairs and report ids are only ever appended, and
 * callers receive the live lists.
 */
package kd.epm.eb.budget.formplugin.report.postman;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.utils.ToStringHelper;

/**
 * 1、负责维护表单页签对应的模板id和报表id的关系
 * 2、负责界面-页签的显示模式
 */
public abstract class AbstractReportPostman implements ITabSort {
	private static final long serialVersionUID = 1L;

	// 公共分类
	private Object scenarioPK;
	private Object yearPK;
	private Object periodPK;
	private Object currencyPK;
	private Object modelPK;
	private Object versionPK;

	// p1 = 模板id或组织id, p2 = 报表id
	// p1有可能重复，所以用list
	private List<Pair<Object, Object>> pairs;
	private List<Long> reportListIds = new ArrayList<>(8);

	protected static final transient SecureRandom random = new SecureRandom();

	/**
	 * Leaves versionPK null; the six-argument constructor is the one that sets a version.
	 */
	public AbstractReportPostman(Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
		this.scenarioPK = scenarioPK;
		this.yearPK = yearPK;
		this.periodPK = periodPK;
		this.currencyPK = currencyPK;
		this.modelPK = modelPK;
		this.pairs = new ArrayList<>();
	}

	public AbstractReportPostman(Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK,Object versionPK) {
		this.scenarioPK = scenarioPK;
		this.yearPK = yearPK;
		this.periodPK = periodPK;
		this.currencyPK = currencyPK;
		this.modelPK = modelPK;
		this.versionPK = versionPK;
		this.pairs = new ArrayList<>();
	}

	/**
	 * Appends even when an equal pair is already present, so each call adds one entry in call
	 * order.
	 */
	public void addPair(Object p1, Object p2) {
		this.pairs.add(Pair.onePair(p1, p2));
	}

	/**
	 * Returns the field itself, not a copy; subclasses hash and compare its contents, so changing
	 * it changes their equality.
	 */
	public List<Pair<Object, Object>> getPairs() {
		return pairs;
	}

	public Object getScenarioPK() {
		return scenarioPK;
	}

	public Object getYearPK() {
		return yearPK;
	}

	public Object getPeriodPK() {
		return periodPK;
	}

	public Object getCurrencyPK() {
		return currencyPK;
	}

	public Object getModelPK() {
		return modelPK;
	}

	public Object getVersionPK() {
		return this.versionPK;
	}

	/**
	 * Returns the number of the side opposite the sort: SORT_ENT yields "eb_templateentity_bg",
	 * while any other sort yields "epm_entitymembertree".
	 */
	public String getFormEntityNumber() {
		return isSortByEntity() ? SortEnum.SORT_TEMPLATE.getEntityNumber()
				: SortEnum.SORT_ENT.getEntityNumber();
	}

	public abstract Object querySortPrimaryPK(Pair<Object, Object> p);

	public abstract Object getSortViewPK();

	public boolean isSortByEntity() {
		return SortEnum.SORT_ENT == getTabSort();
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	/**
	 * Returns the live list, with ids in the order they were added and duplicates kept.
	 */
	public List<Long> getReportListId() {
		return this.reportListIds;
	}

	public void addReportListId(Long reportListId) {
		this.reportListIds.add(reportListId);
	}
}
