/*
 * Collects timed log lines for one operation and renders them as one text block, headed by the tag
 * and the total time since construction. A timed entry measures the nanoseconds since the previous
 * timed entry. An untimed entry is stored without moving that mark. logTime keeps separate
 * wall-clock totals per key. Two optional lists, one of plain log strings and one of ControlLog
 * entries, stay null until their setters are called.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LogStats implements Serializable {

    private static final long serialVersionUID = 4889400904164924048L;

    /**
     * 日志项
     */
    private List<LogItem> items = Collections.synchronizedList(new LinkedList<>());

    /**
     * 日志标题
     */
    private String tag;

    /**
     * 创建时间
     */
    private long begin;

    /**
     * 最后时间
     */
    private long end;

    public LogStats(String tag) {
        this.begin = System.nanoTime();
        this.end = this.begin;
        this.tag = tag;
    }

    public void add(String logStr) {
        this.add(logStr, true);
    }

    /**
     * 打印自定义日志并且不记时
     * @param logStr
     */
    public void addInfo(String logStr) {
        this.add(logStr, false);
    }

    public void add(String logStr, boolean showTime) {
        // Null or blank text is ignored and does not move the end mark.
        if (logStr == null || logStr.trim().length() == 0) {
            return;
        }

        // The item takes the current end mark as its start. Example: created at 0 ms, add("a") at
        // 3 shows 3ms; addInfo("b") at 5 shows no time; add("c") at 8 shows 5ms, measured from
        // "a".
        LogItem item = new LogItem(logStr, showTime, end);
        this.items.add(item);
        if (showTime) {
            this.end = item.getTime();
        }
    }

    @Override
    public String toString() {
        StringBuilder log = new StringBuilder();
        if (tag != null) {
            log.append(tag).append("\r\n");
        }

        // The total runs from construction to this call, so every toString shows a larger figure.
        log.append("all-use-time = ").append(LogUtils.use(begin)).append("ms.").append("\r\n");

        // The loop runs over a copy, so entries added while the text is being built cannot disturb
        // it.
        List<LogItem> _logs = new ArrayList<>(this.items);
        for (LogItem item : _logs) {
            log.append(item.toString()).append("\r\n");
        }

        return log.toString();
    }

    public static class LogItem implements Serializable {
        private String logStr;
        private boolean showTime;
        private long time;
        private long before;

        public LogItem(String logStr, boolean showTime, long before) {
            this.logStr = logStr;
            this.showTime = showTime;
            this.before = before;
            this.time = System.nanoTime();
        }

        public long getTime() {
            return time;
        }

        public String toString() {
            if (showTime) {
                return logStr + "; use = " + LogUtils.use(before, time) + "ms.";
            } else {
                return logStr;
            }
        }
    }

    private Map<String, Long> useTime = new HashMap<>(10);

    /**
     * 用于记录一段时间的执行时间
     * 在新的调用，前一段的时间就被记录下来了
     */
    private Map<String, Long> startTime = new HashMap<>(10);

    private String prev = null;

    public void logTime(String logKey) {
        //打印前一个的时间
        if (prev != null) {
            // Example: logTime("x") at 0 ms, then "y" at 40, "x" at 100 and "z" at 130 leave x at
            // 40+30=70 and y at 60. The latest key is not counted until the next call.
            Long _useTime = System.currentTimeMillis() - startTime.get(prev);
            Long oldUseTime = useTime.get(prev);
            if (oldUseTime != null) {
                _useTime += oldUseTime;
            }
            useTime.put(prev, _useTime);
        }

        startTime.put(logKey, System.currentTimeMillis());
        prev = logKey;
    }

    private List<String> logs=null;

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        if (logs != null) {
            this.logs = logs;
        } else {
            // Passing null installs a new synchronized list with capacity 100, so the field is not
            // left null.
            this.logs = Collections.synchronizedList(new ArrayList<>(100));
        }
    }

    private List<ControlLog> controllogs=null;

    public List<ControlLog> getControllogs() {
        return controllogs;
    }

    public void setControllogs(List<ControlLog> controllogs) {
        if (controllogs != null) {
            this.controllogs = controllogs;
        } else {
            this.controllogs = Collections.synchronizedList(new ArrayList<>(100));
        }
    }

    /**
     * 是否需要记录智能预警明细信息
     * @return
     */
    public static boolean isNeedDetailLog(LogStats stats){
        // The setter never stores null, so this is true for any stats object whose setControllogs
        // has been called, with any argument.
        return stats != null && stats.getControllogs() != null;
    }
}
