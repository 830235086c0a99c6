/*
 * Writes info lines with a fixed prefix and the milliseconds since the last line, the constructor,
 * or setPreTime.
 */
package kd.epm.eb.common.utils;

import kd.bos.logging.Log;

public class LogHelper {

    private String fixedSign;

    private Log log;

    private long preTime;

    public LogHelper(Log log) {
        this.log = log;
        preTime = System.currentTimeMillis();
    }
    public LogHelper(String fixedSign, Log log) {
        this(log);
        this.fixedSign = fixedSign;
    }

    /**
     * 重置时间记录值
     * @param preTime
     */
    public void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    public void setFixedSign(String fixedSign) {
        this.fixedSign = fixedSign;
    }

    public void addInfoLog(String message){
        long now = System.currentTimeMillis();
        // Example: with sign "load", preTime 1000 and now 1250, the line is "load:step:250", and
        // 1250 becomes the new baseline.
        log.info(fixedSign + ":" + message + ":" + (now-preTime));
        preTime = now;
    }

}
