/*
 * Contract for one permission range: test a single member id, pass every member in range to a
 * consumer, and build a query filter for the same range.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;

public interface IControl  {

    String FLAG_CUSTOM = "custom";

    boolean isMatchPermission(MembBaseItem pitem,Object cpId);

    void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c);

    QFilter buildFilterByScope(MembBaseItem pitem);

}
