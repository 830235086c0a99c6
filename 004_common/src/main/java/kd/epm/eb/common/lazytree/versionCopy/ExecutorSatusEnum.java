/*
 * Four execution states, each pairing a stored status code with a multilingual display label built
 * by the private factories below; the static getValue maps a stored code back to its label.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExecutorSatusEnum {
  SUCCESS("1", getSuccess()), FAIL("2", getFail()), CANCEL("3", getCancel()), EXECUTING("4", getExecuting());

  private String status;

  private MultiLangEnumBridge value;

  ExecutorSatusEnum(String status, MultiLangEnumBridge value) {
    this.status = status;
    this.value = value;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * The label is resolved through the bridge on every call rather than being stored as text.
   */
  public String getValue() {
    return this.value.loadKDString();
  }

  public void setValue(MultiLangEnumBridge value) {
    this.value = value;
  }

  /**
   * Linear scan over the constants; an unknown or null code matches nothing and returns null.
   */
  public static String getValue(String status) {
    for (ExecutorSatusEnum value : values()) {
      if (value.getStatus().equals(status))
        return value.getValue();
    }
    return null;
  }

  private static MultiLangEnumBridge getSuccess() {
    return new MultiLangEnumBridge("成功", "ExecutorSatusEnum_0", "epm-eb-common");
  }

  private static MultiLangEnumBridge getFail() {
    return new MultiLangEnumBridge("失败", "ExecutorSatusEnum_1", "epm-eb-common");
  }

  private static MultiLangEnumBridge getCancel() {
    return new MultiLangEnumBridge("取消", "ExecutorSatusEnum_2", "epm-eb-common");
  }

  private static MultiLangEnumBridge getExecuting() {
    return new MultiLangEnumBridge("执行中", "ExecutorSatusEnum_3", "epm-eb-common");
  }
}
