/*
 * Singleton service that reads a scheme's stored robot process and records one robot execution
 * task. getProcessIdAndCode splits the stored process text into an id and code pair. addTask
 * generates a task id, logs the call, saves a running task-log row of type RPA through
 * RpaTaskLogDao, and returns that id.
 */
package kd.epm.eb.business.rpa;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.utils.StringUtils;

/**
 * RPA 机器人流程与任务.
 */
public class RpaService {

    private static final Log log = LogFactory.getLog(RpaService.class);

    private static final RpaService INSTANCE = new RpaService();

    private RpaService() {
    }

    public static RpaService getInstance() {
        return INSTANCE;
    }

    /**
     * 方案上保存的机器人流程为 JSON（id、number），取流程 id 和编码；不是 JSON 时两者都取原值.
     */
    public Pair<String, String> getProcessIdAndCode(String rpaProcess) {
        // Empty input gives a pair of two empty strings, not null.
        if (StringUtils.isEmpty(rpaProcess)) {
            return Pair.of("", "");
        }
        String text = rpaProcess.trim();
        // Only text that starts with a brace after trimming is parsed as JSON. Anything else is
        // used for both halves, so " P01 " gives (P01, P01).
        if (text.startsWith("{")) {
            Map<String, Object> process = SerializationUtils.fromJsonString(text, Map.class);
            Object id = process.get("id");
            // The code is read from number and falls back to code. A missing id or code becomes an
            // empty string, so {"id":7} gives ("7", "").
            Object code = process.get("number") != null ? process.get("number") : process.get("code");
            return Pair.of(id == null ? "" : id.toString(), code == null ? "" : code.toString());
        }
        return Pair.of(text, text);
    }

    /**
     * 为机器人创建执行任务：记录任务及导出的文件，由机器人按任务取文件执行.
     */
    public String addTask(String processCode, String robot, String downloadFile, List<String> fileNames, RpaScheme rpaScheme) {
        String taskId = DBServiceHelper.genStringId();
        // A null file list writes an empty files part, so the message keeps all four keys.
        String message = String.format("process=%s;robot=%s;file=%s;files=%s", processCode, robot, downloadFile,
                fileNames == null ? "" : String.join(",", fileNames));
        log.info("rpa add task:" + taskId + "," + message);
        // The log row's taskid is the generated id, with status running and log type RPA.
        RpaTaskLogDao.getInstance().saveTaskLog(taskId, message, "running", rpaScheme, RpaConstants.RpaLogType.RPA);
        return taskId;
    }
}
