/*
 * Finds the lock scheme for a period, version and entity, then tests audit trail and data type
 * against it.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;

public interface IDataLockChecker extends IBgmdDataLockCache {

  /**
   * 根据当前维度成员 查询case
   */
  DetailCase getCase(String period, String version, String entity);

  boolean checkLock(DetailCase detailCase, String auditTrail, String datatype);
}
