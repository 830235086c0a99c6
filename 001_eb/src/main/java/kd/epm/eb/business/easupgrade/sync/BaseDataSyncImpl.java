/*
 * Concrete ISync that passes both entry points to AbstractSync unchanged.
 */
package kd.epm.eb.business.easupgrade.sync;

public class BaseDataSyncImpl extends AbstractSync {

    @Override
    public void start(Long srcDsId, String table) {
        super.start(srcDsId, table);
    }

    @Override
    public void startSync(Long srcDsId, String table) {
        super.startSync(srcDsId, table);
    }
}
