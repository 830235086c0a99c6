/*
 * Collects the parts of a cube query: the cube catalog, selected dimensions, per-dimension
 * filters, measures, a row limit and flags for null, number-only and cancel handling. Callers add
 * parts, checkSelf confirms the query is complete, and the getters hand the parts on. Select
 * fields and measures must each be unique.
 */
package kd.epm.eb.ebBusiness.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebBusiness.sql.exception.MDQueryException;

public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _cubecatalog;

	/**
	 * Insertion order is kept and is the order getSelectField returns.
	 */
	private List<String> selector = new LinkedList<>();

	private List<Pair<String, String[]>> filter = new ArrayList<>();

	private List<String> measures = new LinkedList<>();

	/**
	 * -1 by default; the value is only stored and returned here.
	 */
	private int top = -1;

	private boolean isIncludeNull=false;

	private boolean isCancel = false;

	private boolean isOnlyNumber=false;

    public SQLBuilder(String cubecatalog) {
        _cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return _cubecatalog;
    }

    public void addSelectField(String...dimKeys) {
		// Fields before a duplicate stay added when the exception is thrown, so adding "A", "B",
		// "A" keeps A and B and then throws.
		for(String f:dimKeys){
			if (this.selector.contains(f)) {
				throw new MDQueryException(String.format("set repeated field:%s", f));
			}
			this.selector.add(f);
		}

	}

	public  String[] getSelectField() {
		return this.selector.toArray(new String[0]);
	}

	/**
	 * There is no duplicate check, so adding the same dimension twice keeps both filters.
	 */
	public void addFilter(String dimKey, String... values) {
		this.filter.add(Pair.onePair(dimKey, values));
	}

	/**
	 * 如果存在dimkey则替换，不存在则新增
	 * @param dimKey
	 * @param values
	 */
	public void replaceOrAddFilter(String dimKey, String... values){
		boolean isReplace=false;
		for(int i=0;i<this.filter.size();i++){
			// Only the first filter for the dimension is replaced, and it keeps its place in the
			// list.
			if(dimKey.equals(this.filter.get(i).p1)){
				isReplace=true;
				this.filter.set(i, Pair.onePair(this.filter.get(i).p1, values));
				break;
			}
		}
		if(!isReplace){
			addFilter(dimKey, values);
		}
	}

	public List<Pair<String, String[]>> getFilters() {
		// The live list is returned, so changes made by the caller alter this builder.
		return this.filter;
	}

	public void addMeasures(String... measures) {
		for(String m:measures){
			if (this.measures.contains(m)) {
				throw new MDQueryException(String.format("set repeated measure:%s", m));
			}
			this.measures.add(m);
		}
	}

	public String[] getMeasures() {
		// When no measures were added, the money field from FacTabFieldDefEnum is used.
		return this.measures.isEmpty() ? new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() }
				: this.measures.toArray(new String[0]);
	}

	/**
	 * The catalog, top and the flags keep their values.
	 */
	public void reset() {
		selector.clear();
		filter.clear();
		measures.clear();
	}

	public void checkSelf() {
		// Passes only with a non-empty catalog and at least one select field; measures and filters
		// may be empty.
		if (!StringUtils.isEmpty(_cubecatalog) && !this.selector.isEmpty()) {
			return;
		}
		throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
	}

	public int getTop() {
		return top;
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * 是否保留度量值为空的数据
	 * @return
	 */
	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	/**
	 * 是否保留度量值为空的数据
	 * @param isIncludeNull
	 */
	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	/**
	 * 设置是否取消功能。默认false
	 * @param cancel
	 */
	public void setCancel(boolean cancel) {
		isCancel = cancel;
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * 是否只保留度量值为数字的数据
	 * @return
	 */
	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	/**
	 * 是否只保留度量值为数字的数据
	 */
	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}

}
