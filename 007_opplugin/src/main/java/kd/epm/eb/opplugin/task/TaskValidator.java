/*
 * Validates budget tasks (eb_task) by adding date, dependency-cycle and report-template checks to
 * the inherited number and name checks. validate runs the base checks first, then checkTime,
 * checkRely and checkRefTemplate. Each of these three throws KDBizException at the first failing
 * row. The number and name hooks are narrowed to the task's own pack (tasklist), and a blank
 * number gets a generated one before its rule check. The cycle check loads each pack's tasks once
 * from BgTaskServiceHelper's cache and walks the dependencies depth-first from every batch task
 * that has any.
 */
package kd.epm.eb.opplugin.task;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;

public class TaskValidator extends AbstractBgValidator {

    @Override
    public void validate(){
        super.validate();
        checkTime();
        checkRely();
        checkRefTemplate();
    }

    @Override
    protected void setEntityInfo() {
        // Form key that the inherited number and name checks query against.
        setEntityNumber("eb_task");
    }

    @Override
    protected String checkNumberRule(DynamicObject obj) {
        //如果编码为空，设置编码
        if(obj != null){
            if(StringUtils.isEmpty(obj.getString("number"))){
                // Written into the entity itself, so the generated number is the one that gets
                // saved; for example, epoch millisecond 1000 gives BgTask-1000.
                obj.set("number", "BgTask"+"-"+ System.currentTimeMillis());
            }
        }
        return super.checkNumberRule(obj);
    }

    @Override
    protected boolean checkNumber(String entityNumber, DynamicObject obj) {
        if (StringUtils.isEmpty(entityNumber) || obj == null) {
            return true;
        }
        Long id = obj.getLong("id");
        Long taskPackId = obj.getLong("tasklist.id");
        String number = obj.getString("number");

        QFBuilder builder = new QFBuilder();
        // Because the filter is scoped to the pack, the same number may appear in different packs.
        builder.add(new QFilter("tasklist", "=", taskPackId));
        builder.add(new QFilter("number", "=", number));

        // Unlike the base hook, this passes the id as a Long together with the filter array.
        return NumberCheckUtils.checkNumberExist(getEntityNumber(), builder.toArrays(), id);
    }

    //检查时间
    protected void checkTime(){
        DynamicObject task = null;
        Long taskId = null;
        Date begin = null;
        Date deadline = null;
        // Time of day is cleared from today and from both task dates, so every comparison below is
        // by calendar day.
        Date currDate = CalendarHelper.clearTime(new Date());
        ExtendedDataEntity[] datas =this.getDataEntities();
        // Unlike the base checks, this throws at the first bad row instead of collecting messages.
        for(ExtendedDataEntity data: datas){
            task = data.getDataEntity();
            taskId = task.getLong("id");
            begin = CalendarHelper.clearTime(task.getDate("begintime"));
            deadline = CalendarHelper.clearTime(task.getDate("deadline"));
            // An id of 0 means a new task. An existing task is checked against its deadline, its
            // original start date and today.
            if(!taskId.equals(0L)){
                if(deadline.compareTo(begin) < 0)
                {throw new KDBizException(ResManager.loadKDString("结束日期不能小于起始日期" ,"TaskValidator_1",  "epm-eb-opplugin", new Object[] {}));}
                Date oldBegin = getOldBeginTime(taskId);
                //新的开始日期同时小于原开始日期和当前日期，则不允许。
                if(begin.compareTo(currDate) < 0 && begin.compareTo(oldBegin) < 0){
                    throw new KDBizException(ResManager.loadKDString("新开始日期不能同时小于开始日期和当前日期" ,"TaskValidator_0",  "epm-eb-opplugin", new Object[] {}));
                }
            }else {
                if(deadline.compareTo(begin) < 0)
                {throw new KDBizException(ResManager.loadKDString("结束日期不能小于起始日期" ,"TaskValidator_1",  "epm-eb-opplugin", new Object[] {}));}
                if(begin.compareTo(currDate) < 0)
                {throw new KDBizException(ResManager.loadKDString("开始日期不能小于当前日期" ,"TaskValidator_2",  "epm-eb-opplugin", new Object[] {}));}
            }
        }
    }

    /*查询原来开始日期*/
    protected Date getOldBeginTime(Long taskId){
        DynamicObject oldTask = QueryServiceHelper.queryOne("eb_task", "id,number,begintime", new QFilter[]{new QFilter("id", "=", taskId)});
        // Returns null when no stored task has this id.
        if(oldTask != null) {return oldTask.getDate("begintime");}
        return null;
    }


    /**
     * 检查循环依赖
     */
    protected void checkRely(){
        ExtendedDataEntity[] datas =this.getDataEntities();
        if(datas == null || datas.length == 0){ return;}
        Long taskPackId = 0L;
        DynamicObject _task = null;
        DynamicObjectCollection _relys = null;


        Map<Object, Map<Object, DynamicObject>> taskPackMap = new HashMap<>();
        Map<Object, DynamicObject> taskMap = null;

        for(ExtendedDataEntity data: datas){
            _task = data.getDataEntity();
            _relys = _task.getDynamicObjectCollection("relytasks");
            if(_relys == null || _relys.isEmpty()){
                continue;
            }
            // Only tasks with at least one dependency get this far.
            taskPackId = _task.getDynamicObject("tasklist").getLong("id");

            taskMap = taskPackMap.get(taskPackId);
            // The pack map is loaded at most once per pack in each call, and every later task of
            // the same pack reuses it.
            if(taskMap == null){
                taskMap = new HashMap<>();
                taskPackMap.put(taskPackId, taskMap);
                // Only id and relytasks are loaded, because the walk reads nothing else.
                Map<Object, DynamicObject> _tmpMap = BgTaskServiceHelper.loadFromCache(taskPackId, "id, relytasks");
                if(_tmpMap != null) {taskMap.putAll(_tmpMap);}
            }
            // The root is the batch entity with its unsaved relytasks, while its dependencies are
            // looked up in the pack map. Each root starts with an empty visited set.
            checkRely(_task, null, taskMap, new HashSet<Long>());
        }

    }




    /**
     * Depth-first walk along relytasks. Meeting an id that is already on the visited set means a
     * cycle. A task leaves the set on the way back, so a shared dependency reached by two paths is
     * not a cycle.
     */
    private void checkRely(DynamicObject task, DynamicObject parent, Map<Object, DynamicObject> taskMap, Set<Long> taskIds){
        // A dependency missing from the pack map arrives as null and ends that path.
        if(task == null || taskMap == null || taskIds == null){ return;}
        // For example, if A relies on B and B relies on A, the walk from A reaches A again with
        // parent B, so the message names B's number and name.
        if(taskIds.contains(task.getLong("id"))){
            if(parent != null)
            {throw new KDBizException(ResManager.loadResFormat("当前任务与  (%1 : %2) 的任务存在循环依赖，请检查", "TaskValidator_7", "epm-eb-opplugin", parent.getString("number"), parent.getString("name")));
            }else
            {throw new KDBizException(ResManager.loadKDString("当前任务存在循环依赖，请检查", "TaskValidator_5", "epm-eb-opplugin", new Object[] {}));}
        }

        taskIds.add(task.getLong("id"));
        DynamicObjectCollection relys = task.getDynamicObjectCollection("relytasks");
        DynamicObject _rely  = null;
        for(DynamicObject rely: relys){
            // Each relytasks row holds the dependency in fbasedataid, and its id is resolved
            // through the pack map.
            _rely = taskMap.get(rely.getDynamicObject("fbasedataid").getLong("id"));
            checkRely(_rely, task, taskMap, taskIds);
        }
        taskIds.remove(task.getLong("id"));
    }


    @Override
    protected boolean checkName(DynamicObject obj) {
        // For null or blank names, the base checkName records a message and does not call this
        // hook.
        if(obj == null){throw new NullPointerException("dynamic Object is null.");}
        Long id = obj.getLong("id");
        Long taskPackId = obj.getLong("tasklist.id");
        String name = obj.getString("name");
        if(StringUtils.isEmpty(name)){throw new NullPointerException("name is null.");}

        boolean check = false;
        QFBuilder builder = new QFBuilder();
        // New tasks clash on the same name in the same pack; saved tasks clash only with another
        // task of the same name in the same pack.
        if(id == null || id == 0){
            builder.add(new QFilter("tasklist", "=", taskPackId));
            builder.add(new QFilter("name", "=", name));
            check = QueryServiceHelper.exists("eb_task", builder.toArrays());
        }else{
            builder.add(new QFilter("tasklist", "=", taskPackId));
            builder.add(new QFilter("name", "=", name));
            // For example, saving task 7 passes when the only match is task 7. A single match with
            // id 9, or two or more matches, counts as a clash.
            DynamicObjectCollection result = QueryServiceHelper.query("eb_task", "id", builder.toArrays());
            if(result == null || result.size() == 0){
                check = false;
            }else if(result.size() == 1){
                // The stored id is a long, so id is unboxed and the values are compared.
                check = id != result.get(0).getLong("id");
            }else{
                check = true;
            }
        }

        return check;
    }

    /*关联报表模板不能为空*/
    protected void checkRefTemplate(){
        DynamicObject task = null;
        ExtendedDataEntity[] datas = this.getDataEntities();
        for(ExtendedDataEntity data: datas){
            task = data.getDataEntity();
            // A null or empty entryentity collection on any row stops the whole save.
            if(task.getDynamicObjectCollection("entryentity") == null || task.getDynamicObjectCollection("entryentity").isEmpty()){
                throw new KDBizException(ResManager.loadKDString("请选择关联报表模板", "TaskValidator_6", "epm-eb-opplugin", new Object[] {}));
            }
        }
    }
}
