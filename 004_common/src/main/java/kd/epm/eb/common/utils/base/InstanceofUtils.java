package kd.epm.eb.common.utils.base;

public class InstanceofUtils {

    /**
     * 判断对象是不是给定 Class 的子类中的 一个
     * @param object 对象
     * @param clazzArray 给定的 Class
     * @return 判断结果
     */
    public static <T> boolean instanceofBoolean(T object, Class<?>... clazzArray) {
        if (object == null) {
            return false;
        }
        for (Class<?> clazz : clazzArray) {
            if (clazz == null) {
                continue;
            }
            if (clazz.isInstance(object)) {
                return true;
            }
        }
        return false;
    }

}
