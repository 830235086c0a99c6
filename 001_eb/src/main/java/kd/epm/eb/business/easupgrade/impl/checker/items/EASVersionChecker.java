/*
 * Checks that the EAS budget version dimension can be migrated. Two conditions apply: the synced
 * T_MBG_BGVERSION table must exist, and the BG_Version dimension must have at least one referenced
 * member in the current EAS schema. When the inherited existTables returns false, check() stops
 * before the member lookup. The schema id comes from the context, so the context must already hold
 * the schema when check() runs.
 */
package kd.epm.eb.business.easupgrade.impl.checker.items;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunChecker;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * EAS版本检查器
 * 检查EAS中的版本数据是否满足升级要求
 * 确保版本维度数据已正确设置
 */
public class EASVersionChecker extends AbstractChecker {

    /**
     * 获取检查器实例
     * @param param 升级参数
     * @param context 升级上下文
     * @return 检查器实例
     */
    public static IRunChecker get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        // Factory returning the checker as IRunChecker.
        return new EASVersionChecker(param, context);
    }

    /**
     * 构造函数
     * @param param 升级参数
     * @param context 升级上下文
     */
    protected EASVersionChecker(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    /**
     * 获取检查器类别信息
     * @return 类别信息
     */
    @Override
    protected String getCategoryInfo() {
        // Category tag put on every result from this checker.
        return "checker-version";
    }

    /**
     * 执行版本数据检查
     * 检查流程：
     * 1. 检查版本相关表是否存在
     * 2. 确认版本成员数据是否存在
     * 
     * @return 检查结果列表
     */
    @Override
    public List<IEASUpgradeResult> check() {
        // 1、检查表或数据是否存在。
        String[] checkTables = new String[] {"T_MBG_BGVERSION"};

        // 检查表是否存在，如果不存在则直接返回错误结果
        if (!existTables(getParam(), getResults(), "BG_Version", SysDimensionEnum.Version.getNumber(), getCategoryInfo(), checkTables)) {
            // Skips the member query when the table check fails, so the only results are those
            // from the table check.
            return getResults();
        }

        // 2、版本数据指定的成员必须存在。

        // 获取EAS模式信息
        IEASSchema easSchema = getContext().getEASSchema();

        // 查询版本维度关联的成员数据
        List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(),
                "BG_Version");

        // 检查版本成员是否存在
        if (easMembers.isEmpty()) {
            // 生成错误信息
            String msg = ResManager.loadKDString("EAS版本维度没有关联的成员，请检查。", "EASVersionChecker_0", "epm-eb-business");
            // 添加错误结果
            getResults().add(EASUpgradeResult.error(getCategoryInfo(), msg, null, "BG_Version", null,
                    SysDimensionEnum.Version.getNumber()));
        }
        
        // 返回检查结果
        return getResults();
    }
}
