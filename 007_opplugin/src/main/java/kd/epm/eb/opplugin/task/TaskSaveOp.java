/*
 * Save plug-in for budget tasks: it registers TaskValidator, fills in missing sequence numbers and
 * passes date changes on to tasks that depend on the saved ones. Before the transaction, each task
 * with taskseq 0 gets the next number in its task pack. isDepend then reads t_eb_taskrely to find
 * the tasks that rely on the saved task and hands each one to BgTaskServiceHelper.updateTaskTime.
 * The max sequence and the cached pack list are reset whenever consecutive tasks belong to
 * different packs, so a pack that comes back later in the batch is queried again. After the
 * transaction, whatever updateTaskTime put into upTasks is saved in one call.
 */
package kd.epm.eb.opplugin.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;

public class TaskSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The number, name, date, dependency and template checks for this save all come from
        // TaskValidator.
        e.addValidator(new TaskValidator());
    }

    /**
     * Filled through updateTaskTime during beforeExecuteOperationTransaction and saved in
     * afterExecuteOperationTransaction. It belongs to the plug-in instance and nothing here clears
     * it.
     */
    private List<DynamicObject> upTasks = new ArrayList<DynamicObject>();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //序号为空时，按任务包内的最大序号设置序号。
        DynamicObject[] tasks = e.getDataEntities();
        if(tasks != null){
            // maxseq is queried anew whenever the batch moves to another pack, at that pack's first
            // task with seq 0. For example, a queried value of 5 gives three new tasks of the pack
            // the numbers 5, 6 and 7.
            int maxseq = 0;
            Long taskPackId = null;
            DynamicObject[] _tasks = null;
            for (DynamicObject task: tasks){
                long curPackId = task.getLong("tasklist.id");
                // taskPackId is a Long and curPackId a long, so this comparison unboxes and
                // compares the values, not the references.
                if(taskPackId != null && taskPackId != curPackId){
                    _tasks = null;
                    maxseq = 0;
                }
                taskPackId = curPackId;
                if(task.getInt("taskseq") == 0){
                    // After the first new task of a run, maxseq is at least 1, so the query
                    // happens once for each run of same-pack tasks.
                    if(maxseq == 0){
                        maxseq = BgTaskServiceHelper.queryMaxSeq(task.getDynamicObject("tasklist").getLong("id"));
                    }
                    task.set("taskseq", maxseq++);
                }
                // The pack's task list is loaded once and then reused for every later task of the
                // same pack in the batch.
                _tasks = isDepend(tasks, task.getLong("id"), taskPackId, _tasks);
            }
        }
    }

    private DynamicObject[] isDepend(DynamicObject[] tasks, Long taskId, Long taskPackId, DynamicObject[] _tasks) {

            DBRoute eb = DBRoute.of("epm");
            // Rows whose fbasedataid is this task give, in fid, the tasks that rely on it. The
            // try-with-resources closes the DataSet.
            try(DataSet rst = DB.queryDataSet("updateTask", eb, "select fid from t_eb_taskrely where fbasedataid = ?", new Object[]{taskId})
            ) {
                if(_tasks == null){
                    _tasks = BgTaskServiceHelper.load(taskPackId);
                    if(_tasks != null){
                        // Loaded copies are replaced by the batch entities with the same id, so
                        // the dependency maps see this save's new dates and sequence numbers.
                        for (int i = 0, in = _tasks.length; i<in; i++)
                        {for (int j = 0, jn=tasks.length; j<jn; j++)
                        {if(_tasks[i].getLong("id") == tasks[j].getLong("id")){
                            _tasks[i] = tasks[j];
                            break;
                        }}}

                    }
                }

                if(_tasks != null && _tasks.length > 0){
                    // Both maps are rebuilt from _tasks on every call, even when the pack list
                    // itself is reused.
                    Map<Long, DynamicObject> taskMap = BgTaskServiceHelper.getTaskMap(_tasks);
                    Map<Long, Set<Long>> refMap = BgTaskServiceHelper.getRefMap(_tasks);


                    Row row = null;
                    DynamicObject _refTask = null;
                    while (rst.hasNext()){
                        row = rst.next();
                        // A fid that is not among the pack's loaded tasks yields null here, and
                        // that null is passed on as it is.
                        _refTask = taskMap.get(row.getLong("fid"));
                        BgTaskServiceHelper.updateTaskTime(_refTask, refMap, taskMap, upTasks);
                    }
                }
            }


        // Returned so that the caller can hand the same list back for the next task of this pack.
        return _tasks;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if(upTasks != null && !upTasks.isEmpty())
        {SaveServiceHelper.save(upTasks.toArray(new DynamicObject[upTasks.size()]));}

    }

}
