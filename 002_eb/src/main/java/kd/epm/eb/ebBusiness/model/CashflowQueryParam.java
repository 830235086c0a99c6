/*
 * Collects the conditions for a cash flow query: organization, book type, period, currency, cash
 * flow item ids, selected and group-by fields, single assist values by type and, per cash flow
 * item, lists of assist-value combinations. Like the balance parameters, it only stores values,
 * creates its collections in the constructor and serializes itself to JSON in toString.
 */
package kd.epm.eb.ebBusiness.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class CashflowQueryParam{

    private List<String> selectors;

    private long orgId;

    private long bookTypeId;

    private long periodId;

    private long currencyId;

    private long[] cfitemIds;
    
    /**
     * Holds one value per assist type; setting a type again replaces its value.
     */
    private Map<String,Object> assgrps ;

	private List<String> groupBys ;
	
	private Map<Long,List<Map<String,Long>>> cfitemAssgrp;

    public CashflowQueryParam(){
    	selectors=new ArrayList<String>();
   	 	assgrps =new HashMap<String,Object>();
   	 	groupBys =new ArrayList<String>();
   	 	// Every collection exists after construction; cfitemIds stays null until set.
   	 	this.setCfitemAssgrp(new HashMap<Long,List<Map<String,Long>>>());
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

    public long[] getCfitemIds() {
        return cfitemIds;
    }

    public void setCfitemIds(long[] cfitemIds) {
        this.cfitemIds = cfitemIds;
    }
    
    public Map<String, Object> getAssgrp() {
		return assgrps;
	}

    //添加维度分类中的对应的成员，示例setAssgrp("vouchertype", "1315310235527573504")
	public void setAssgrp(String asstType,Object asstValue) {
		this.assgrps.put(asstType, asstValue);
	}


	public List<String> getGroupBy() {
		return groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

    @Override
    public String toString(){
        // Serialization failures surface as a KDException with the system error code.
        try{
            return JSONUtils.toString(this);
        }catch (Exception e){
            throw new KDException(BosErrorCode.systemError, e);
        }
    }




	public Map<Long,List<Map<String, Long>>> getCfitemAssgrp() {
		return cfitemAssgrp;
	}




	/**
	 * Replaces the whole map, so entries added earlier through addcfitemAssgrp are dropped.
	 */
	public void setCfitemAssgrp(Map<Long,List<Map<String, Long>>> cfitemAssgrp) {
		this.cfitemAssgrp = cfitemAssgrp;
	}
	
	public void addcfitemAssgrp(Long cfitemId,Map<String,Long> asstTypeValue) {
		 // Same rule as the balance version: a new item with an empty map is stored with an empty
		 // list, and a map equal to one already listed is not added twice.
		 List<Map<String,Long>> list = cfitemAssgrp.getOrDefault(cfitemId, new ArrayList<Map<String,Long>>());
		 if(list.isEmpty()&&asstTypeValue.isEmpty()) {
			 cfitemAssgrp.put(cfitemId, list);
		 }else {
			 if(!hasExit(list,asstTypeValue)) {
				 list.add(asstTypeValue);
			 }
			 // The put is needed because the default list for a new item is not in the map until
			 // stored here.
			 cfitemAssgrp.put(cfitemId, list);
		 }
		
	}
	
	private boolean hasExit( List<Map<String,Long>> list,Map<String,Long> asstTypeValue) {
		for (Map<String, Long> map : list) {
			if(map.equals(asstTypeValue)) {
				return true;
			}
		}
		return false;
	}

}
