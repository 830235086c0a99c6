package kd.epm.eb.formplugin.dimension.action.verification;

/**
 * 维度成员管理操作执行前的校验
 */
public interface IVerification {

    /**
     * @return 是否通过；不通过时校验方负责提示
     */
    boolean verification();
}
