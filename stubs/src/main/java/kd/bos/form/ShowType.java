/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public class ShowType {
    public static ShowType Modal;

    public String name() {
        return null;
    }

    public static class Modal {

        public static boolean equals(ShowType showType) {
            return false;
        }
    }


    public static class NewWindow {

        public static Object getValue() {
            return null;
        }
    
        public static Object name() {
            return null;
        }
}

    public static Object MainNewTabPage;
    public static Object InContainer;
    public static Object Floating;

    public static Object NewTabPage;
    public static Object InCurrentForm;
}
