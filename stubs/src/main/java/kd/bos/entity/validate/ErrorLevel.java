/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

/** How grave an operation's error on a bill is. */
public enum ErrorLevel {
    Warning, Error
}
