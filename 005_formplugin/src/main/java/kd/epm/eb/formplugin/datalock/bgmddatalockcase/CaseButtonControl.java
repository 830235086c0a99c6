/*
 * Keeps a map from button key to saved case in the page cache and turns it into buttons inside the
 * container KEY_MYFIELDCONTAINER. buildCaseButtons queries a model's cases, caches the map and
 * pushes new container metadata. On later requests, loadCustomControlMetas rebuilds the panel from
 * the cache, and onGetControl gives each cached key a Button wired back to click. A click goes
 * through setCaseByBtnKey and setCaseByCaseId, which fill the page fields from the stored case and
 * record its button key under CURR_CASE_KEY.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The case buttons of the data lock case page: one button per saved case of the model, built into
 * the container "myfieldcontainer". Clicking a button loads that case into the page fields.
 */
public class CaseButtonControl implements ClickListener, DataLockConstant, DataLockPageCache {

    private static final String CASE_ENTITY = "bgmd_datalockcase";

    private final IFormPlugin plugin;

    private final IFormView view;

    public CaseButtonControl(IFormPlugin plugin, IFormView view) {
        this.plugin = plugin;
        this.view = view;
    }

    private IPageCache getPageCache() {
        return view.getPageCache();
    }

    /**
     * 方案按钮：按钮标识 -> 方案.
     */
    private Map<String, CasePageCache> getCaseButtons() {
        String cache = getPageCache().get(CASE_BUTTON_CACHE);
        if (StringUtils.isEmpty(cache)) {
            return new LinkedHashMap<>(16);
        }
        // The map comes back unchecked from Base64 deserialization, and edits to it are kept only
        // if it is passed to cacheCaseButtons.
        return SerializationUtils.deSerializeFromBase64(cache);
    }

    private void cacheCaseButtons(Map<String, CasePageCache> buttons) {
        // Copied into a LinkedHashMap so that the serialized form keeps the buttons in
        // creation-time order.
        getPageCache().put(CASE_BUTTON_CACHE, SerializationUtils.serializeToBase64(new LinkedHashMap<>(buttons)));
    }

    /**
     * 按钮对应的方案 id；按钮不存在（方案未保存）时为空.
     */
    public Long getCaseId(String dataLockCaseKeyString) {
        if (StringUtils.isEmpty(dataLockCaseKeyString)) {
            return null;
        }
        // Reads the whole cached map on each call; a key that is not among the cached buttons
        // yields null.
        CasePageCache casePageCache = getCaseButtons().get(dataLockCaseKeyString);
        return casePageCache == null ? null : casePageCache.getId();
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, CasePageCache> buttons = getCaseButtons();
        // With no cached buttons nothing is added, and the container keeps its designed content.
        if (!buttons.isEmpty()) {
            e.getItems().add(buildButtonPanel(buttons).createControl());
        }
    }

    /**
     * 打开页面时：有默认方案则按其体系生成方案按钮，返回默认方案.
     */
    public CasePageCache initButton() {
        // The most recently modified default case across all models decides which model's buttons
        // are built. No default case means no buttons and a null result.
        DynamicObjectCollection defaultCases = QueryServiceHelper.query(CASE_ENTITY, "id,model",
                new QFilter("isdefault", "=", true).toArray(), "modifytime desc", 1);
        if (defaultCases.isEmpty()) {
            return null;
        }
        DynamicObject defaultCase = defaultCases.get(0);
        Map<String, CasePageCache> buttons = buildCaseButtons(defaultCase.getLong("model"));
        for (CasePageCache casePageCache : buttons.values()) {
            if (casePageCache.getId() == defaultCase.getLong("id")) {
                return casePageCache;
            }
        }
        return null;
    }

    /**
     * 把方案的内容填到页面上，并记为当前方案.
     */
    public void setCaseByCaseId(Object id) {
        if (id == null) {
            return;
        }
        DynamicObject dataLockCase = BusinessDataServiceHelper.loadSingle(id, CASE_ENTITY);
        if (dataLockCase == null) {
            return;
        }
        IDataModel model = view.getModel();
        // Fields are set between beginInit and endInit, and updateView then refreshes the client
        // with the new values.
        model.beginInit();
        model.setValue(CASENAME, dataLockCase.getString(NAME));
        model.setValue(MODEL, dataLockCase.get(MODEL));
        model.setValue(BIZMODEL, dataLockCase.get(BIZMODEL));
        model.setValue(ENTITYVIEW, dataLockCase.get(ENTITYVIEW));
        model.setValue(PERIOD, getIds(dataLockCase, PERIOD));
        model.setValue(VERSION, getIds(dataLockCase, VERSION));
        model.setValue(DATATYPE, getIds(dataLockCase, DATATYPE));
        model.setValue(AUDITTRAIL, getIds(dataLockCase, AUDITTRAIL));
        model.endInit();
        view.updateView();
        // If no cached button carries this case id, the current case key keeps its previous value.
        for (CasePageCache casePageCache : getCaseButtons().values()) {
            if (casePageCache.getId().equals(dataLockCase.getLong("id"))) {
                getPageCache().put(CURR_CASE_KEY, casePageCache.getBtnKey());
                break;
            }
        }
    }

    private Object[] getIds(DynamicObject dataLockCase, String key) {
        DynamicObjectCollection rows = dataLockCase.getDynamicObjectCollection(key);
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Each row of a multi-select collection holds the selected base data id in
            // "fbasedataid_id", and the row order is kept.
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids.toArray();
    }

    public void onGetControl(OnGetControlArgs source) {
        // Only the keys of cached case buttons get a control here; other keys are left for the
        // form to resolve.
        if (getCaseButtons().containsKey(source.getKey())) {
            Button button = new Button();
            button.setKey(source.getKey());
            button.setView(view);
            button.addClickListener(this);
            source.setControl(button);
        }
    }

    /**
     * 方案按钮被点击：切换到该方案.
     */
    @Override
    public void click(EventObject evt) {
        // Sources that are not controls are ignored. The control key is the button key, which maps
        // to a case id.
        if (evt.getSource() instanceof Control) {
            setCaseByBtnKey(((Control) evt.getSource()).getKey());
        }
    }

    /**
     * 体系变化：重建方案按钮，清空页面上的方案，有默认方案时显示默认方案.
     */
    public void modelUpdate(long modelId) {
        Map<String, CasePageCache> buttons = buildCaseButtons(modelId);
        // The current case is forgotten first; it is set again only if the default case is loaded
        // below.
        getPageCache().remove(CURR_CASE_KEY);
        IDataModel model = view.getModel();
        model.beginInit();
        // Model and business model stay as chosen; only the case name and the lock range fields
        // are emptied.
        model.setValue(CASENAME, null);
        model.setValue(ENTITYVIEW, null);
        model.setValue(PERIOD, null);
        model.setValue(VERSION, null);
        model.setValue(DATATYPE, null);
        model.setValue(AUDITTRAIL, null);
        model.endInit();
        view.updateView();
        DynamicObject defaultCase = QueryServiceHelper.queryOne(CASE_ENTITY, "id",
                new QFilter(MODEL, "=", modelId).and("isdefault", "=", true).toArray());
        // Only the model's default case is loaded, and only when the model has at least one case
        // button.
        if (defaultCase != null && !buttons.isEmpty()) {
            setCaseByCaseId(defaultCase.getLong("id"));
        }
    }

    public void setCaseByBtnKey(String caseKey) {
        Long caseId = getCaseId(caseKey);
        if (caseId == null) {
            return;
        }
        setCaseByCaseId(caseId);
    }

    /**
     * 查询体系下的方案，生成方案按钮并缓存.
     */
    private Map<String, CasePageCache> buildCaseButtons(long modelId) {
        DynamicObjectCollection cases = QueryServiceHelper.query(CASE_ENTITY, "id,name",
                new QFilter(MODEL, "=", modelId).toArray(), "createtime");
        Map<String, CasePageCache> buttons = new LinkedHashMap<>(cases.size());
        for (DynamicObject dataLockCase : cases) {
            // The key is KEY_AUTOBUTTON followed by the case id, so case 1001 gets KEY_AUTOBUTTON
            // + "1001" and each case has its own key.
            String btnKey = KEY_AUTOBUTTON + dataLockCase.getLong("id");
            buttons.put(btnKey, new CasePageCache(dataLockCase.getLong("id"), dataLockCase.getString("name"), btnKey));
        }
        cacheCaseButtons(buttons);
        // Metadata is replaced even for an empty map, which leaves the container without buttons.
        view.updateControlMetadata(KEY_MYFIELDCONTAINER, buildButtonPanel(buttons).createControl());
        return buttons;
    }

    private FlexPanelAp buildButtonPanel(Map<String, CasePageCache> buttons) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(KEY_MYFIELDCONTAINER);
        // Wrapping lets many buttons flow onto several lines.
        panelAp.setWrap(true);
        for (CasePageCache casePageCache : buttons.values()) {
            ButtonAp buttonAp = new ButtonAp();
            buttonAp.setId(casePageCache.getBtnKey());
            buttonAp.setKey(casePageCache.getBtnKey());
            buttonAp.setName(new LocaleString(casePageCache.getName()));
            panelAp.getItems().add(buttonAp);
        }
        return panelAp;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
