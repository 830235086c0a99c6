/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class DateProp extends DateTimeProp {

    public void setDbType(int dbType) {
    }

    public Object format(DynamicObject dyObj, Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public Object parse(DynamicObject dyObj, String val) throws java.text.ParseException {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(val);
    }
}
