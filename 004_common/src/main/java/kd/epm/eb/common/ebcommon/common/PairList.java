/*
 * Wraps an ArrayList of Pair values with chained adding, index access, iteration and replacement
 * by equality. Pairs are created through Pair.onePair, so duplicates and null values are allowed
 * and order follows insertion.
 */
package kd.epm.eb.common.ebcommon.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PairList<W,O> implements Iterable<Pair<W,O>>, Serializable {
	private List<Pair<W, O>> pairs;

	public PairList() {
		pairs = new ArrayList<Pair<W, O>>();
	}

	public PairList<W, O> addPair(W w, O o) {
		pairs.add(Pair.onePair(w, o));
		return this;
	}

	@Override
	public Iterator<Pair<W, O>> iterator() {
		return pairs.iterator();
	}

	/**
	 * Returns the backing list itself, so changes made through it also change this PairList.
	 */
	public List<Pair<W,O>> toList(){
		return pairs;
	}

	public Pair<W, O> getPair(int index) {
		return pairs.get(index);
	}

	public int size() {
		return pairs.size();
	}
	
	/**
	 * Replaces every element that is equal to old under Pair.equals. It does nothing if there is
	 * no match.
	 */
	public void replace(Pair<W,O> old, Pair<W,O> newVal) {
		Collections.replaceAll(pairs, old, newVal);
	}

	@Override
	public String toString(){
		return Arrays.toString(pairs.toArray());
	}

	/**
	 * Shortcut for new PairList().addPair(w, o), giving a list of size 1.
	 */
	public static <W, O> PairList<W, O> newWithParam(W w, O o) {
		PairList<W, O> pairs = new PairList<W, O>();
		pairs.addPair(w, o);
		return pairs;
	}
}
