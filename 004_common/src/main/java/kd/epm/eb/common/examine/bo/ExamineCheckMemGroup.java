/*
 * Groups member key rows under one ordered array of dimension numbers for one examine strategy.
 * getDimIndex turns that order into a lookup from dimension number to array position.
 */
package kd.epm.eb.common.examine.bo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExamineCheckMemGroup {

	private String[] dimNums;

	/**
	 * Starts as an empty list, so rows can be added without calling the setter.
	 */
	private List<String[]> memberKeys = new LinkedList<String[]>();

	//对应审核策略编码
	private String examineNumber;

	public ExamineCheckMemGroup(String[] dimNums, String examineNumber) {
		this.dimNums = dimNums;
		this.examineNumber  = examineNumber;
	}

	public String[] getDimNums() {
		return dimNums;
	}

	public void setDimNums(String[] dimNums) {
		this.dimNums = dimNums;
	}

	public List<String[]> getMemberKeys() {
		return memberKeys;
	}

	public void setMemberKeys(List<String[]> memberKeys) {
		this.memberKeys = memberKeys;
	}

	public String getExamineNumber() {
		return examineNumber;
	}

	public void setExamineNumber(String examineNumber) {
		this.examineNumber = examineNumber;
	}

	/**
	 * 根据当前维度编码生成维度索引
	 */
	public Map<String, Integer> getDimIndex() {
		// Null or empty input yields a new empty map. Otherwise dimNums {"A","B"} gives A -> 0 and
		// B -> 1, and a repeated number keeps its last position.
		if (dimNums == null || dimNums.length == 0) {
			return new HashMap<String, Integer>(0);
        }

		Map<String,Integer> dimIndex = new HashMap<String,Integer>(dimNums.length);
        for (int i=0;i<dimNums.length;i++) {
			dimIndex.put(dimNums[i], i);
        }
        return dimIndex;
	}
	
	
	
	
}
