/*
 * Renames organisation-dimension members after the bos_org organisations that have the same
 * number, behind a confirm dialog whose text and callback id depend on the button pressed.
 * beforeAction turns away any dimension other than the Entity system dimension and otherwise shows
 * the confirm. isCallBack returns true, marking the action as one that continues through that
 * callback. doAction performs the update, and afterAction reloads the member tree when the plugin
 * is a BaseDimensionManager.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-按组织口径更新组织成员名称（管理口径、业务口径、成本口径）：确认后，
 * 用组织（bos_org）的名称更新编码相同的组织维度成员的名称，然后刷新成员树。
 */
public class MemberNameUpAction extends BaseOperationAction {

    /**
     * The key of the button that started the action; it picks both the caliber label and the
     * confirm id.
     */
    private final String btnKey;

    public MemberNameUpAction(@NotNull IFormView view,
                              @NotNull IFormPlugin plugin,
                              @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache,
                              @NotNull DimManagerInfo dimInfo,
                              @NotNull String btnKey) {
        super(view, plugin, dataModel, pageCache, dimInfo);
        this.btnKey = btnKey;
    }

    @Override
    public boolean isCallBack() {
        return true;
    }

    /**
     * 先确认；确认的回调标识与按钮一一对应
     */
    @Override
    public void beforeAction() {
        // Starts as true; the non-Entity branch below is the only place it turns false.
        setBeforeAction(true);
        if (getDimInfo().getDimension() == null
                || !SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())) {
            getView().showTipNotification(ResManager.loadKDString("只有组织维度可以按组织口径更新名称。", "MemberNameUpAction_0", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }
        // getCaliberName fills %1, and the listener id from getConfirmId lets the plugin tell
        // which button's confirm came back.
        getView().showConfirm(ResManager.loadResFormat("将按%1组织的名称更新编码相同的组织成员名称，是否继续？",
                "MemberNameUpAction_1", "epm-eb-formplugin", getCaliberName()), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(getConfirmId(), getPlugin()));
    }

    private String getCaliberName() {
        // Any key other than the business or cost button falls back to the management caliber.
        switch (btnKey) {
            case BaseDimensionManager.BTN_BUSORG:
                return ResManager.loadKDString("业务口径", "MemberNameUpAction_2", "epm-eb-formplugin");
            case BaseDimensionManager.BTN_COSTORG:
                return ResManager.loadKDString("成本口径", "MemberNameUpAction_3", "epm-eb-formplugin");
            default:
                return ResManager.loadKDString("管理口径", "MemberNameUpAction_4", "epm-eb-formplugin");
        }
    }

    private String getConfirmId() {
        // Uses the same mapping as getCaliberName, so the label and the confirm id always belong
        // to the same caliber.
        switch (btnKey) {
            case BaseDimensionManager.BTN_BUSORG:
                return BaseDimensionManager.CONFIRM_UP_NAME_BUS;
            case BaseDimensionManager.BTN_COSTORG:
                return BaseDimensionManager.CONFIRM_UP_NAME_COST;
            default:
                return BaseDimensionManager.CONFIRM_UP_NAME_ADMIN;
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // Loads every member of the model in the member model entity; the filter is by model only.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityNumber, "id,number,name",
                new QFilter[]{new QFilter("model", "=", getDimInfo().getModelId())});
        List<String> numbers = new ArrayList<>(members.length);
        for (DynamicObject member : members) {
            numbers.add(member.getString("number"));
        }
        // Maps number to organisation name; if bos_org returns a number twice, the last row read
        // wins.
        Map<String, String> orgNames = new HashMap<>(numbers.size());
        QueryServiceHelper.query("bos_org", "number,name", new QFilter[]{new QFilter("number", "in", numbers)})
                .forEach(org -> orgNames.put(org.getString("number"), org.getString("name")));
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject member : members) {
            String orgName = orgNames.get(member.getString("number"));
            // Only members that match an organisation and whose name differs are saved. For
            // example, member "A" whose organisation is now named "B" is renamed, while a member
            // with no matching organisation keeps its name.
            if (orgName != null && !orgName.equals(member.getString("name"))) {
                member.set("name", orgName);
                changed.add(member);
            }
        }
        // The save call is skipped when nothing changed; the notification then reports 0.
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        getView().showSuccessNotification(ResManager.loadResFormat("已更新%1个组织成员名称。", "MemberNameUpAction_5",
                "epm-eb-formplugin", changed.size()));
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // The refresh needs the concrete manager class, so other plugins get no refresh here.
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }
    }
}
