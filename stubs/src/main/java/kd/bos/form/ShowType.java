/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
    Default(0), Modal(1), NonModal(2), Floating(3), MainNewTabPage(4), NewTabPage(5), InContainer(6), InCurrentForm(7), NewWindow(8), IFrame(9);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
