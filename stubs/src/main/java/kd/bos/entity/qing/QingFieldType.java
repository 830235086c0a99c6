/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.qing;

public class QingFieldType {

    public static class Date {

        public static Object toNumber() {
            return null;
        }
    }


    public static class Number {

        public static Object toNumber() {
            return null;
        }
    }


    public static class String {

        public static Object toNumber() {
            return null;
        }
    }

}
