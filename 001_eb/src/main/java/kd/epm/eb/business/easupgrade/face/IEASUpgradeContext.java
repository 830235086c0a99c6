/*
 * Bundles the schema, the run parameter and the run data for one upgrade run.
 */
package kd.epm.eb.business.easupgrade.face;

public interface IEASUpgradeContext {
    
    IEASSchema getEASSchema();
    
    IRunParameter getRunParam();

    IRunData getRunData();
}
