/*
 * Serializable value holder for a directional layout. It stores a direction, a range string, a
 * control-organization flag, an offset, start and end indexes and a list of merge indexes. All are
 * set once in the constructor and exposed only through getters.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.io.Serializable;
import java.util.List;

/**
 * 维方向，对象的序列化。
 */
public class CircularInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int DIRECT_H = 1;	//水平方向
	public static final int DIRECT_V = 2;	//垂直方向

	
	/**
	 * The vertical default is always replaced by the constructor argument.
	 */
	private int direct = DIRECT_V;
	private String range;
	private boolean includeCtrlOrg;
	private int offset;
	private int startIndex;
	private int endIndex;

	private List<Integer> mergeIndexs;
	
	/**
	 * @param direct	方向：DIRECT_H 或 DIRECT_V
	 * @param range
	 * @param includeCtrlOrg
	 * @param offset
	 * @param startIndex
	 * @param endIndex
	 * @param mergeIndexs
	 */
	public CircularInfo(int direct, String range, boolean includeCtrlOrg, int offset, int startIndex, int endIndex, List<Integer> mergeIndexs){
		this.direct = direct;
		this.range = range;
		this.includeCtrlOrg = includeCtrlOrg;
		this.offset = offset;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		// The merge index list is kept by reference, so later changes made by the caller show
		// through getMergeIndexs.
		this.mergeIndexs = mergeIndexs;
	}

	public String getRange(){
		return range;
	}

	public boolean isIncludeCtrlOrg(){
		return includeCtrlOrg;
	}

	/**
	 * Any direct value other than DIRECT_H, not only DIRECT_V, reads as not horizontal.
	 */
	public boolean isDirectHoriz(){
		return direct == DIRECT_H;
	}

	public int getOffset(){
		return offset;
	}

	public int getStartIndex(){
		return startIndex;
	}

	public int getEndIndex(){
		return endIndex;
	}

	public List<Integer> getMergeIndexs() {
		return mergeIndexs;
	}

}
