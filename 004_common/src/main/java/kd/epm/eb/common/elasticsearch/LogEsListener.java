/*
 * Lazily created singleton subscriber for a Guava EventBus; for each OlapDataBusinessEvent it logs
 * the event id and hands the event to OlapDataAuditService.
 */
package kd.epm.eb.common.elasticsearch;

import com.google.common.eventbus.Subscribe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *@description 操作日志，插入ES监听
 */
public class LogEsListener {
    private static final Log log = LogFactory.getLog(LogEsListener.class);

  private static class InnerClass {
        private static LogEsListener instance = new LogEsListener();
   }

    public static LogEsListener getInstance() {
        return InnerClass.instance;
   }

    /**
     * Private, so the holder class creates the only instance.
     */
    private LogEsListener() {
    }

  @Subscribe
    public void logEsListen(OlapDataBusinessEvent event) {
        log.debug("audit_log consume message: " + event.getEventId());
        //新增业务操作日志
       OlapDataAuditService.getInstance().insertDoc(event);
   }

}
