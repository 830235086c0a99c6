/*
 * One OLAP cell value, addressed by a data key and an array of member numbers. It can be copied
 * with its own array and gives a cached "!"-joined key of its members.
 */
package kd.epm.eb.common.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;

public class OlapData implements Serializable {
	private static final long serialVersionUID = -6975301398741350222L;
	private String dataKey = null;
	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
	public String getDataKey() {
		return dataKey;
	}
	private String[] memberNums = null;
	/**
	 * Stores a copy of the array, and a null argument is ignored so the previous array stays. The
	 * constructor, by contrast, keeps the caller's array itself.
	 */
	public void setMemberNums(String[] memberNums) {
		if (memberNums != null) {
			this.memberNums = memberNums.clone();
		}
	}
	public String[] getMemberNums() {
		return memberNums;
	}
	private BigDecimal value = BigDecimal.ZERO;

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getValue(){
		return value;
	}

	public OlapData(String dataKey, String[] memberNums, BigDecimal value) {
		this.dataKey = dataKey;
		this.memberNums = memberNums;
		this.value = value;
	}

	/**
	 * Copies the member array, but the copy shares the same BigDecimal and data key.
	 */
	public static OlapData copy( OlapData olapData) {
		OlapData copied = null;
		if (olapData == null) {
			return copied;
		}

		String[] copiedMemberNums = null;
		if (olapData.memberNums != null) {
			copiedMemberNums = new String[olapData.memberNums.length];
			System.arraycopy(olapData.memberNums, 0, copiedMemberNums, 0, olapData.memberNums.length);
		}
		copied = new OlapData(olapData.dataKey, copiedMemberNums, olapData.value);

		return copied;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

	/**
	 * Transient, so it is rebuilt after deserialization. setMemberNums does not reset it.
	 */
	private transient String metaKey = null;
	/**
	 * Appends "!" after each number, so ["A","B"] gives "A!B!". Member numbers must be set before
	 * the first call, since the loop reads the array directly.
	 */
	public String calcMetaKey(){
		if (metaKey == null){
			StringBuilder str = new StringBuilder();
			for (String memberNumber : memberNums){
				str.append(memberNumber).append("!");
			}
			metaKey = str.toString();
		}
		return metaKey;
	}
}
