/*
 * Serializable holder of control switches read by the budget control code, each with a plain
 * getter and setter. Defaults are standard mode and balance calculation on, and all other switches
 * off. validBalance and isDelEntry are boxed Booleans, so a setter can store null and the matching
 * getter then returns null.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.control.face.IControlManager;

public class ControlManagerImpl implements IControlManager, Serializable{

	private static final long serialVersionUID = 6652639400529280053L;

    /**
     * When true, related bills are traced through BOTP; when false, an extension path is used (see
     * the comment below).
     */
    private boolean standard = true;
	/**
	 * OOTB/标准=botp
	 * Face/扩展=自增恢复
	 */
	@Override
	public boolean isStandard() {
		return standard ;
	}
	@Override
	public void setStandard(boolean standard) {
		this.standard = standard;
	}


    private boolean returnBudget = false;
	/**
	 * 预算返还
	 */
	@Override
	public boolean isReturnBudget() {
		return returnBudget ;
	}
	@Override
	public void setReturnBudget(boolean returnBudget) {
		this.returnBudget = returnBudget;
	}

    private boolean isQueryBalance=false;
	/**
	 * 是否控制接口获取余额
	 */
	@Override
	public boolean isQueryBalance() {
		return isQueryBalance ;
	}
	@Override
	public void setQueryBalance(boolean isQueryBalance) {
		this.isQueryBalance = isQueryBalance;
	}

	private boolean calcBalance = true ;
    /**
     * 计算余额
     */
    @Override
	public boolean isCalcBalance() {
		return calcBalance ;
	}
	@Override
	public void setCalcBalance(boolean calcBalance) {
		this.calcBalance = calcBalance;
	}

    private boolean occupation = false ;
    /**
     * 是否占用
     */
    @Override
	public boolean isOccupation() {
		return occupation ;
	}
	@Override
	public void setOccupation(boolean occupation) {
		this.occupation = occupation;
	}

    private boolean execute = false ;
    /**
     * 是否执行
     */
    @Override
	public boolean isExecute() {
		return execute ;
	}
	@Override
	public void setExecute(boolean execute) {
		this.execute = execute;
	}

    private Boolean validBalance = false;
    /**
     * 是否显示预算余额及审核预算
     */
    @Override
	public Boolean isValidBalance() {
		return validBalance ;
	}
	@Override
	public void setValidBalance(Boolean validBalance) {
		this.validBalance = validBalance;
	}

    /**
     * The comment below gives the conditions a caller is expected to check before setting this
     * true.
     */
    private boolean isUserRequest = false;
    /**
     * true=用户方案为最外层方案，计算模型上有控制规则，且单据第一分录不为人员（费用报销）
     * false=其他方案，无法进行控制
     */
    @Override
	public boolean isUserRequest() {
       return isUserRequest ;
    }
    @Override
	public void setUserRequest(boolean isUserRequest){
        this.isUserRequest =isUserRequest;
    }

    private Boolean isDelEntry = false;
    /**
     * 是否删除分录
     */
    @Override
	public Boolean isDelentry(){
       return isDelEntry ;
    }
    @Override
	public void setDelEntry( Boolean isDelEntry){
        this.isDelEntry =isDelEntry;
    }

}
