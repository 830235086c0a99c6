/*
 * Request object passed through budget control: it wraps an ICalcParameter and exposes the bill
 * data of whichever concrete type that parameter is. Entity number, entry id, business object,
 * object maps and operation are read by instanceof checks on the calc parameter and are null when
 * no branch matches. Bill id and number are delegated directly, so setCalcParameter must be called
 * before them. Each instance starts with its own manager, data manager, result and empty value
 * maps.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.ICalcParameter;
import kd.epm.eb.control.face.IControlManager;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUnitUtils;

public class ControlParameter implements IControlParameter, Serializable {

    private static final long serialVersionUID = -4874224819715764388L;


    public ControlParameter(){
    }

    /**
     * Builds a parameter already tagged with a global id; the no-argument form leaves it 0.
     */
    public ControlParameter(long globalId){
        this.globalId = globalId;
    }

    private long globalId = 0L;
    
    @Override
	public void setGlobalId(long globalId) {
    	this.globalId = globalId;
    }
    @Override
    public long getGlobalId() {
        return globalId;
    }

    private ICalcParameter calcParameter = null;

    @Override
    public void setCalcParameter(ICalcParameter calcParameter) {
        this.calcParameter = calcParameter;
    }

    @Override
    public ICalcParameter getCalcParameter() {
        return calcParameter;
    }

    /**
     * Created per instance and never replaced here, so switches set through the manager stay on
     * this parameter.
     */
    private IControlManager controlManager = new ControlManagerImpl();
    /**
     * 控制相关管理功能属性
     */
    @Override
    public IControlManager getControlManager() {
        return controlManager;
    }

    private IDataManager dataManager = new DataManagerImpl();
    /**
     * 数据相关管理功能属性
     */
    @Override
    public IDataManager getDataManager() {
        return dataManager;
    }

    private IControlResult result = new ControlResult();
    @Override
    public IControlResult getResult() {
        return result;
    }

    private BizUnitUtils bizUnitUtils = null;
    @Override
    public BizUnitUtils getBizUtils(){
        // Created on first use with this parameter and reused afterward; there is no
        // synchronization, so concurrent first calls may each create one.
        if(bizUnitUtils == null)
            bizUnitUtils = new BizUnitUtils(this);
        return bizUnitUtils;
    }
    @Override
    public String getEntityNumber() {
        // The checks run in order and the first type that matches supplies the value.
        if(getCalcParameter() instanceof CalcBizIdParameter) {
            return ((CalcBizIdParameter)getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcObjectParameter) {
            return ((CalcObjectParameter)getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcEntryIdParameter) {
            return ((CalcEntryIdParameter)getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcBizIdSetParameter) {
            return ((CalcBizIdSetParameter)getCalcParameter()).getEntityNumber();
        }
        return null;
    }

    @Override
    public String getBizId(){
        // Calls the calc parameter directly, so a null calc parameter raises NullPointerException.
        return getCalcParameter().getBizId();
    }

    @Override
    public String getEntryId(){
        // Only an entry-id parameter carries an entry id; every other type gives null, which
        // callers read as the whole bill.
        if(getCalcParameter() instanceof CalcEntryIdParameter) {
            return ((CalcEntryIdParameter)getCalcParameter()).getEntryId();
        }
        return null;
    }

    private String bizNo = null;
    @Override
    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }
    @Override
    public String getBizNo(){
        return bizNo;
    }

    @Override
    public String getBizNumber(){
        return getCalcParameter().getBizNumber();
    }

    @Override
    public DynamicObject getBizObj() {
        if(getCalcParameter() instanceof CalcObjectParameter) {
            return ((CalcObjectParameter)getCalcParameter()).getBizObj();
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> getBizObjMaps() {
        if(getCalcParameter() instanceof CalcObjectParameter) {
            // Supplied only by an object parameter; other types return null.
            return ((CalcObjectParameter)getCalcParameter()).getBizObjMaps();
        }
        return null;
    }

    @Override
    public String getOperation() {
        if(getCalcParameter() instanceof CalcBizIdParameter) {
            return ((CalcBizIdParameter)getCalcParameter()).getOperation();
        }else if(getCalcParameter() instanceof CalcObjectParameter) {
            return ((CalcObjectParameter)getCalcParameter()).getOperation();
        }else if(getCalcParameter() instanceof CalcEntryIdParameter) {
            // An entry-id parameter always reports the fixed operation "releaseEntry".
            return "releaseEntry";
        }
        return null;
    }

    @Override
    public void setOperation(String operation) {
        // Only bill-id and object parameters store an operation; for any other type the call
        // changes nothing.
        if(getCalcParameter() instanceof CalcBizIdParameter) {
            ((CalcBizIdParameter)getCalcParameter()).setOperation(operation);
        }else if(getCalcParameter() instanceof CalcObjectParameter) {
            ((CalcObjectParameter)getCalcParameter()).setOperation(operation);
        }
    }


    private boolean hasShareQuery = false;
    @Override
    public boolean isHasShareQuery(){
        return hasShareQuery;
    }
    @Override
    public void setHasShareQuery(boolean hasShareQuery){
        this.hasShareQuery = hasShareQuery;
    }

    private boolean hasAdjustCheck = false;
    /**
     * Starts empty; the setter stores the given map itself, replacing this one.
     */
    private Map<String, BigDecimal> adjustValueMap = new HashMap<String, BigDecimal>(16);

    @Override
    public boolean isHasAdjustCheck(){
        return hasAdjustCheck;
    }
    @Override
    public void setHasAdjustCheck(boolean hasAdjustCheck){
        this.hasAdjustCheck = hasAdjustCheck;
    }

    @Override
    public Map<String, BigDecimal> getAdjustValueMap(){
        return adjustValueMap;
    }

    @Override
    public void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap){
        this.adjustValueMap = adjustValueMap;
    }

    /**
     * Like the adjust map, it starts empty and the setter installs the caller's map.
     */
    private Map<String, BigDecimal> submitValueMap = new HashMap<String, BigDecimal>(16);

    @Override
    public Map<String, BigDecimal> getSubmitValueMap(){
        return submitValueMap;
    }

    @Override
    public void setSubmitValueMap(Map<String, BigDecimal> submitValueMap){
        this.submitValueMap = submitValueMap;
    }

    private boolean hasQueryActControlRule = false;
    @Override
    public boolean isHasQueryActControlRule(){
        return hasQueryActControlRule;
    }
    @Override
    public void setHasQueryActControlRule(boolean hasQueryActControlRule){
        this.hasQueryActControlRule = hasQueryActControlRule;
    }

    boolean isCheckIdempotent = false;

    @Override
    public boolean isCheckIdempotent() {
        return isCheckIdempotent;
    }
    @Override
    public void setCheckIdempotent(boolean isCheckIdempotent) {
        this.isCheckIdempotent = isCheckIdempotent;
    }

    private boolean hasQueryActControlRuleByBudOcc = false;
    @Override
    public boolean isHasQueryActControlRuleByBudOcc(){
        return hasQueryActControlRuleByBudOcc;
    }
    @Override
    public void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc){
        this.hasQueryActControlRuleByBudOcc = hasQueryActControlRuleByBudOcc;
    }


    private boolean isNeedMappingData = false;
    @Override
    public void setNeedMappingData(boolean isNeedMappingData){
        this.isNeedMappingData=isNeedMappingData;
    }

    @Override
    public boolean isNeedMappingData(){
        return this.isNeedMappingData;
    }

    private boolean isNotFillPeriod = false;
    @Override
    public void setNotFillPeriod(boolean isNotFillPeriod){
        this.isNotFillPeriod=isNotFillPeriod;
    }
    @Override
    public boolean isNotFillPeriod(){
        return this.isNotFillPeriod;
    }

    /**
     * Defaults to true, unlike the other query flags, which start false.
     */
    private boolean isQueryCentralized = true;
    @Override
    public boolean isQueryCentralized(){
        return this.isQueryCentralized;
    }

    @Override
    public void setQueryCentralized(boolean isQueryCentralized){
        this.isQueryCentralized = isQueryCentralized;
    }



}
