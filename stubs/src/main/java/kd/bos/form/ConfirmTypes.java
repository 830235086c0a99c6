/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

/** The kind of a confirm box. */
public enum ConfirmTypes {
    Default,
    Save
}
