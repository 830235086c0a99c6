/*
 * Holds the shared state of one upgrade: the EAS schema taken from the param at creation, plus one
 * RunParameter and one RunData built with the context. These are kept for the context's life.
 * Checkers and steps reach them through the getters and all work on the same instances.
 */
package kd.epm.eb.business.easupgrade.impl.context;

import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunParameter;

import org.jetbrains.annotations.NotNull;

/**
 * EAS升级上下文实现类
 * 提供EAS升级过程中需要用到的上下文信息
 */
public class EASUpgradeContext implements IEASUpgradeContext {

    /**
     * 创建升级上下文
     * @param param EAS升级参数
     * @return 升级上下文
     */
    public static IEASUpgradeContext of(IEASUpgradeParam param) {
        // Fails fast with an explicit message instead of failing later inside getEASSchema().
        if (param == null)
            throw new NullPointerException("param is null.");

        // Only the schema is taken from the param; the param itself is not kept.
        return new EASUpgradeContext(param.getEASSchema());
    }

    // EAS模式
    private final IEASSchema easSchema;

    /**
     * 构造函数
     * @param easSchema EAS模式
     */
    private EASUpgradeContext(@NotNull IEASSchema easSchema) {
        this.easSchema = easSchema;
    }

    /**
     * 获取EAS模式
     * @return EAS模式
     */
    @Override
    public IEASSchema getEASSchema() {
        return easSchema;
    }

    // 运行参数
    private final IRunParameter runParam = new RunParameter();

    /**
     * 获取运行参数
     * @return 运行参数
     */
    @Override
    public IRunParameter getRunParam() {
        return runParam;
    }

    // 运行数据
    private final IRunData runData = new RunData();

    /**
     * 获取运行数据
     * @return 运行数据
     */
    @Override
    public IRunData getRunData() {
        return runData;
    }
}
