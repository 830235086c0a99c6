/*
 * Records the outcome of an EAS budget upgrade run and sets the model upgrade status from the
 * results that subclasses collect. checkUpgradeParam stores and validates the parameter, and
 * callers add IEASUpgradeResult entries to the shared synchronized list. saveRunResult then runs
 * once the work is done. For a base-data upgrade it writes model, dimension and member logs
 * through EasUpgradeLogService and then marks the model member upgrade as succeeded or failed.
 * Otherwise it only sets the data upgrade status from whether the results succeeded. The context
 * comes lazily from the stored parameter, so that parameter must be set before getContext is first
 * called.
 */
package kd.epm.eb.business.easupgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.easupgrade.enums.Status;
import kd.epm.eb.business.easupgrade.enums.UpgradeStatus;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.context.EASUpgradeContext;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.EasDimUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.EasMemberUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.EasUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasUpgradeLogService;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasUpgradeService;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEASBudgetUpgradeImpl {

    /**
     * The logger is named after EASBudgetUpgradeImpl, not this abstract class.
     */
    public static final Log log = LogFactory.getLog(EASBudgetUpgradeImpl.class);

    private IEASUpgradeParam param;

    protected AbstractEASBudgetUpgradeImpl() {
    }

    protected void setParam(IEASUpgradeParam param) {
        this.param = param;
    }

    protected IEASUpgradeParam getParam() {
        return param;
    }

    /**
     * The list is synchronized so results can be added from several threads, but iterating it, as
     * saveUpgradeBaseLog does, is not made atomic by the wrapper.
     */
    private final List<IEASUpgradeResult> results = Collections.synchronizedList(new ArrayList<>());

    protected List<IEASUpgradeResult> getResults() {
        return results;
    }

    private IEASUpgradeContext context = null;

    /**
     * Built once from the parameter set at the first call and reused afterwards; a later setParam
     * does not rebuild it.
     */
    protected IEASUpgradeContext getContext() {
        if (context == null) {
            context = fromParam(getParam());
        }
        return context;
    }

    protected IEASUpgradeContext fromParam(@NotNull IEASUpgradeParam param) {
        return EASUpgradeContext.of(param);
    }

    /**
     * The parameter is stored before it is checked, so even a rejected parameter stays set on the
     * instance.
     */
    protected boolean checkUpgradeParam(@NotNull IEASUpgradeParam param) {
        setParam(param);
        if (getParam() == null) {
            throw new KDBizException(ResManager.loadKDString("EAS数据升级参数不能为空。", "AbstractEASBudgetUpgradeImpl_0",
                "epm-eb-business", new Object[0]));
        }

        // At least one of base-data upgrade or data upgrade must be requested, otherwise there is
        // nothing to run.
        if (!getParam().isUpgradeBaseData() && !getParam().isUpgradeData()) {
            throw new KDBizException(
                ResManager.loadKDString("EAS数据升级参数不正确（没有数据升级设置），请检查。", "AbstractEASBudgetUpgradeImpl_1",
                    "epm-eb-business", new Object[0]));
        }
        // An empty schema id is rejected because the run needs a source EAS budget scheme.
        IEASSchema easSchema = getParam().getEASSchema();
        if (StringUtils.isEmpty(easSchema.getSchemaId())) {
            throw new KDBizException(
                ResManager.loadKDString("EAS数据升级参数不正确（没有指定升级的EAS预算方案），请检查。", "AbstractEASBudgetUpgradeImpl_2",
                    "epm-eb-business", new Object[0]));
        }
        return true;
    }

    protected void saveRunResult() {
        // Stays true for a data-only run until the finally block recomputes it from the results.
        boolean checker = true;
        try {
            if (getParam().isUpgradeBaseData()) {
                checker = saveUpgradeBaseLog();
            }
        } catch (Exception ex) {
            // Any failure while writing the logs marks the model upgrade as FAILED, and the
            // exception is logged rather than rethrown.
            checker = false;
            log.error("saveRunResult-error:", ex);
        } finally {
            // Runs even after an exception, so the model's upgrade status is always updated for a
            // base-data run.
            EasUpgradeService easUpgradeService = EasUpgradeService.getInstance();
            if (getParam().isUpgradeBaseData()) {
                easUpgradeService.upEasModelMemberUpgrade(param.getUpgradeModelId(),
                    checker ? UpgradeStatus.SUCCEED : UpgradeStatus.FAILED,
                    getContext().getRunData().getModelId());
            } else {
                // For a data-only run, success means that every collected result reports success
                // as judged by EASUpgradeResult.isSuccess.
                checker = EASUpgradeResult.isSuccess(getResults());
                easUpgradeService.upEasModelDataUpgradeStatus(param.getUpgradeModelId(),
                    checker ? UpgradeStatus.SUCCEED : UpgradeStatus.FAILED);
            }
        }
    }

    /**
     * 保存数据升级结果
     */
    private boolean saveUpgradeBaseLog() {
        IRunData runData = getContext().getRunData();
        EasUpgradeLog modelLog = new EasUpgradeLog();
        modelLog.setUpgradeModelId(getParam().getUpgradeModelId());
        modelLog.setCreater(getContext().getRunData().getUserId());
        modelLog.setModelId(getContext().getRunData().getModelId());
        // The model log status and the return value depend only on the overall results, not on the
        // per-dimension statuses worked out below.
        boolean checker = EASUpgradeResult.isSuccess(getResults());
        modelLog.setStatus(checker ? Status.SUCCEED.getVal() : Status.FAILED.getVal());

        Map<String, EasDimUpgradeLog> dimLogMap = Maps.newLinkedHashMap();
        Map<String, String> memberMsgMap = Maps.newLinkedHashMap();
        for (IEASUpgradeResult result : getResults()) {
            // Data-upgrade results are left out of the base-data logs.
            if (result.isUpgradeData()) {
                continue;
            }
            // Results that carry a member number are kept only as messages keyed by that number,
            // so a later result with the same number replaces the earlier one.
            if (StringUtils.isNotEmpty(result.getMemberNumber())) {
                memberMsgMap.put(result.getMemberNumber(), result.getAllInfo());
                continue;
            }
            if (StringUtils.isNotEmpty(result.getNewDimNumber()) || IDUtils.isNotNull(result.getNewDimId())) {
                String dimKey = null;
                // Dimensions split by view are grouped per view, for example new dimension
                // "Entity" with view "V1" gives the key "Entity!V1", and without a view the key is
                // just "Entity".
                if (StringUtils.isEmpty(result.getViewNumber())) {
                    dimKey = result.getNewDimNumber();
                } else {
                    dimKey = result.getNewDimNumber() + '!' + result.getViewNumber();
                }
                // Old dimension, new dimension and view details come only from the first result
                // seen for a key; later results for the same key only add messages and status.
                EasDimUpgradeLog dimLog = dimLogMap.computeIfAbsent(dimKey, key -> {
                    EasDimUpgradeLog _dimLog = new EasDimUpgradeLog();
                    _dimLog.setStatus(Status.SUCCEED.getVal());
                    if (StringUtils.isNotEmpty(result.getOldDimId())) {
                        if (_dimLog.getEasDim() == null) {
                            _dimLog.setEasDim(new EASDim());
                        }
                        _dimLog.getEasDim().setId(result.getOldDimId());
                    }
                    if (StringUtils.isNotEmpty(result.getOldDimNumber())) {
                        if (_dimLog.getEasDim() == null) {
                            _dimLog.setEasDim(new EASDim());
                        }
                        _dimLog.getEasDim().setNumber(result.getOldDimNumber());
                    }
                    _dimLog.setDimension(new Dimension());
                    _dimLog.getDimension().setId(result.getNewDimId());
                    _dimLog.getDimension().setNumber(result.getNewDimNumber());
                    if (IDUtils.isNotNull(result.getViewId())) {
                        View view = new View();
                        view.setId(result.getViewId());
                        _dimLog.setView(view);
                        _dimLog.getView().setNumber(result.getViewNumber());
                        _dimLog.getView().setName(result.getViewName());
                        // The union id is recorded only when a view id is present, and member logs
                        // copy it from here.
                        _dimLog.setEasunionid(result.getUnionId());
                    }
                    return _dimLog;
                });
                String dimInfo = result.getAllInfo();
                if (StringUtils.isNotEmpty(dimInfo)) {
                    if (StringUtils.isEmpty(dimLog.getDimLogInfo())) {
                        dimLog.setDimLogInfo(dimInfo);
                    } else {
                        // Messages from several results for one dimension are joined with CRLF.
                        dimLog.setDimLogInfo(dimLog.getDimLogInfo() + "\r\n" + dimInfo);
                    }
                }
                // Status starts as SUCCEED and drops to FAILED once any result for the key fails;
                // it never returns to SUCCEED.
                dimLog.setStatus(
                    (Status.SUCCEED.getVal().equals(dimLog.getStatus()) && result.isSuccess()) ? Status.SUCCEED.getVal()
                        : Status.FAILED.getVal());
                continue;
            }
            // Results with no member or dimension identity are treated as model-level messages.
            String modelInfo = result.getAllInfo();
            if (StringUtils.isNotEmpty(modelInfo)) {
                if (StringUtils.isEmpty(modelLog.getInfo())) {
                    modelLog.setInfo(modelInfo);
                } else {
                    modelLog.setInfo(modelLog.getInfo() + "\r\n" + modelInfo);
                }
            }
        }
        EasUpgradeLogService service = EasUpgradeLogService.getInstance();
        // The model log is added before the dimension and member logs.
        service.add(modelLog);
        // 保存维度升级结果
        service.addDimLogs(getParam().getUpgradeModelId(), new ArrayList<>(dimLogMap.values()));

        // 保存成员升级结果
        List<EasMemberUpgradeLog> memberLogs = Lists.newLinkedList();
        for (Map.Entry<String, EasDimUpgradeLog> entry : dimLogMap.entrySet()) {
            String dimKey = entry.getKey();
            EasDimUpgradeLog dimLog = entry.getValue();
            // Member mappings are looked up by the same key as the dimension log, falling back to
            // the view number alone when nothing is found under the combined key.
            Map<String, NewMember> membersMap = runData.getNumberMappingMap().get(dimKey);
            if (membersMap == null && dimLog.getView() != null) {
                membersMap = runData.getNumberMappingMap().get(dimLog.getView().getNumber());
            }

            if (membersMap != null) {
                // One list is reused for every dimension and cleared first, so each addMemberLogs
                // call is built from that dimension's members only.
                memberLogs.clear();
                for (Map.Entry<String, NewMember> _member : membersMap.entrySet()) {
                    NewMember newMember = _member.getValue();
                    EasMemberUpgradeLog memberLog = new EasMemberUpgradeLog();
                    memberLog.setEasunionid(dimLog.getEasunionid());
                    memberLog.setEasMember(EASMember.of(newMember));
                    // The EAS member number is the mapping key, which is the member's number on
                    // the EAS side.
                    memberLog.getEasMember().setNumber(_member.getKey());
                    memberLog.setMember(new Member());
                    memberLog.getMember().setId(newMember.getId());
                    memberLog.getMember().setNumber(newMember.getNumber());
                    memberLog.getMember().setName(newMember.getName());
                    // Member messages are matched on the new member number, so a message is
                    // attached only when the result's member number equals the new number.
                    if (memberMsgMap.containsKey(memberLog.getMember().getNumber())) {
                        memberLog.setMemLogInfo(memberMsgMap.get(memberLog.getMember().getNumber()));
                    }
                    memberLogs.add(memberLog);

                    // Each child gets its own log; its EAS number comes from the child's old
                    // number, and it gets no union id.
                    if (newMember.getChildren() != null) {
                        for (NewMember _child : newMember.getChildren().values()) {
                            memberLog = new EasMemberUpgradeLog();
                            memberLog.setEasMember(EASMember.of(_child));
                            memberLog.getEasMember().setNumber(_child.getOldNumber());
                            memberLog.setMember(new Member());
                            memberLog.getMember().setId(_child.getId());
                            memberLog.getMember().setNumber(_child.getNumber());
                            memberLog.getMember().setName(_child.getName());
                            if (memberMsgMap.containsKey(memberLog.getMember().getNumber())) {
                                memberLog.setMemLogInfo(memberMsgMap.get(memberLog.getMember().getNumber()));
                            }
                            memberLogs.add(memberLog);
                        }
                    }
                }
                // The EAS dimension number is null when the first result for the key carried
                // neither an old dimension id nor an old number.
                String oldDimNumber = dimLog.getEasDim() == null ? null : dimLog.getEasDim().getNumber();
                // The view number is passed only for dimensions whose logs were built with a view.
                if (dimLog.getView() != null) {
                    service.addMemberLogs(getParam().getUpgradeModelId(), oldDimNumber,
                        dimLog.getView().getNumber(), memberLogs);
                } else {
                    service.addMemberLogs(getParam().getUpgradeModelId(), oldDimNumber, null,
                        memberLogs);
                }
            }
        }
        // Returned even when some dimension logs are FAILED, since it reflects the overall result
        // check only.
        return checker;
    }

}
