/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    default IDataEntityType getItemType() {
        return null;
    }
}
