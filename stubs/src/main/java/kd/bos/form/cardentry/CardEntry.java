/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.cardentry;

public class CardEntry extends kd.bos.form.control.EntryGrid {

    public void addHyperClickListener(Object listener) {
    }

    public void setChildVisible(boolean visible, int i, String key1, String key2) {
    }

    public void setChildVisible(boolean visible, Integer rowIndex, Object keys) {
    }

    public void selectCard(int index) {
    }

    public void focusCell(Integer pageNo, String fieldKey) {
    }
}
