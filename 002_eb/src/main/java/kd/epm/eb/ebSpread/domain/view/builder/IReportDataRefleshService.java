/*
 * Declares one operation, reflesh, which takes a spread, the vid string, a relation-member
 * supplier and a list of user members, and returns a boolean.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.List;

import kd.epm.eb.ebBusiness.olap.IRelaMembSupplier;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.DimMember;

public interface IReportDataRefleshService {

    boolean reflesh(SpreadManager spread,
                    String vid,
                    IRelaMembSupplier<String, String> supplier,
                    List<DimMember> userMembers)
    ;
}
