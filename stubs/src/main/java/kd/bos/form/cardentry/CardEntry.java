/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.cardentry;

public class CardEntry extends kd.bos.form.control.EntryGrid {

    public void addHyperClickListener(Object value) {
    }

    public void setChildVisible(boolean value, int i, String value2, String value3) {
    }

    public void setChildVisible(boolean value, Integer value2, Object value3) {
    }

    public void selectCard(int value) {
    }

    public void focusCell(Integer pageNo, String value) {
    }
}
