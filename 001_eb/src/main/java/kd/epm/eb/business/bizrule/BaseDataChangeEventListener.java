/*
 * Singleton Guava EventBus subscriber that keeps caches consistent with base-data changes. Member
 * and property-value changes drop the model's cached rules and examine groups, and member changes
 * also clear data-lock caches. Rule execution log events are persisted. Handlers run only once the
 * instance is registered with an EventBus, and each @Subscribe method's parameter type selects
 * which posted events reach it.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.eventbus.Subscribe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.eventbus.event.RuleExeLogDetailEvent;
import kd.epm.eb.olap.impl.bizrule.RuleService;

public class BaseDataChangeEventListener {

    private static final Log log = LogFactory.getLog(BaseDataChangeEventListener.class);

    private BaseDataChangeEventListener() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class InnerClass {
        private static BaseDataChangeEventListener instance = new BaseDataChangeEventListener();
    }

    public static BaseDataChangeEventListener getInstance() {
        return BaseDataChangeEventListener.InnerClass.instance;
    }

    // 监听成员变动事件
    @Subscribe
    public void memberChangeListener(MemberChangeEvent event){
        log.info("监听到成员变动事件");
        RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
        ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
        // Unlike the property-value handler, member changes also reach the data-lock cache, which
        // receives the whole event rather than just the model id.
        DataLockService.getInstance().clearCache(event);
    }
    // 监听属性值变动事件
    @Subscribe
    public void propValueChangeListener(PropValueChangeEvent event){
        log.info("监听到属性值变动事件");
        RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
        ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
    }
    // 监听规则日志变化事件
    @Subscribe
    public void logDetailChangeListener(RuleExeLogDetailEvent event){
        RuleExecutionService.getInstance().insertOrUpdateLogDetail(event.getLogDetList());
    }



}
