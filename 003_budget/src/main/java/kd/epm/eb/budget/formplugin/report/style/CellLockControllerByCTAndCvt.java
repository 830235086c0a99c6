/*
 * Decides, per data cell of the first sheet, whether to lock or unlock it. The decision uses the
 * cell's change-type member, the entity's leaf status, the process and audit-trail members, the
 * currency conversion settings and parameter CM001. The three-argument controlStyle gathers these
 * flags from the StyleContext and picks one rule function that maps a change-type number to a
 * LockStatus. innerHandle then applies that rule across the sheet or to a single given number, and
 * every Lock branch also writes a localized message into notification.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebSpread.model.IDimMember;

/**
 * 根据变动类型维、脱表录入、折算处理锁定单元格
 */
public class CellLockControllerByCTAndCvt implements IStyleController {

    // 锁定时给用户的提示文本
    private String notification = "";

    /**
     * 对外提供可以传单元格成员编码的上锁方法
     */
    public void controlStyle(StyleContext ctx, IClientViewProxy view, String cellNum) {

        // 当前view中所有用到的维度和成员
        Map<String, StyleContext.PageViewMemberProps> pageViewMemberPropsMap = ctx.getPageViewMemberPropsMap();
        // Entity and currency properties are looked up by the literal keys "Entity" and
        // "Currency"; if either is absent no cell is touched and notification keeps its earlier
        // value.
        StyleContext.PageViewMemberProps entityMemberProps = pageViewMemberPropsMap.get("Entity");
        StyleContext.PageViewMemberProps currencyMemberProps = pageViewMemberPropsMap.get("Currency");
        // 如果组织维度或者币种维度不存在则无需上锁
        if(entityMemberProps == null || currencyMemberProps == null) {
            return;
        }

        // A leaf entity is handled only for process IRpt with audit trail EntityInput. A non-leaf
        // entity is handled only for CSTE with EntityInput or for CS. Any other combination leaves
        // every cell as it is.
        boolean orgIsLeaf = entityMemberProps.isLeaf;
        String processNum = ctx.getProcessMemberNumber();
        String auditTrailMemberNumber = ctx.getAuditTrailMemberNumber();
        Map<String, Boolean> orgToIsautoconvert = ctx.getOrgToIsautoconvert();
        Map<String, Set<String>> collect = ctx.getChangeTypeCollect();

        // When CM001 is false, BFLY cells are locked with the year-start message. When it is true,
        // the IRpt and CS rules unlock them, while the CSTE rule returns Keep with the default
        // currency and Lock otherwise.
        boolean canEdit = ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM001");
        ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM002");

        // 是否自动币种折算汇率
        boolean isCvtCy = ctx.checkConvertCY(currencyMemberProps.number, entityMemberProps.number);
        // 组织是否自动折算
        boolean isAutoCvt = orgToIsautoconvert.get(entityMemberProps.number) == null ? false
                : orgToIsautoconvert.get(entityMemberProps.number);
        // 当前是否GC
        boolean isDefaultCy = ctx.getCurrencyOrgEC();

        // as a leaf
        if(orgIsLeaf) {
            // IRpt and EntityInput
            if("IRpt".equalsIgnoreCase(processNum) && "EntityInput".equalsIgnoreCase(auditTrailMemberNumber)) {
                // 多币种才上锁异币种数据，若PC与LC相同，那无需上锁
                if(isCvtCy) {
                    // 外币测 非GC折算币 累计、作废处理
                    this.innerHandle(ctx, cellNum, f -> {
                        // 期初 BFLY不允许编辑
                        if("BFLY".equals(f)) {
                            if(!canEdit) {
                                notification = ResManager.loadKDString("不可修改通过年初结转写入到本年的年初数。",
                                        "CellLockControllerByCTAndCvt_0", "epm-eb-budget");
                                return LockStatus.Lock;
                            }
                            return LockStatus.UnLock;
                        }
                        // 可以编辑的行次
                        if(collect.get("3").contains(f)) {
                            // Non-BFLY members in the context's set "3" are unlocked before the
                            // auto-conversion check is reached.
                            return LockStatus.UnLock;
                        }

                        // Example: with a foreign currency (isCvtCy true) and an auto-converting
                        // entity, member "X" not in set "3" returns Lock with the conversion
                        // message; with auto conversion off it returns Keep.
                        if(isAutoCvt) {
                            notification = ResManager.loadKDString("当前组织的折算方案为自动折算，不可修改折算币（PC）的报表数据。",
                                    "CellLockControllerByCTAndCvt_1", "epm-eb-budget");
                            return LockStatus.Lock;
                        }

                        // Keep makes innerHandle neither force an unlock nor force a lock, so the
                        // cell is locked only if it has a non-leaf or label member.
                        return LockStatus.Keep;
                    });
                }else {
                    // 非外币测 GC 累计、作废处理
                    this.innerHandle(ctx, cellNum, f -> {
                        // 期初 BFLY不允许编辑
                        if("BFLY".equals(f)) {
                            if(!canEdit) {
                                notification = ResManager.loadKDString("不可修改通过年初结转写入到本年的年初数。",
                                        "CellLockControllerByCTAndCvt_0", "epm-eb-budget");
                                return LockStatus.Lock;
                            }
                            return LockStatus.UnLock;
                        }
                        return LockStatus.Keep;
                    });
                }
            }
        }else {
            // CSTE
            if("CSTE".equalsIgnoreCase(processNum)) {
                // 脱表录入GC 锁定合并编制下所有异币种数据
                if("EntityInput".equalsIgnoreCase(auditTrailMemberNumber)) {
                    this.innerHandle(ctx, cellNum, f -> {
                        // With the default currency, only a BFLY cell under CM001 false is locked;
                        // with any other currency, every cell that has a change-type member is
                        // locked.
                        if(isDefaultCy) {
                            // 期初 BFLY 累计、作废处理
                            if("BFLY".equals(f)) {
                                if(!canEdit) {
                                    notification = ResManager.loadKDString("不可修改通过年初结转写入到本年的年初数。",
                                            "CellLockControllerByCTAndCvt_0", "epm-eb-budget");
                                    return LockStatus.Lock;
                                }
                            }
                            return LockStatus.Keep;
                        }else {
                            notification = ResManager.loadKDString("不可修改默认币之外其他币别的合并录入数据。",
                                    "CellLockControllerByCTAndCvt_2", "epm-eb-budget");
                            return LockStatus.Lock;
                        }
                    });
                }
            }else if("CS".equalsIgnoreCase(processNum)) {
                // Follows the converted-currency IRpt rule, but without checking isCvtCy.
                this.innerHandle(ctx, cellNum, f -> {
                    // 期初 BFLY不允许编辑
                    if("BFLY".equals(f)) {
                        if(!canEdit) {
                            notification = ResManager.loadKDString("不可修改通过年初结转写入到本年的年初数。",
                                    "CellLockControllerByCTAndCvt_0", "epm-eb-budget");
                            return LockStatus.Lock;
                        }
                        return LockStatus.UnLock;
                    }
                    // 可以编辑的行次
                    if(collect.get("3").contains(f)) {
                        return LockStatus.UnLock;
                    }

                    if(isAutoCvt) {
                        notification = ResManager.loadKDString("当前组织的折算方案为自动折算，不可修改折算币（PC）的报表数据。",
                                "CellLockControllerByCTAndCvt_1", "epm-eb-budget");
                        return LockStatus.Lock;
                    }

                    return LockStatus.Keep;
                });
            }
        }
    }

    /**
     * Passes a null member number, so innerHandle walks the whole first sheet.
     */
    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy view) {
        // 未指定成员编码时遍历整个表格
        controlStyle(ctx, view, null);
    }

    /**
     * @param cellNum 指定的变动类型成员编码，为空时遍历整个表格
     */
    private void innerHandle(StyleContext ctx, String cellNum, Function<String, LockStatus> function) {
        // An empty or null cellNum selects the sheet walk; any other value is evaluated by itself.
        if(StringUtils.isEmpty(cellNum)) {
            ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(cell -> {
                if(cell.isMdDataDomain()) {
                    // 当前行次
                    ListIterator<IDimMember> idimmember = cell.getMemberFromUserObject().listIterator();
                    // Stays empty when the cell has no change-type member, and such a cell is left
                    // untouched.
                    String changetypeNum = "";
                    while(idimmember.hasNext()) {
                        IDimMember idim = idimmember.next();
                        String dimnum = idim.getDimension().getNumber();
                        // 若没有当前行次，则不锁定
                        if(DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum)) {
                            changetypeNum = idim.getNumber();
                            break; // 找到变动类型则直接退出，无需继续遍历
                        }
                    }

                    if(StringUtils.isNotEmpty(changetypeNum)) {
                        // 当前单元格是否有非末级或标签成员
                        boolean isNotAllLeaf = cell.getMemberFromUserObject().stream().anyMatch(m -> ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber()+"|"+m.getNumber()));
                        LockStatus status = function.apply(changetypeNum);

                        // UnLock takes priority over the non-leaf check: the cell is unlocked and
                        // the non-leaf lock is not applied.
                        if(LockStatus.UnLock == status) {
                            ctx.unlockCell(cell);
                            return;
                        }
                        // A Lock from the rule, or any non-leaf member, locks the cell; Keep with
                        // all-leaf members makes no call.
                        if(LockStatus.Lock == status || isNotAllLeaf) {
                            ctx.lockCell(cell);
                        }
                    }
                }
            });
        }else {
            // With a given member number no cell is changed and the returned status is not used.
            // The call only sets notification when the rule reaches a Lock branch, for example
            // "BFLY" with CM001 false.
            function.apply(cellNum);
        }
    }

    /**
     * 获取锁定时给用户的提示文本
     */
    public String getNotification() {
        // Holds the message from the last Lock branch reached; it is never reset, so a call that
        // chooses no Lock returns the earlier text.
        return notification;
    }

    // 用于设置每个行次在一个单元格的锁定策略
    enum LockStatus {
        /**
         * Keep leaves the outcome to the non-leaf check in innerHandle.
         */
        Lock, // 锁定
        UnLock, // 不锁定
        Keep // 保持不锁定或锁定状态
    }
}
