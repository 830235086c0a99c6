package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;

/**
 * 预算控制模块，前端调用接口入口
 */
public interface IBgControlCaller {
    
    /**
     * bgData carries the business data to check. checkbzrules names the control rules to apply.
     */
    public IControlResult requestBudget(String entityNumber, String bgData, String checkbzrules);

    /**
     * 申请预算，占预算
     *
     * @param bizObj 业务对象
     * @param operation 操作类型
     */
    public IControlResult requestBudget(DynamicObject bizObj, String operation);
    /**
     * Same arguments as requestBudget(DynamicObject, String), taking a single business object and
     * an operation.
     */
    public IControlResult requestBudgetUser(DynamicObject bizObj, String operation);
    
    /**
     * The array form takes several business objects with one operation.
     */
    public IControlResult requestBudget(DynamicObject[] bizObj, String operation);

    public IControlResult requestBudget(DynamicObject bizObj, String operation, String checkbzrules);

    /**
     * 占预算
     *  @param bizObjMaps 业务对象
     * @param operation  操作类型
     * @param isControl 是否控制
     */
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean isControl);

    /**
     * 执行预算
     *  @param bizObjMaps 业务对象
     * @param operation  操作类型
     * @param isControl 是否控制
     */
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean isControl);
    
    /**
     * 特殊预算
     *  @param bizObj
     * @param operation
     */
    public IControlResult specialBudget(DynamicObject bizObj, String operation);

    /**
     * This overload identifies the data by entity number and bgData rather than by business object
     * maps.
     */
    void returnBudget(String entityNumber, String bgData, String checkbzrules);

    /**
     * 退还预算
     *
     * @param bizObjMaps 业务对象
     */
    void returnBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * Closes budget for the given data, following the same argument pattern as returnBudget.
     */
    void closeBudget(String entityNumber, String bgData, String checkbzrules);

    void closeBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 重新打开预算
     *
     * @param entityNumber
     * @param bgData
     * @param checkbzrules
     */
    void reopenBudget(String entityNumber, String bgData, String checkbzrules);

    void reopenBudget(List<Map<String, Object>> bizObjMaps);

    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bgData);

    /**
     * 查询业务实体的预算余额
     *
     * @param dataEntity 业务实体
     * @return List<IBudgetBalance> IBudgetBalance列表
     */
    public Collection<IBudgetBalance> queryBalance(DynamicObject dataEntity);

    /**
     * 查询预算余额
     *
     * @param bizObjMaps 业务对象
     * @return List<IBudgetBalance> IBudgetBalance列表
     */
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps);

    /**
     * 预算余额查询
     *
     * @param orgId   业务组织 组织ID
     * @param params  查询条件
     * @param selects 显示字段 字段集合
     * @return List<IBudgetBalance> IBudgetBalance列表
     */
    public Collection<IBudgetBalance> queryBalance(Long orgId, List<Map<String, String>> params, Collection<String> selects);

    /**
     * Checks the business entity against the budget for the given operation and returns the
     * result.
     */
    public IControlResult isBeyond(DynamicObject bizEntity, String operation);

    /**
     * Takes the same entity number, data and rule arguments as the other string-based calls.
     */
    void releaseEntryBudget(String entityNumber, String bgData, String checkbzrules);

    /**
     * 预算回滚
     *
     * @param entityNumber
     * @param bgData
     * @param checkbzrules
     */
    void budgetRollBack(String entityNumber, Set<String> bgData, String checkbzrules);

    /**
     * 单据控制成功，恢复状态
     *
     * @param entityNumber
     * @param bgData
     * @param checkbzrules
     */
    void requestSuccess(String entityNumber, Set<String> bgData, String checkbzrules);
}
