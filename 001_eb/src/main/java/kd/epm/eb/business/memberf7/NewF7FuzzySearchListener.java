package kd.epm.eb.business.memberf7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * Fuzzy search of a member F7 bound to a dimension view.
 * <p>
 * The lookup list of a view F7 is filtered to nothing, so the rows offered come from here: the
 * view members allowed by the F7's filters, as [member id, number, name], at most
 * {@link #MAX_ROWS} of them in the F7's order.
 */
public class NewF7FuzzySearchListener implements BasedataFuzzySearchListener {

    private static final int MAX_ROWS = 100;

    private final MemberF7Parameter f7Param;

    private NewF7FuzzySearchListener(MemberF7Parameter f7Param) {
        this.f7Param = f7Param;
    }

    public static NewF7FuzzySearchListener getInstance(MemberF7Parameter f7Param) {
        return new NewF7FuzzySearchListener(f7Param);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent event) {
        List<Object> queryData = event.getQueryData();
        if (queryData == null || !queryData.isEmpty() || f7Param == null) {
            return;
        }
        DynamicObjectCollection members = QueryServiceHelper.query(f7Param.entityNumber(), "memberid, number, name",
                f7Param.filters().toArrays(), f7Param.orderBy(), MAX_ROWS);
        for (DynamicObject member : members) {
            List<Object> row = new ArrayList<>(3);
            row.add(member.get("memberid"));
            row.add(member.getString("number"));
            row.add(member.getString("name"));
            queryData.add(row);
        }
    }
}
