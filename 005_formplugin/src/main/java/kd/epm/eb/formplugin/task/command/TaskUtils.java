/*
 * Static query helpers that load task lists (eb_tasklist) and tasks (eb_task), either as maps
 * keyed by id or as id lists. Every method returns an empty result for a null builder or one
 * without filters, so none of them runs an unfiltered query.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class TaskUtils {

    /**
     * The default field list includes id and name, which TaskTreePanelDraw reads from each task
     * list.
     */
    public static Map<Long,DynamicObject> queryTaskList(QFBuilder builder) {
        return queryTaskList(builder,"id,name,number,datatype,version,year,bizmodel,catalog");
    }

    /**
     * Collectors.toMap throws on a repeated id. When the query returns null, the result is the
     * unmodifiable empty map.
     */
    public static Map<Long,DynamicObject> queryTaskList(QFBuilder builder, @NotNull  String fields) {
        if(builder==null || builder.getFilters().isEmpty()){
            return Collections.emptyMap();
        }
        Map<Long,DynamicObject> taskListMap = Collections.emptyMap();
        DynamicObjectCollection taskLists = QueryServiceHelper.query("eb_tasklist",fields,builder.toArrays());
        if(taskLists != null){
             taskListMap = taskLists.stream().collect(Collectors.toMap(taskList-> taskList.getLong("id"),
                    taskList -> taskList));
        }
        return taskListMap;
    }

    /**
     * Returns primary keys only, at most 100000, with no ordering given.
     */
    public static List<Object> queryTaskListId(QFBuilder builder) {
        if(builder==null || builder.getFilters().isEmpty()){
            return Collections.emptyList();
        }
        return QueryServiceHelper.queryPrimaryKeys("eb_tasklist",builder.toArrays(),null,100000);
    }

    public static Map<Long,DynamicObject> queryTask(QFBuilder builder) {
        // The default fields include tasklist.id, which links each task to its task list.
        return queryTask(builder,"id,name,number,taskseq,beginTime,deadline,modifydate,tasklist.id");
    }

    /**
     * Works like queryTaskList: a repeated id makes toMap throw, and a null query result gives the
     * unmodifiable empty map.
     */
    public static Map<Long,DynamicObject> queryTask(QFBuilder builder, @NotNull  String fields) {
        if(builder==null || builder.getFilters().isEmpty()){
            return Collections.emptyMap();
        }
        Map<Long,DynamicObject> taskMap = Collections.emptyMap();
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task",fields,builder.toArrays());
        if(tasks != null){
            taskMap = tasks.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        }
        return taskMap;
    }

    /**
     * Like queryTaskListId, it returns at most 100000 unordered primary keys.
     */
    public static List<Object> queryTaskIds(QFBuilder builder) {
        if(builder==null || builder.getFilters().isEmpty()){
            return Collections.emptyList();
        }
        return QueryServiceHelper.queryPrimaryKeys("eb_task",builder.toArrays(),null,100000);
    }

}
