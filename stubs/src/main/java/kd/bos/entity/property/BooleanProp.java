/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class BooleanProp extends FieldProp {

}
