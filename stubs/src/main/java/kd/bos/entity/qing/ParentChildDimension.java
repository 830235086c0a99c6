/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.qing;

public class ParentChildDimension {

    public ParentChildDimension() {
    }

    public ParentChildDimension(String dimNumber, String dimName, Field field, Field parentField) {
    }

    public void setNecessary(Object indispensable) {
    }

    public void setDefaultDisplayName(Field aliasField) {
    }

    public void setSortAccording(Field field) {
    }

    public static class Necessary {
        public static Object Indispensable;
    }

}
