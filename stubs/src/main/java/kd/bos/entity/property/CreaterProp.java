/** Stand-in for the host platform's class of this name: a creator field, a user reference that the save fills with
 * the user who saves when it is left empty. */
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
