/*
 * Contract for copying one table from a source data source.
 */
package kd.epm.eb.business.easupgrade.sync;

public interface ISync {

    void start(Long srcDsId, String table);

    void startSync(Long srcDsId, String table);
}
