/*
 * Tree node for expense items that carries a longnumber, a leaf flag, and two kinds of status. One
 * is the item's data status before and after an edit; the other is a pending save or delete
 * action. Two nested enums supply these statuses, with display names taken from localized
 * resources.
 */
package kd.epm.eb.common.tree.model;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.tree.ITreeNode;

/**
 * 费用项目树节点
 */
public class ExpenseItemTree extends AbstractTreeNode {

	private static final long serialVersionUID = -6113930389907434484L;

	private String longnumber;
	/**
	 * The leaf flag starts true and beforestatus starts as NOTSAVED; afterStatus and saveStatus
	 * stay null until set.
	 */
	private Boolean isleaf = true;
	private DataStatusEnum beforestatus = DataStatusEnum.NOTSAVED;
	private DataStatusEnum afterStatus ;
	private SaveStatusEnum saveStatus;

	public ExpenseItemTree(final Long id, final String name, String longnumber) {
		super(id, name);
		this.longnumber = longnumber;
	}
	public ExpenseItemTree(final Long id, final String name, String longnumber, DataStatusEnum beforestatus) {
		super(id, name);
		this.longnumber = longnumber;
		this.beforestatus = beforestatus;
	
	}

	/**
	 * Leaves longnumber null and keeps the default statuses.
	 */
	public ExpenseItemTree(final Long id, final String name, final ITreeNode parent) {
		super(id, name, parent);
	}

	public String getLongnumber() {
		return longnumber;
	}
	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	public Boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(Boolean isleaf) {
		this.isleaf = isleaf;
	}

	public DataStatusEnum getBeforestatus() {
		return beforestatus;
	}
	public void setBeforestatus(DataStatusEnum beforestatus) {
		this.beforestatus = beforestatus;
	}
	public DataStatusEnum getAfterStatus() {
		return afterStatus;
	}
	public void setAfterStatus(DataStatusEnum afterStatus) {
		this.afterStatus = afterStatus;
	}

	public SaveStatusEnum getSaveStatus() {
		return saveStatus;
	}
	public void setSaveStatus(SaveStatusEnum saveStatus) {
		this.saveStatus = saveStatus;
	}

	/**
	 * Overridden only to narrow the declared child type to ExpenseItemTree; the set itself comes
	 * from the base class.
	 */
	@Override
	public Set<ExpenseItemTree> getChildren () {
		return super.getChildren();
	}




	/**
	 * Data status of an item. CURRENTSAVED and OTHERSAVED share index 1, so getIndex tells saved
	 * from never saved but not which kind of saved.
	 */
	public enum DataStatusEnum{
		/** 当前已存的 */
		CURRENTSAVED(getCURRENTSAVED(),1),

		/** 其他已存的 */
		OTHERSAVED(getOTHERSAVED(),1),

		/** 从来没有存过数据*/
		NOTSAVED(getNOTSAVED(),2);

		private static MultiLangEnumBridge getCURRENTSAVED(){
			return new MultiLangEnumBridge("当前已存", "ExpenseItemTree_0","epm-eb-business");
		}
		private static MultiLangEnumBridge getOTHERSAVED(){
			return new MultiLangEnumBridge("其他已存", "ExpenseItemTree_1","epm-eb-business");
		}
		private static MultiLangEnumBridge getNOTSAVED(){
			return new MultiLangEnumBridge("未存", "ExpenseItemTree_2","epm-eb-business");
		}

		private MultiLangEnumBridge name = null;

		private int index = 0;

		private DataStatusEnum(final MultiLangEnumBridge name, final int index){
			this.name = name;
			this.index = index;
		}

		/**
		 * The text is loaded from the bridge on each call, so it follows the language active at
		 * that moment.
		 */
		public String getName(){
			return this.name.loadKDString();
		}

		public int getIndex(){
			return this.index;
		}

	}

	/**
	 * Pending action on an item: index 1 means save and index 2 means delete.
	 */
	public enum SaveStatusEnum{
		/** 待存 */
		TOSAVE(getTOSAVE(),1),
		/** 待删 */
		TODELETE(getTODELETE(),2);

		/**
		 * These texts are loaded once, when the enum's constants are created, so getName returns
		 * the language active at that time.
		 */
		private static String getTODELETE(){
			return ResManager.loadKDString("待删", "ExpenseItemTree_4","epm-eb-business");
		}
		private static String getTOSAVE(){
			return ResManager.loadKDString("待存", "ExpenseItemTree_3","epm-eb-business");
		}

		private String name = null;

		private int index = 0;

		private SaveStatusEnum(final String name, final int index){
			this.name = name;
			this.index = index;
		}

		public String getName(){
			return this.name;
		}

		public int getIndex(){
			return this.index;
		}

	}


}
