/*
 * Collects the outcome of one upgrade or check step: hint, warning and error messages, each
 * grouped under a category string, plus the old and new dimension ids and numbers, the view and
 * member details, and the two log entities. The static factories build a result holding one
 * message. Their short forms also fill the old and new dimension numbers from the category through
 * the two switch lookups. Results from several steps are combined with merge or checked with the
 * list helpers. Success means only that the error map is empty, and the text getters flatten the
 * maps into CRLF-terminated lines.
 */
package kd.epm.eb.business.easupgrade.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeDetail;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EASUpgradeResult implements IEASUpgradeResult
{
    /**
     * Returns a fresh instance on each call, and every factory below starts from it, so results
     * built by the factories share no state.
     */
    public static IEASUpgradeResult get(){
        return new EASUpgradeResult();
    }

    /**
     * A plain flag, false until set. Nothing else in this class reads it, so it does not affect
     * isSuccess or the message maps.
     */
    private boolean isUpgradeData = false;
    public void setUpgradeData(boolean upgradeData){
        this.isUpgradeData = upgradeData;
    }

    public boolean isUpgradeData(){
        return this.isUpgradeData;
    }

    /**
     * 维度管理日志表实体
     */
    private EasDataUpgradeLog easDataUpgradeLog;

    @Override
    public EasDataUpgradeLog getEasDataUpgradeLog() {
        return easDataUpgradeLog;
    }

    @Override
    public void setEasDataUpgradeLog(EasDataUpgradeLog easDataUpgradeLog) {
        this.easDataUpgradeLog = easDataUpgradeLog;
    }

    /**
     * 维度管理日志详细表实体
     */
    private EasDataUpgradeDetail easDataUpgradeDetail;

    @Override
    public EasDataUpgradeDetail getEasDataUpgradeDetail() {
        return easDataUpgradeDetail;
    }

    @Override
    public void setEasDataUpgradeDetail(EasDataUpgradeDetail easDataUpgradeDetail) {
        this.easDataUpgradeDetail = easDataUpgradeDetail;
    }

    /**
     * 旧维度ID
     */
    private String oldDimId = null;
    public void setOldDimId(String oldDimId){
        this.oldDimId = oldDimId;
    }
    public String getOldDimId(){
        return this.oldDimId;
    }

    /**
     * 旧维度编码
     */
    private String oldDimNumber = null;
    public void setOldDimNumber(String oldDimNumber){
        this.oldDimNumber = oldDimNumber;
    }
    public String getOldDimNumber(){
        return this.oldDimNumber;
    }

    /**
     * 新维度ID
     */
    private Long newDimId = null;
    public void setNewDimId(Long newDimId){
        this.newDimId = newDimId;
    }
    public Long getNewDimId(){
        return this.newDimId;
    }

    /**
     * 新维度编码
     */
    private String newDimNumber = null;
    public void setNewDimNumber(String newDimNumber){
        this.newDimNumber = newDimNumber;
    }
    public String getNewDimNumber(){
        return this.newDimNumber;
    }

    /**
     * 视图ID
     */
    private Long viewId = null;

    @Override
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    /**
     * 视图编码
     */
    private String viewNumber = null;

    @Override
    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public String getViewNumber() {
        return viewNumber;
    }

    /**
     * 视图名
     */
    private String viewName = null;

    @Override
    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    @Override
    public String getViewName() {
        return viewName;
    }

    /**
     * 旧维度值编码
     */
    private String unionId = null;

    @Override
    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    @Override
    public String getUnionId() {
        return unionId;
    }

    /**
     * 维度值编码
     */
    private String memberNumber = null;

    @Override
    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    @Override
    public String getMemberNumber() {
        return memberNumber;
    }

    /**
     * 根据发起的资源标识进行解析 处理的维度
     * @param category 发起的资源标识
     * @return  处理的维度
     */
    public static String getDimensionNumber( String category){

        // Maps a category such as "upgrade-account" or "checker-account" to a new system dimension
        // number, treating the checker and upgrade prefixes alike. Null returns here because
        // switching on a null String throws NullPointerException, and an unknown category falls to
        // default and also returns null. Example: "checker-period" gives the
        // SysDimensionEnum.BudgetPeriod number.
        if (category == null) {
            return null;
        }
        String dimNumber = null;
        switch (category) {
            case "checker-entity":
            case "upgrade-entity":
                dimNumber = SysDimensionEnum.Entity.getNumber();
                break;
            case "checker-consolidation":
            case "upgrade-consolidation":
                dimNumber = SysDimensionEnum.Entity.getNumber();
                break;
            case "checker-account":
            case "upgrade-account":
                dimNumber = SysDimensionEnum.Account.getNumber();
                break;
            case "checker-period":
            case "upgrade-period":
                dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                break;
            case "checker-scenario":
            case "upgrade-scenario":
                dimNumber = SysDimensionEnum.DataType.getNumber();
                break;
            case "checker-version":
            case "upgrade-version":
                dimNumber = SysDimensionEnum.Version.getNumber();
                break;
            case "checker-currency":
            case "upgrade-currency":
                dimNumber = SysDimensionEnum.Currency.getNumber();
                break;
            case "checker-element":
            case "upgrade-element":
                dimNumber = SysDimensionEnum.Metric.getNumber();
                break;
            default:
                break;
        }
        return dimNumber;
    }

    /**
     * 根据发起的资源标识进行解析 处理的维度
     * @param category 发起的资源标识
     * @return  处理的维度
     */
    public static String getOldDimensionNumber( String category){

        // Uses the same category keys as getDimensionNumber but returns fixed old dimension
        // numbers. For example, "upgrade-scenario" gives "BG_Scenario" here, while the new lookup
        // gives the DataType number. A null or unknown category gives null.
        if (category == null) {
            return null;
        }
        String dimNumber = null;
        switch (category) {
            case "checker-entity":
            case "upgrade-entity":
                dimNumber = "BG_Organization";
                break;
            case "checker-consolidation":
            case "upgrade-consolidation":
                dimNumber = "BG_Consolidation";
                break;
            case "checker-account":
            case "upgrade-account":
                dimNumber = "BG_Account";
                break;
            case "checker-period":
            case "upgrade-period":
                dimNumber = "BG_Period";
                break;
            case "checker-scenario":
            case "upgrade-scenario":
                dimNumber = "BG_Scenario";
                break;
            case "checker-version":
            case "upgrade-version":
                dimNumber = "BG_Version";
                break;
            case "checker-currency":
            case "upgrade-currency":
                dimNumber = "BG_Currency";
                break;
            case "checker-element":
            case "upgrade-element":
                dimNumber = "BG_Element";
                break;
            default:
                break;
        }
        return dimNumber;
    }

    public static IEASUpgradeResult error(@NotNull String category, @NotNull String errorInfo){
        // The six-argument overload leaves both dimension numbers null, and they are then
        // overwritten here from the category. Example: "upgrade-currency" gives old "BG_Currency"
        // and the new SysDimensionEnum.Currency number. An unrecognised category leaves both null.
        IEASUpgradeResult result = error(category , errorInfo , null,null,null,null);
        // 设置默认维度
        result.setNewDimNumber(getDimensionNumber(category));
        result.setOldDimNumber(getOldDimensionNumber(category));
        return result;
    }

    public static IEASUpgradeResult error(@NotNull String category, @NotNull Throwable ex){
        // Unlike the String overload, this one derives no default dimension numbers from the
        // category, so both stay null. The throwable is stored as its stack trace text under the
        // category.
        return error(category, ex,null,null,null,null);
    }

    public static IEASUpgradeResult error(@NotNull String category, @NotNull String errorInfo,String oldDimId,String oldDimNumber,Long newDimId,String newDimNumber){
        IEASUpgradeResult result = get();
        result.setOldDimId(oldDimId);
        result.setOldDimNumber(oldDimNumber);
        result.setNewDimId(newDimId);
        result.setNewDimNumber(newDimNumber);
        // addErrorInfo drops the message when the category or the text is empty. A result built
        // that way holds no error, so isSuccess returns true.
        result.addErrorInfo(category , errorInfo);
        return result;
    }

    public static IEASUpgradeResult error(@NotNull String category, @NotNull Throwable ex,String oldDimId,String oldDimNumber,Long newDimId,String newDimNumber){
        IEASUpgradeResult result = get();
        result.setOldDimId(oldDimId);
        result.setOldDimNumber(oldDimNumber);
        result.setNewDimId(newDimId);
        result.setNewDimNumber(newDimNumber);
        // The stack trace text from CommonServiceHelper becomes the error message. If that text is
        // empty, the error is dropped just as in the String overload.
        result.addErrorInfo(category, CommonServiceHelper.getStackTraceStr(ex));
        return result;
    }

    public static IEASUpgradeResult run(@NotNull String category, @NotNull String runInfo){
        // Fills the default dimensions the same way as error(category, errorInfo). The message,
        // however, is stored as a hint in the run map, which isSuccess ignores.
        IEASUpgradeResult result = run(category , runInfo , null,null,null,null);
        // 设置默认维度
        result.setNewDimNumber(getDimensionNumber(category));
        result.setOldDimNumber(getOldDimensionNumber(category));
        return result;
    }

    public static IEASUpgradeResult run(@NotNull String category, @NotNull String warringInfo,String oldDimId,String oldDimNumber,Long newDimId,String newDimNumber){
        IEASUpgradeResult result = get();
        result.setOldDimId(oldDimId);
        result.setOldDimNumber(oldDimNumber);
        result.setNewDimId(newDimId);
        result.setNewDimNumber(newDimNumber);
        // Despite the parameter name, the text goes into the run (hint) map, not the warning map.
        result.addRunInfo(category , warringInfo);
        return result;
    }

    public static IEASUpgradeResult warring(@NotNull String category, @NotNull String warringInfo){
        // Stores the message as a warning and fills the default dimensions as the other short
        // factories do. Warnings, like hints, do not affect isSuccess.
        IEASUpgradeResult result = warring(category , warringInfo , null,null,null,null);
        // 设置默认维度
        result.setNewDimNumber(getDimensionNumber(category));
        result.setOldDimNumber(getOldDimensionNumber(category));
        return result;
    }

    public static IEASUpgradeResult warring(@NotNull String category, @NotNull String warringInfo,String oldDimId,String oldDimNumber,Long newDimId,String newDimNumber){
        IEASUpgradeResult result = get();
        result.setOldDimId(oldDimId);
        result.setOldDimNumber(oldDimNumber);
        result.setNewDimId(newDimId);
        result.setNewDimNumber(newDimNumber);
        result.addWarring(category , warringInfo);
        return result;
    }

    @Override
    public boolean isSuccess(){
        // Only errors count, so a result with warnings and hints but no error entries is
        // successful.
        return getErrors().isEmpty();
    }

    /**
     * Maps each category to its messages. ConcurrentHashMap.computeIfAbsent creates at most one
     * list per category even when adds run concurrently, and each list is a synchronized
     * LinkedList, so adds from several threads are not lost.
     */
    private final Map<String, List<String>> run = new ConcurrentHashMap<>();
    @Override
    public Map<String, List<String>> getRun() {
        return run;
    }
    @Override
    public void addRunInfo( String category , String runInfo){

        // A call with an empty category or empty text is silently ignored.
        if ((StringUtils.isNotEmpty(category) && StringUtils.isNotEmpty(runInfo))) {
            List<String> msg = getRun().computeIfAbsent(category, f -> Collections.synchronizedList(new LinkedList<>()));
            msg.add(runInfo);
        }

    }

    @Override
    public String getRunInfo(){
        return getInfo(getRun());
    }

    @Override
    public String getAllInfo(){
        // Builds the errors first, then the warnings, then the hints, each wrapped in its
        // localized prefix format. Sections with no text are left out, so a result with no
        // messages yields "". Sections are joined with no separator beyond the CRLF that ends each
        // line.
        StringBuilder msg = new StringBuilder();

        String errorInfo = getErrorsInfo();
        if( StringUtils.isNotEmpty(errorInfo) ){
            msg.append(ResManager.loadResFormat("错误:%1","AbstractEASBudgetUpgradeImpl_3","epm-eb-business",errorInfo));
        }

        String warringInfo = getWarringInfo();
        if( StringUtils.isNotEmpty(warringInfo) ){
            msg.append(ResManager.loadResFormat("警告:%1","AbstractEASBudgetUpgradeImpl_4","epm-eb-business",warringInfo));
        }

        String runInfo = getRunInfo();
        if( StringUtils.isNotEmpty(runInfo) ){
            msg.append(ResManager.loadResFormat("提示:%1","AbstractEASBudgetUpgradeImpl_5","epm-eb-business",runInfo));
        }

        return msg.toString();
    }

    private String getInfo(Map<String, List<String>> infoMap){
        StringBuilder msg = new StringBuilder();
        // Categories come out in ConcurrentHashMap iteration order, not insertion order, while
        // messages within a category keep the order they were added. Example: {"upgrade-entity":
        // ["a","b"]} yields "a\r\nb\r\n".
        for(Map.Entry<String, List<String>> entry : infoMap.entrySet() ){
            for( String _info : entry.getValue() ){
                msg.append(_info).append("\r\n");
            }
        }
        return msg.toString();
    }

    /**
     * 警告信息列表
     */
    private final Map<String,  List<String>> warring = new ConcurrentHashMap<>();
    @Override
    public Map<String, List<String>> getWarring() {
        return warring;
    }
    @Override
    public void addWarring(String category , String warringInfo){

        if ((StringUtils.isNotEmpty(category) && StringUtils.isNotEmpty(warringInfo))) {
            List<String> msg = getWarring().computeIfAbsent(category, f -> Collections.synchronizedList(new LinkedList<>()));
            msg.add(warringInfo);
        }

    }

    @Override
    public String getWarringInfo(){
        return getInfo(getWarring());
    }

    /**
     * 错误信息列表
     */
    private final Map<String,  List<String>> errors = new ConcurrentHashMap<>();
    @Override
    public Map<String, List<String>> getErrors() {
        return errors;
    }
    @Override
    public void addErrorInfo(String category , String errorInfo){

        // An empty category or empty text is ignored, so this method never records a blank error
        // that would turn isSuccess false.
        if ((StringUtils.isNotEmpty(category) && StringUtils.isNotEmpty(errorInfo))) {
            List<String> msg = getErrors().computeIfAbsent(category, f -> Collections.synchronizedList(new LinkedList<>()));
            msg.add(errorInfo);
        }

    }

    @Override
    public void addErrorInfo(String category , Throwable ex){
        // A null throwable or an empty category adds nothing. Otherwise the stack trace text goes
        // through the String overload and its empty checks.
        if((StringUtils.isNotEmpty(category) && ex != null)){
            addErrorInfo(category , CommonServiceHelper.getStackTraceStr(ex));
        }
    }

    @Override
    public String getErrorsInfo(){
        return getInfo(getErrors());
    }

    @Override
    public void merge(IEASUpgradeResult result){
        // A null argument does nothing. Otherwise the other result's hints, warnings and errors
        // are appended to this result's lists, each map separately and per category. The other
        // result is only read.
        if( result == null ){
            return;
        }

        //合并提示
        merge(result.getRun() ,  getRun());

        //合并警告
        merge(result.getWarring() , getWarring());

        //合并错误
        merge(result.getErrors() , getErrors());

    }

    private void merge(Map<String, List<String>> source, Map<String, List<String>> target){
        // A category missing from the target gets a new list sized to the incoming one. A list the
        // target already holds keeps its messages and has the new ones appended after them.
        if(source == null || source.isEmpty() || target == null) return;

        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            List<String> msg = target.computeIfAbsent(entry.getKey(), f -> new ArrayList<>(entry.getValue().size()));
            msg.addAll(entry.getValue());
        }
    }

    /**
     * 根据执行结果列表判断是否有错误信息
     * @param results   IEASUpgradeResult列表
     * @return  是否有错误(没有错误的返回true)
     */
    public static boolean isSuccess( List<IEASUpgradeResult> results ){
        if( results == null ){
            return true;
        }
        // An empty list also gives true, and the result is true only if every result has an empty
        // error map. The && short-circuits, so after the first failing result isSuccess is not
        // called on the rest.
        boolean checker = true;
        for( IEASUpgradeResult result : results  ){
            checker = checker && result.isSuccess() ;
        }
        return checker;
    }

    /**
     * 获取执行结果列表的错误信息
     * @param results 列表 IEASUpgradeResult
     * @return  错误信息
     */
    public static String getErrorsInfo( List<IEASUpgradeResult> results  ){
        if(results == null ){
            return "";
        }
        StringBuilder msg = new StringBuilder();
        for( IEASUpgradeResult result : results  ){
            // Each result's error text, already made of CRLF-terminated lines, is followed by a
            // comma, and the final comma is then trimmed. Example: two results with "x\r\n" and ""
            // give "x\r\n,". An empty list gives "".
            msg.append(result.getErrorsInfo()).append(',');
        }
        if( msg.length() > 0 ){
            msg.setLength(msg.length() - 1);
        }
        return msg.toString();
    }
}
