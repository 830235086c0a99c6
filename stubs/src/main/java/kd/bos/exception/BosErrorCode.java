/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

public class BosErrorCode {
    public static Object sQL;
    public static Object systemError;
    public static Object fulltextException;
    public static Object conversionFailed;
}
