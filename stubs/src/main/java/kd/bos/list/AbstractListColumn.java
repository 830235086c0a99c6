/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractListColumn implements IListColumn {

    protected String key;

    public void setKey(String fieldKey) {
        this.key = fieldKey;
    }

    public void setFieldName(String fieldKey) {
    }

    public void setListFieldKey(String fieldKey) {
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setVisible(int visible) {
    }
}
