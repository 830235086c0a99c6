/*
 * Holds one row's configuration: its index and reference index, fixed dimension members, dynamic
 * dimension members, lead string, type, expression text and dimension views. getExtMetas is the
 * working path for CUSTOM rows. It walks the member combinations produced by DimMembers, parses
 * one IAnalyseExpr per comma-joined combination into the expressions cache, and returns the union
 * of the members those expressions need. getExpr later rebuilds the same kind of key from a
 * MembersKey to fetch the cached expression, so getExtMetas must run before getExpr can find
 * anything.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;

public class DataRow implements IDataRow, Serializable {

    private String index = null;

    @Override
    public void setIndex(String index) {
        this.index = index;
    }

    @Override
    public String getIndex() {
        return index;
    }

    private String refIndex = null;

    @Override
    public void setRefIndex(String refIndex) {
        this.refIndex = refIndex;
    }

    @Override
    public String getRefIndex() {
        return refIndex;
    }

    /**
     * Insertion order matters here, because getExpr builds its lookup key by walking these
     * dimensions in order.
     */
    private Map<String, String> metas = Maps.newLinkedHashMap();

    @Override
    public void setMetas(Map<String, String> metas) {
        // Entries are copied into the existing map, so the row never holds the caller's map.
        // Passing null simply clears it.
        this.metas.clear();
        if (metas != null) {
            this.metas.putAll(metas);
        }
    }

    @Override
    public Map<String, String> getMetas() {
        return metas;
    }

    // 动态成员行、动态行列交叉点
    private Map<String, Set<String>> calcMates = Maps.newLinkedHashMap();

    @Override
    public void addCalcMetas(String calcDim, String calcMember) {
        // Null dimensions or members are ignored, and duplicate members collapse while the first
        // insertion order is kept.
        if (calcDim != null && calcMember != null) {
            Set<String> members = calcMates.computeIfAbsent(calcDim, f -> Sets.newLinkedHashSet());
            members.add(calcMember);
        }
    }

    @Override
    public Map<String, Set<String>> getCalcMetas() {
        return calcMates;
    }

    /**
     * Cache of parsed expressions keyed by the comma-joined member numbers of one combination;
     * getExtMetas fills it.
     */
    private Map<String, IAnalyseExpr> expressions = Maps.newLinkedHashMap();

    @Override
    public Map<String, IAnalyseExpr> getExpressions() {
        return expressions;
    }

    @Override
    public IAnalyseExpr getExpr(final MembersKey key, final Map<String, Integer> dimIndexMap) {
        if (key != null && key.getKeys() != null && dimIndexMap != null) {
            List<String> keys = Lists.newLinkedList();
            for (String dimension : this.getMetas().keySet()) {
                // Slot index is the dimension's position plus one. Example: metas A and B,
                // calcMates C, with positions A=0, B=2, C=1, read key slots 1, 3 and 2 and join
                // them as "a,b,c".
                keys.add((String) key.getKeys()[dimIndexMap.get(dimension) + 1]);
            }
            for (String dimension : calcMates.keySet()) {
                keys.add((String) key.getKeys()[dimIndexMap.get(dimension) + 1]);
            }
            // A hit needs the same dimension order as the key joined in getExtMetas. Combinations
            // whose expression was an EmptyExpr were removed there, so they return null here.
            return this.getExpressions().get(StringUtils.join(keys, ','));
        }
        return null;
    }

    // 获取行、列、动态值、公共维度需要取数范围
    @Override
    public Map<String, Set<String>> getExtMetas(final IModelCacheHelper modelCacheHelper, final Map<String, IDataRow> dataRowMap, final Map<String, String> commMemberMap) {
        // Only CUSTOM rows carry expressions; every other row type returns null and leaves the
        // cache untouched.
        if (DataRowEnum.CUSTOM != this.getDataRowType()) {
            return null;
        }
        DimMembers dimMembers = new DimMembers();
        for (Map.Entry<String, String> entry : this.getMetas().entrySet()) {
            dimMembers.addMembers(entry.getKey(), StringUtils.asList(entry.getValue()));
        }
        for (Map.Entry<String, Set<String>> entry : this.getCalcMetas().entrySet()) {
            dimMembers.addMembers(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        Map<String, Set<String>> metas = Maps.newLinkedHashMap();
        while (dimMembers.hasNext()) {
            String[] members = dimMembers.next();
            // commMemberMap must not be null, since its size is read for every combination.
            Map<String, String> _commMemberMap = Maps.newHashMapWithExpectedSize(commMemberMap.size());
            // 先放入公共维度，再由当前组合的维度成员覆盖
            _commMemberMap.putAll(commMemberMap);
            int in = dimMembers.getDimensions().size();
            for (int i = 0; i < in; i++) {
                _commMemberMap.put(dimMembers.getDimensions().get(i), members[i]);
            }
            String key = StringUtils.join(members, ',');
            // 解析得到表达式
            IAnalyseExpr expr = getExpressions().computeIfAbsent(key, f -> AnalyseExprParse.parse(this, modelCacheHelper, dataRowMap, _commMemberMap));
            if (expr != null) {
                Map<String, Set<String>> _metas = expr.getMetas();
                if (_metas != null) {
                    for (Map.Entry<String, Set<String>> entry : _metas.entrySet()) {
                        if (metas.containsKey(entry.getKey())) {
                            metas.get(entry.getKey()).addAll(entry.getValue());
                        } else {
                            // A fresh HashSet is used so that later addAll calls do not change the
                            // set owned by the expression.
                            metas.put(entry.getKey(), new HashSet<>(entry.getValue()));
                        }
                    }
                }
            }
        }
        // Keys are collected first and removed afterwards, because removing entries while
        // iterating the map would fail.
        if (!this.getExpressions().isEmpty()) {
            // 清除 EmptyExpr
            Set<String> removes = Sets.newHashSetWithExpectedSize(this.getExpressions().size());
            for (Map.Entry<String, IAnalyseExpr> entry : this.getExpressions().entrySet()) {
                if (entry.getValue() instanceof EmptyExpr) {
                    removes.add(entry.getKey());
                }
            }
            for (String _key : removes) {
                this.getExpressions().remove(_key);
            }
        }
        return metas;
    }

    private Map<String, Long> dimensionViews = Maps.newHashMapWithExpectedSize(16);

    @Override
    public Map<String, Long> getDimensionViews() {
        return dimensionViews;
    }

    @Override
    public void setDimensionViews(Map<String, Long> dimensionViews) {
        // The map is kept by reference, so later changes by the caller show through this row.
        this.dimensionViews = dimensionViews;
    }

    private String lead = null;

    @Override
    public void setLead(String lead) {
        this.lead = lead;
    }

    @Override
    public String getLead() {
        return lead;
    }

    private DataRowEnum type = DataRowEnum.DATA;

    @Override
    public void setDataRowType(DataRowEnum type) {
        this.type = type;
    }

    @Override
    public DataRowEnum getDataRowType() {
        return type;
    }

    private String expression = null;

    @Override
    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public IDataRow copy() {
        // Only index, metas, type, expression and dimension views carry over. The dimension views
        // map is shared with the original, while refIndex, lead, dynamic members and cached
        // expressions start empty.
        IDataRow clone = new DataRow();
        clone.setIndex(this.getIndex());
        clone.setMetas(this.getMetas());
        clone.setDataRowType(this.getDataRowType());
        clone.setExpression(this.getExpression());
        clone.setDimensionViews(this.getDimensionViews());
        return clone;
    }

    @Override
    public String toString() {
        return "DataRow{" +
                "index='" + index + '\'' +
                ", refIndex='" + refIndex + '\'' +
                ", metas=" + metas +
                ", calcMates=" + calcMates +
                ", expressions=" + expressions +
                ", dimensionViews=" + dimensionViews +
                ", lead='" + lead + '\'' +
                ", type=" + type +
                ", expression='" + expression + '\'' +
                '}';
    }
}
