/*
 * Holds where an area sits relative to a locating area that a MultiAreaManager manages: a row and
 * column inside that area, plus row and column offsets counted from its start. It is a plain
 * mutable holder: the constructor fills all five fields and each setter replaces one, with no
 * checks and no derived values.
 */
package kd.epm.eb.spread.template.afix.multimanager;

/**
 * 指定区域的定位哪个区域和相对的行列 以及偏移 row_start：对应定位区域getRow_start的偏移 col_start：对应定位区域getCol_start的偏移 row_abs以及
 * col_abs 是绝对定位,不在意这个区域的位置是否发生变化了
 * 
 *
 */
public class AreaInfo {
	/**
	 * 定位类型区域
	 */
	private MultiAreaManager multiAreaManager;
	/**
	 * 定位类型区域得相对行
	 */
	private int relativerow;
	/**
	 * 定位类型区域得相对列
	 */
	private int relativecol;

	/**
	 * 横向定位类型的偏移量 偏移量应该从设置区域的开始索引开始
	 */
	private int row_start;
	/**
	 * 纵向定位类型的偏移量
	 */
	private int col_start;

	/**
	 * No argument is checked, so a null manager or negative offsets are stored as given.
	 */
	public AreaInfo(MultiAreaManager multiAreaManager, int relativerow, int relativecol, int row_start,
			int col_start) {
		super();
		this.multiAreaManager = multiAreaManager;
		this.relativerow = relativerow;
		this.relativecol = relativecol;
		this.row_start = row_start;
		this.col_start = col_start;
	}

	public MultiAreaManager getMultiAreaManager() {
		return multiAreaManager;
	}

	public void setMultiAreaManager(MultiAreaManager multiAreaManager) {
		this.multiAreaManager = multiAreaManager;
	}

	public int getRelativerow() {
		return relativerow;
	}

	public void setRelativerow(int relativerow) {
		this.relativerow = relativerow;
	}

	public int getRelativecol() {
		return relativecol;
	}

	public void setRelativecol(int relativecol) {
		this.relativecol = relativecol;
	}

	public int getRow_start() {
		return row_start;
	}

	public void setRow_start(int row_start) {
		this.row_start = row_start;
	}

	public int getCol_start() {
		return col_start;
	}

	public void setCol_start(int col_start) {
		this.col_start = col_start;
	}

}
