/*
 * Collects QFilter conditions in insertion order through fluent add, or, and and remove calls. The
 * result is exported as an array or list, or combined into one filter by and-ing them together. or
 * always attaches to the most recently added filter, so call order decides grouping.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 辅助类 构造 QFilter 或者 QFilter[]
 */
public class QFBuilder {

    /**
     * Insertion order is kept by toArray, toList and toFilter.
     */
    private List<QFilter> filters = new ArrayList<>(32);

    /**
     * A read-only view that still shows later additions and removals.
     */
    public List<QFilter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    public QFBuilder() {

    }

    /**
     * Unlike the QFilter constructor and add(QFilter), this adds without any null check.
     */
    public QFBuilder(String field, String qc, Object val) {
        filters.add(new QFilter(field, qc, val));
    }

    public QFBuilder(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /**
     * 添加 QFilter
     */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /**
     * 添加 QFilter
     */
    public QFBuilder add(List<QFilter> filters) {
        if (filters != null && !filters.isEmpty()) {
            this.filters.addAll(filters);
        }
        return this;
    }

    /**
     * 添加 QFilter
     */
    public QFBuilder add(String field, String qc, Object value) {
        filters.add(new QFilter(field, qc, value));
        return this;
    }


    /**
     * Same copy as toArray, sized from the list.
     */
    public QFilter[] toArrays(){
        return filters.toArray(new QFilter[filters.size()]);
    }

    /**
     * 清空
     */
    public void clear() {
        filters.clear();
    }

    public static QFilter[] byId(Long id) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "=", id));
        return builder.toArrays();
    }

    /**
     * or 最后一个filter
     */
    public QFBuilder or(String field, String qc, Object val) {
        // Needs at least one filter already added; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        filters.get(filters.size() - 1).or(new QFilter(field, qc, val));
        return this;
    }

    /**
     * or 最后一个filter
     */
    public QFBuilder or(QFilter qFilter) {
        filters.get(filters.size() - 1).or(qFilter);
        return this;
    }

    /**
     * and
     */
    public QFBuilder and(String field, String qc, Object val) {
        // Both branches append the new filter as a separate entry, which toFilter later joins with
        // and.
        if (filters.isEmpty()) {
            add(field, qc, val);
        } else {
            filters.add(new QFilter(field, qc, val));
        }
        return this;
    }

    /**
     * 删除
     */
    public QFBuilder remove(String field) {
        // Removes every filter whose property matches case-insensitively; matches are gathered
        // first so the list is not changed while it is being iterated.
        if (filters.isEmpty() || field == null) {
            return this;
        }
        List<QFilter> removes = new ArrayList<>();
        for (QFilter _filter : filters) {
            if (field.equalsIgnoreCase(_filter.getProperty())) {
                removes.add(_filter);
            }
        }
        if (!removes.isEmpty()) {
            filters.removeAll(removes);
        }
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[] {});
    }

    public List<QFilter> toList() {
        return Arrays.asList(toArray());
    }

    /**
     * 构造一个 filter
     */
    public QFilter toFilter() {
        // Returns null when empty. Otherwise the first filter is copied, and each later one is
        // and-ed onto that copy in list order: {a, b, c} becomes copy(a) and b and c.
        QFilter filter = null;
        for (QFilter _filter : filters) {
            if (filter == null) {
                filter = _filter.copy();
                continue;
            }
            filter.and(_filter);
        }
        return filter;
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    @Override
    public String toString() {
        // An empty builder falls back to Object.toString.
        QFilter filter = toFilter();
        if (filter != null) {
            return filter.toString();
        } else {
            return super.toString();
        }
    }
}
