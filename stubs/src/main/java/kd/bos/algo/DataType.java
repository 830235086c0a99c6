/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

public class DataType {
    public static DataType BigDecimalType;
    public static Object StringType;
    public static Object IntegerType;
    public static Object LongType;
    public static Object BooleanType;

    public static class DateType {

        public static Object convertValue(String valueStr) {
            return null;
        }
    }

}
