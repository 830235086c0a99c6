/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

/** The buttons of a message box. */
public enum MessageBoxOptions {
    None,
    OK,
    OKCancel,
    YesNo,
    YesNoCancel
}
