package kd.epm.eb.control.impl.calc;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.lock.Lock;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 预算控制加锁基类：控制计算、释放、反关闭都在预算控制锁下执行
 */
public abstract class ControlLock extends LockHandler {

    /**
     * 控制参数
     */
    private IControlParameter parameter = null;

    public void setParameter(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    /**
     * 预算控制锁类型
     */
    @Override
    public String getLockType() {
        return Lock.LOCK_TYPE_CONTROL;
    }

    /**
     * Subclasses that keep their own log stats override this; the base class has none.
     */
    @Override
    public LogStats getStats() {
        return super.getStats();
    }
}
