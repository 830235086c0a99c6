/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    default String getMessage() {
        return null;
    }

    default Object getPkValue() {
        return null;
    }
}
