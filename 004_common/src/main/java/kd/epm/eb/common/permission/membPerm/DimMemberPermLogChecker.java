/*
 * Runs the parent check and then writes one info line per call with a running call count, the
 * member group, the first permission type name and the result. It also fills missing member
 * numbers on the caller's MemberItem objects with name(number) labels.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * @Description 维度成员权限校验
 */
public class DimMemberPermLogChecker extends DimMemberPermChecker {
    /**
     * Counts calls from 1, going up by one after each log line.
     */
    private int checkCount = 1;
    private StringBuilder logInfo = new StringBuilder();
    private String permName;

    @Override
    public boolean check(Map<String, MemberItem> memberGroup) {
        boolean checkResult = super.check(memberGroup);
        logInfo.append("permCheck{");
        logInfo.append("CC:").append(checkCount).append(',');
        logInfo.append("MG:").append(memberGroup.toString()).append(',');
        logInfo.append("PT:").append(getPermName()).append(',');
        logInfo.append("RS:").append(checkResult).append('}');
        log.info(logInfo.toString());
        // Clears the reused builder so the next call starts a fresh line.
        logInfo.setLength(0);
        checkCount++;
        return checkResult;
    }

    private String getPermName() {
        if (permName == null) {
            List<DimMembPermType> permTypes = getPermTypes();
            if (permTypes == null || permTypes.isEmpty()) {
                permName = "NONE";
            } else {
                permName = permTypes.get(0).name();
            }
        }
        return permName;
    }

    @Override
    protected Map<String, PermMemberItem> toMemberItem(Map<String, MemberItem> memberGroup) {
        Map<String, PermMemberItem> itemMap = super.toMemberItem(memberGroup);
        memberGroup.forEach((dimNum, item) -> {
            // Only entries without a number get one, and only when the dimension resolved to an
            // item; the label is written into the caller's own MemberItem.
            if (item.getMemberNum() == null) {
                PermMemberItem permMemberItem = itemMap.get(dimNum);
                if (permMemberItem != null) {
                    item.setMemberNum(permMemberItem.getName() + '(' + permMemberItem.getNumber() + ')');
                }
            }
        });
        return itemMap;
    }
}
