/*
 * Loosely typed conversion and check helpers. getLong and getString coerce arbitrary values, and
 * deepClone copies an object graph by Java serialization, closing its streams through close. The
 * vararg checks test whether every argument is a String, is non-null, or is a non-null non-zero
 * Long.
 */
package kd.epm.eb.common.utils.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings("unchecked")
public class ObjUtils {

    /**
     * Longs are returned as they are. Other Numbers go through toString and Strings are used
     * directly. Any other type leaves value null, which NumberUtils.isCreatable rejects, so the
     * result is null. Example: Integer 42 becomes "42" and then 42L, while "abc" gives null.
     */
    public static Long getLong(Object obj){
        if(obj == null){
            return null;
        }
        if(obj instanceof Long){
            return (Long) obj;
        }

        String value = null;
        if (obj instanceof Number) {
            value = obj.toString();
        }else if (obj instanceof String) {
            value = (String) obj;
        }

        if ( ! NumberUtils.isCreatable(value) ){
            return null;
        }

        return Long.valueOf(value);
    }

    public static String getString(Object obj){
        if (obj == null) {
            return null;
        }

        if(obj instanceof String){
            return (String) obj;
        }

        return obj.toString();
    }

    /**
    * Method: deepClone.描述: 通过序列化进行深度克隆
    */
    public static <T> T deepClone(T obj) {
        // obj and everything it references must be Serializable. Any failure while writing or
        // reading is rethrown wrapped in a RuntimeException.
        if (obj == null) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            bais = new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            return (T) ois.readObject();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // Closes the input streams before the output streams. Because close skips nulls,
            // streams never created when an earlier step fails are passed over.
            ObjUtils.close(ois, bais, oos, baos);
        }
    }


    /**
     * Closes each non-null argument in order and ignores any exception from close, so one failing
     * resource does not stop the rest.
     */
    public static void close( AutoCloseable... autoCloseables ){
        if ( ArrayUtils.isEmpty(autoCloseables) ){
            return ;
        }

        for ( AutoCloseable autoCloseable : autoCloseables ){
            if ( null == autoCloseable ){
                continue ;
            }
            try {
                autoCloseable.close();
            } catch (Throwable e) {
                // pass
            }
        }
    }


    /**
     * No arguments, or a null array, yields false. A null element also yields false, because null
     * is not an instance of String.
     */
    public static boolean isString( Object... objArg ){
        if( ArrayUtils.isEmpty(objArg) ){
            return false ;
        }

        for ( Object obj : objArg ) {
            if (!(obj instanceof String)) {
                return false;
            }
        }

        return true ;
    }

    public static Object[] getObjectArray( Object... objArg ){
        return objArg ;
    }

    /**
     * Empty input counts as false here, so nullOrZero() with no arguments returns true.
     */
    public static boolean notNullOrZero(Long ...longNumber){
        if (ArrayUtils.isEmpty(longNumber)){
            return false;
        }
        for (Long aLong : longNumber) {
            if(aLong == null || aLong==0L){
                return false;
            }
        }
        return true;
    }

    public static boolean nullOrZero(Long ...longNumber){
        return ! notNullOrZero( longNumber ) ;
    }

    public static boolean notNull( Object... args ){
        if( ArrayUtils.isEmpty(args)){
            return false ;
        }

        for ( Object arg : args ) {
            if( arg == null ){
                return false ;
            }
        }

        return true ;
    }
}
