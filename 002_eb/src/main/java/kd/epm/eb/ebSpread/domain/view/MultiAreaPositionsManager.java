/*
 * Tracks the selected areas of a sheet, mapping each PositionInfo to a pair of row and column
 * dimension domains, and records deleted dynamic values per position. Most lookups first resolve
 * the caller's PositionInfo to the stored key, matching by equals or equalsByOriginal, so a
 * position whose range has moved can still find its domains. Deleted values are kept in a separate
 * map keyed by the position exactly as given.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.model.dao.Tuple;

/**
 * 多选区域的位置管理对象
 *
 */
public class MultiAreaPositionsManager implements Serializable, Iterable<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> {

    private static final long serialVersionUID = 1L;


    /**
     * 选择区域的位置信息，选择区域的-K1:K2和对应的行、列维交设域
     */
    private Map<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> dic = new HashMap<>(1);

    /**
     * For each position, a set of (dimension member cross, value) tuples recorded through
     * putDynaDelVal.
     */
    private Map<PositionInfo, Set<Tuple<String[], Object>>> dynaDelVal = new HashMap<>();

    public MultiAreaPositionsManager() {}

    /**
     * Replaces an entry only when the key is equal. No equalsByOriginal lookup runs here, so a
     * position that matches only by original is added as a second entry.
     */
    public void addArea(PositionInfo p, RowDimDomain r, ColumnDimDomain c) {
        dic.put(p, Tuple.newOne(r, c));
    }

    public boolean containsKey(PositionInfo p) {
        // Resolving to the stored key lets an equalsByOriginal match count. With no match, p
        // becomes null and the result is false unless a null key was stored.
        p = searchStorePositionInfo(p);
        return dic.containsKey(p);
    }

    /**
     * Linear scan that returns the first match in HashMap iteration order, which is unspecified.
     * If several keys match, which one is returned is not fixed.
     */
    public PositionInfo searchStorePositionInfo(PositionInfo p) {
        for (PositionInfo e : dic.keySet()) {
            if (e.equals(p) || e.equalsByOriginal(p)) {return e;}
        }
        return null;
    }

    public PositionInfo searchStorePositionInfoByOriginal(PositionInfo p) {
        for (PositionInfo e : dic.keySet()) {
            if (e.equalsByOriginal(p)) {return e;}
        }
        return null;
    }

    /**
     * Matches only when the stored area range string is exactly equal to area.
     */
    public PositionInfo searchStorePositionInfo(String area) {
        for (PositionInfo e : dic.keySet()) {
            if (e.getAreaRange().equals(area)) {return e;}
        }
        return null;
    }

    /**
     * Returns the live key view of dic, so removing from it removes the area and its domains.
     */
    public Set<PositionInfo> getPostionInfoSet(){
        return dic.keySet();
    }

    public int getPositionSize(){
        return dic.size();
    }

    public Tuple<RowDimDomain, ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo p) {
        p = searchStorePositionInfo(p);
        return dic.get(p);
    }

    /**
     * Returns null when no stored key matches.
     */
    public Tuple<RowDimDomain, ColumnDimDomain> removeArea(PositionInfo p) {
        p= searchStorePositionInfo(p);
        return dic.remove(p);
    }

    @Override
    public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
        return dic.entrySet().iterator();
    }


    public Iterator<Tuple<RowDimDomain, ColumnDimDomain>> iteratorValues() {
        return dic.values().iterator();
    }


    /**
     * Skips areas whose row domain has no members. "First" follows HashMap order, not insertion
     * order.
     */
    public RowDimDomain getFirstAreaRowDimDomain() {
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = iterator();
        while (it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            if (e.getValue().k.getAllMembers().size() > 0) {
                return e.getValue().k;
            }
        }
        return null;
    }

    public ColumnDimDomain getFirstAreaColDimDomain() {
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = iterator();
        while (it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            if (e.getValue().v.getAllMembers().size() > 0) {
                return e.getValue().v;
            }
        }
        return null;
    }

    /**
     * 行列维交设域重新设置
     */
    public void reSetRowColDimDomain()
    {
        // Keeps every position but gives each one new empty domains. Until those are filled,
        // getFirstAreaRowDimDomain and getFirstAreaColDimDomain return null.
        dic.entrySet().forEach(e -> e.setValue(Tuple.newOne(new RowDimDomain(), new ColumnDimDomain())));
    }

	public RowDimDomain getRowDimDoman(PositionInfo p) {
		Tuple<RowDimDomain, ColumnDimDomain> t = getRowAndColDomainByPosition(p);
		if(t!=null){return t.k;}
		return null;
	}

	public ColumnDimDomain getColDimDomain(PositionInfo p) {
		Tuple<RowDimDomain, ColumnDimDomain> t = getRowAndColDomainByPosition(p);
		if(t!=null){return t.v;}
		return null;
	}

    public Map<PositionInfo, Set<kd.epm.eb.ebSpread.model.dao.Tuple<String[], Object>>> getDynaDelVal() {
        return dynaDelVal;
    }

    /**
     * Creates the set on the first value for pos. The key is stored as given, without
     * searchStorePositionInfo.
     */
    public void putDynaDelVal(PositionInfo pos, String[] dimMembCross, Object val) {
        if(!dynaDelVal.containsKey(pos)){
            dynaDelVal.put(pos, new HashSet<>());
        }
        dynaDelVal.get(pos).add(kd.epm.eb.ebSpread.model.dao.Tuple.newOne(dimMembCross, val));
    }


    /**
     * Returns null when nothing was recorded for pos.
     */
    public Set<kd.epm.eb.ebSpread.model.dao.Tuple<String[], Object>> getDelDynaValsByPos(PositionInfo pos){
        return dynaDelVal.get(pos);
    }

    public void clearDynaDelVals(){
        dynaDelVal.clear();
    }


    /**
     * 反序列化时若 dynaDelVal 为空，则补上一个空的实例，避免后续空指针
     */
    private Object readResolve() {
        if (this.dynaDelVal == null) {
        	this.dynaDelVal = new HashMap<>();
        }
        // Returning this keeps the deserialized instance, now with a non-null dynaDelVal.
        return this;
    }
}
