/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String value) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setComboItems(List combos) {
    }
}
