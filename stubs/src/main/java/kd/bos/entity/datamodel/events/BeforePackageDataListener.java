/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public interface BeforePackageDataListener {

    void beforePackageData(BeforePackageDataEvent event);
}
