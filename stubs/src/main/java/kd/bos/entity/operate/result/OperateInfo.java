/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo, java.io.Serializable {
}
