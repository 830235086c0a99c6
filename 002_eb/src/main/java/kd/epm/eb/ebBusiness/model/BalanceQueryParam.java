/*
 * Collects the conditions for a balance query: one or several organizations, account table, book
 * type, period, currency, selected fields, group-by fields and, per account, the assist-value
 * combinations to filter on. It only stores values. The constructor creates the collections and
 * the getters hand them out live, so callers may add through either the getters or the add
 * methods. toString serializes the whole object to JSON.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class BalanceQueryParam implements Serializable{

	private static final long serialVersionUID = 2093735824375787582L;

	private List<String> selectors;

	private long orgId;

	//多公司主体数据
	private long[] orgIds;

	private long accountTableId;

	private long bookTypeId;

	private long periodId;

	private long currencyId;

	/**
	 * Maps an account id to a list of assist-type-to-value maps; an account present with an empty
	 * list was registered without any combination.
	 */
	private Map<Long,List<Map<String,Long>>> accountAssgrp ;

	private List<String> groupBys ;
	
	 //是否抵销
    private boolean isSubstractPL = false;
    
    //是否科目
    private boolean isSpecialAccount= true;
	
	
	
	/**
	 * Creates the three collections so the add methods never meet null; orgIds stays null until
	 * set.
	 */
	public BalanceQueryParam(){
		
    	selectors=new ArrayList<String>();
   	 	accountAssgrp =new HashMap<Long,List<Map<String,Long>>>();
   	 	groupBys =new ArrayList<String>();
	}

	public List<String> getSelector() {
		return selectors;
	}

	public void addSelector(String selector) {
		this.selectors.add(selector);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
		return accountAssgrp;
	}

	public void addAccountAssgrp(Long accountId,Map<String,Long> asstTypeValue) {
		 // getOrDefault yields a fresh list for a new account, and only the put calls below store
		 // it.
		 List<Map<String,Long>> list = accountAssgrp.getOrDefault(accountId, new ArrayList<Map<String,Long>>());
		 // Example: addAccountAssgrp(5, {}) stores 5 -> []; then (5, {a=1}) gives [{a=1}];
		 // repeating (5, {a=1}) changes nothing because an equal map is already listed.
		 if(list.isEmpty()&&asstTypeValue.isEmpty()) {
			 accountAssgrp.put(accountId, list);
		 }else {
			 if(!hasExit(list,asstTypeValue)) {
				 list.add(asstTypeValue);
			 }
			 accountAssgrp.put(accountId, list);
		 }
		
	}
	
	
	/**
	 * Uses Map.equals, so two maps match when they hold the same keys and values, in any order.
	 */
	private boolean hasExit( List<Map<String,Long>> list,Map<String,Long> asstTypeValue) {
		for (Map<String, Long> map : list) {
			if(map.equals(asstTypeValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the whole list for the account, with no duplicate check.
	 */
	public void setAccountAssgrp(Long accountId,List<Map<String, Long>> asstTypeValues) {
		accountAssgrp.put(accountId, asstTypeValues);
	}

	public List<String> getGroupBy() {
		return groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	@Override
	public String toString(){
		// Any serialization failure is rethrown as a KDException with the system error code.
		try{
			return JSONUtils.toString(this);
		}catch (Exception e){
			throw new KDException(BosErrorCode.systemError, e);
		}
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public long[] getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(long[] orgIds) {
		this.orgIds = orgIds;
	}

	public boolean isSubstractPL() {
		return isSubstractPL;
	}

	public void setSubstractPL(boolean isSubstractPL) {
		this.isSubstractPL = isSubstractPL;
	}

	public boolean isSpecialAccount() {
		return isSpecialAccount;
	}

	public void setSpecialAccount(boolean isSpecialAccount) {
		this.isSpecialAccount = isSpecialAccount;
	}
	
	
}
