/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.format;

public class FormatFactory {

    public static AbstractFormat get(Object number) {
        return null;
    }
}
