/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    @Override
    String getName();

    DataEntityPropertyCollection getProperties();

    default String getAlias() {
        return null;
    }

    default IDataEntityType getParent() {
        return null;
    }

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    default IDataEntityProperty getPrimaryKey() {
        return getProperties().get("id");
    }
}
