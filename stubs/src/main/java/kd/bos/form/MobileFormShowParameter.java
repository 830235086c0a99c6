/** Stand-in for the host platform's class of this name: the show parameter of a mobile form, a form show parameter. */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
