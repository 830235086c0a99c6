/*
 * Writes member-permission change records to t_eb_membpermupdatelog as one batch insert per call.
 * One addOpLog builds a single row from its arguments plus the current user and time. The other
 * takes rows already built as PermOpLogObj arrays. Both go through saveLog, which logs and
 * swallows database errors so a failed log write does not stop the caller.
 */
package kd.epm.eb.common.membpermlog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class EbMembPermLogHelper {

    private static final Log log = LogFactory.getLog(EbMembPermLogHelper.class);

    /**
     * The 11 placeholders follow PermOpLogObj's array, where index i fills placeholder i+1.
     * ftargetuser and ftargetusergroup both receive the target user.
     */
    private static final String insertSql = "insert into t_eb_membpermupdatelog(fid,fuser,fmodel,fdimshortnumstr,fbizctrlrange,ftargetuser,ftargetusergroup,fpermtype,floginfo,fdatetime,foptype) " +
            "values(?,?,?,?,?,?,?,?,?,?,?)";

    public static void addOpLog(Long modelId,
                                String dimShortNumStr,
                                Long bcrId,
                                Long targetUser,
                                MembPermType permType,
                                String logInfo,
                                MembPermOpType opType) {

        // The text keeps only its first 2000 characters, so 2500 characters become characters 0 to
        // 1999. Null stays null here.
        if (logInfo != null && logInfo.length() > 2000) {
            logInfo = logInfo.substring(0, 2000);
        }
        if (dimShortNumStr == null) {
            dimShortNumStr = "";
        }

        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());

        // permType and opType must not be null, since their codes are read here. The target user
        // fills both target columns.
        Object[] values = new Object[] {GlobalIdUtil.genGlobalLongId(), userId, modelId, dimShortNumStr, bcrId, targetUser,
                targetUser, permType.getValue(), logInfo, now, opType.getValue()};

        List<Object[]> valueList = new ArrayList<>(16);
        valueList.add(values);

        saveLog(valueList);
    }

    private static void saveLog(List<Object[]> values) {
        try {
            DB.executeBatch(BgFormConstant.DBROUTE, insertSql, values);
        }catch (Exception e) {
            log.error(e);
        }
    }

    public static void addOpLog(List<PermOpLogObj> opLogObjs) {
        if(opLogObjs == null || opLogObjs.isEmpty()) {
            return;
        }
        List<Object[]> valueList = new ArrayList<>(16);
        // Rows keep the list order, and each object's own array goes into the batch.
        opLogObjs.forEach(logObj -> valueList.add(logObj.getValues()));
        saveLog(valueList);
    }
}
