/** Stand-in for the host platform's class of this name: one open form. It holds the form's model, page cache,
 * show parameter and controls, and records what it shows (messages, notifications, forms opened, closing)
 * so that the start can print it. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.cache.PageCache;

public class FormView extends kd.bos.mvc.base.BaseView implements IFormView {

    private FormShowParameter showParameter;
    private IDataModel model;
    private IPageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<String> controlCalls = new ArrayList<>();
    private Object returnData;

    /** The views open in the session, by page id: the host finds an opened form again by its page id. */
    private static final Map<String, FormView> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();

    /** What the host does when code clicks a button of an open view (Button.click): the start sets it. */
    public static java.util.function.BiConsumer<FormView, kd.bos.form.control.Button> buttonClick;

    /** The entity whose data the form shows: the one its metadata names (`entity`) when the form declares no fields of
     * its own (an edit page of that entity), else the form's own. */
    private static String shownEntity(String formId) {
        String entity = formId;
        for (String[] line : kd.bos.metadata.dao.MetadataDao.lines(formId)) {
            if ("field".equals(line[0]) || "entry".equals(line[0])) {
                return formId;
            }
            entity = "entity".equals(line[0]) && line.length > 1 ? line[1] : entity;
        }
        return entity;
    }

    /** The host creates a view empty and then initializes it with its show parameter. */
    public FormView() {
    }

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        // a bill form holds the entity its metadata names (its "entity" line), another form its own data or its edit page's
        kd.bos.form.FormConfig config = showParameter instanceof kd.bos.base.BaseShowParameter
                ? kd.bos.form.FormMetadataCache.getFormConfig(showParameter.getFormId()) : null;
        this.model = new FormDataModel(config != null ? config.getEntityTypeId() : shownEntity(showParameter.getFormId()));
        this.pageCache = new PageCache(showParameter.getPageId());
        VIEWS.put(showParameter.getPageId(), this);
        for (String[] declared : kd.bos.metadata.dao.MetadataDao.readControls(showParameter.getFormId())) {
            addControl(declared);
        }
    }

    /** A control the form's metadata declares: key, class, then property=value words set through its setters. */
    private void addControl(String[] declared) {
        try {
            Control control = (Control) Class.forName(declared[1]).getDeclaredConstructor().newInstance();
            control.setKey(declared[0]);
            control.setView((IFormView) this);
            control.setModel(model);
            for (int i = 2; i < declared.length; i++) {
                String property = declared[i].substring(0, declared[i].indexOf('='));
                String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                for (java.lang.reflect.Method method : control.getClass().getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(String.class)) {
                        method.invoke(control, declared[i].substring(property.length() + 1));
                        break;
                    }
                }
            }
            addControl(declared[0], control);
            designed.add(declared[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the control " + String.join(" ", declared), e);
        }
    }

    /** The host's operations of the form: a plug-in's invokeOperation runs the operation of that key on the form's data. */
    private java.util.function.Consumer<String> operations;

    public void setOperations(java.util.function.Consumer<String> operations) {
        this.operations = operations;
    }

    @Override
    public void invokeOperation(String operateKey) {
        if (operations != null) {
            operations.accept(operateKey);
        }
    }

    /** What the view showed, in order: "kind: text". */
    public List<String> getShown() {
        return shown;
    }

    /** The methods the plug-ins called on the view's controls in the client (a spreadsheet's cell values, say), each as
     * "key.method: arguments". */
    public List<String> getControlCalls() {
        return controlCalls;
    }

    /** The client shows or hides controls by their keys: a control call each. */
    @Override
    public void setVisible(boolean visible, String fieldKey) {
        setVisible(Boolean.valueOf(visible), new String[] {fieldKey});
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlCalls.add(key + ".setVisible: [" + visible + "]");
        }
    }

    public void show(String kind, Object text) {
        shown.add(kind + ": " + text);
    }

    /** Puts a control on the form, as the form's metadata would. */
    public void addControl(String key, Control control) {
        controls.put(key, control);
        designed.remove(key);
    }

    /** The keys of the declared controls not yet offered to the plug-ins, which may give another control in their place. */
    private final java.util.Set<String> designed = new java.util.HashSet<>();

    /** The root of the form's controls: those it holds. */
    @Override
    public Object getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.getItems().addAll(controls.values());
        return root;
    }

    /** The keys of the controls the plug-ins are being asked for. */
    private final java.util.Set<String> asking = new java.util.HashSet<>();

    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        List<kd.bos.form.plugin.IFormPlugin> plugins = new ArrayList<>(getService(FormViewPluginProxy.class).getPlugIns());
        if ((control == null || !plugins.isEmpty() && designed.remove(key)) && key != null && asking.add(key)) {
            // the host asks the plug-ins for the control (onGetControl): one the form's metadata does not hold, or the
            // designed one, which a plug-in may replace
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            args.setControl(control);
            Control designedControl = control;
            for (kd.bos.form.plugin.IFormPlugin plugin : plugins) {
                if (args.getControl() == designedControl && plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                    ((kd.bos.form.plugin.AbstractFormPlugin) plugin).onGetControl(args);
                }
            }
            control = args.getControl();
            if (control != null) {
                controls.put(key, control);
            }
            asking.remove(key);
        }
        return (T) control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Services a plug-in adds to its view (the spreadsheet's action handler): the host raises the client's events on them.
     * The view's plug-ins are one of them. */
    private final Map<Class<?>, Object> services = new HashMap<>(Map.of(FormViewPluginProxy.class, new FormViewPluginProxy()));

    @Override
    public void addService(Class clazz, Object service) {
        services.put(clazz, service);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        return services.containsKey(clazz) ? (T) services.get(clazz) : IFormView.super.getService(clazz);
    }

    /** A view created empty gets its form, model and page cache (the one added as a service, if any) here. */
    @Override
    public void initialize(FormShowParameter params) {
        if (showParameter == null) {
            FormView opened = new FormView(params);
            showParameter = opened.showParameter;
            model = opened.model;
            pageCache = services.containsKey(IPageCache.class) ? (IPageCache) services.get(IPageCache.class) : opened.pageCache;
            opened.controls.forEach(controls::putIfAbsent);
            VIEWS.put(showParameter.getPageId(), this);
        }
    }

    /** The view shows the entry's rows again: rows a plug-in added to the entry without their number get their place
     * (seq 1..n), as the host's grid numbers the rows it shows. */
    @Override
    public void updateView(String entryKey) {
        Object rows = model == null || model.getDataEntity() == null ? null : model.getDataEntity().get(entryKey);
        if (rows instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                && ((kd.bos.dataentity.entity.DynamicObjectCollection) rows).stream().anyMatch(r -> r.get("seq") == null)) {
            for (int i = 0; i < ((kd.bos.dataentity.entity.DynamicObjectCollection) rows).size(); i++) {
                ((kd.bos.dataentity.entity.DynamicObjectCollection) rows).get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public void showTipNotification(Object message) {
        show("tip", message);
    }

    @Override
    public void showTipNotification(String infos, int delay) {
        show("tip", infos);
    }

    @Override
    public void showErrorNotification(String messageString) {
        show("error", messageString);
    }

    @Override
    public void showSuccessNotification(String messageString) {
        show("success", messageString);
    }

    @Override
    public void showSuccessNotification(Object message) {
        show("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        show("success", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, Object type) {
        show("message", detail == null ? message : message + " " + detail);
    }

    @Override
    public void showConfirm(String message, Object okCancel, ConfirmCallBackListener confirmCallBackListener) {
        show("confirm", message);
    }

    @Override
    public void showConfirm(String message, Object options) {
        show("confirm", message);
    }

    @Override
    public void showConfirm(String message, Object okCancel, Object save, ConfirmCallBackListener confirmCallBackListener) {
        show("confirm", message);
    }

    @Override
    public void showConfirm(String message, String detail, Object okCancel, Object type, ConfirmCallBackListener confirmCallBackListener, Map btnNames) {
        show("confirm", detail == null ? message : message + " " + detail);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // as the host's result dialog, with the operation's errors where it has any
        show("operation result", result == null ? null : result.getAllErrorOrValidateInfo().isEmpty() ? result.getMessage()
                : result.getMessage() + " " + result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(java.util.stream.Collectors.toList()));
    }

    /** The show parameters of the forms this view opened, in order. */
    private final List<FormShowParameter> opened = new ArrayList<>();

    public List<FormShowParameter> getOpenedForms() {
        return opened;
    }

    @Override
    public void showForm(FormShowParameter formShowParameter) {
        show("form opened", formShowParameter.getFormId() + " " + formShowParameter.getCustomParams());
        opened.add(formShowParameter);
        // the host opens the form as a view of its own, under the page id of its show parameter
        if (formShowParameter.getFormId() != null) {
            if (formShowParameter.getParentPageId() == null) {
                formShowParameter.setParentPageId(getPageId());
            }
            new FormView(formShowParameter);
        }
    }

    @Override
    public IFormView getParentView() {
        return getView(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return ofPage(pageId);
    }

    /** The open view of that page id, as the session finds it. */
    public static FormView ofPage(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void showForm(Object formShowParameter) {
        if (formShowParameter instanceof FormShowParameter) {
            showForm((FormShowParameter) formShowParameter);
        } else {
            show("form opened", formShowParameter);
        }
    }

    /** Opens the url in a browser page: the url of a form (formId=, params= its parameters as JSON) opens that form with
     * its parameters, as the host's page of the url does. */
    @Override
    public void openUrl(Object url) {
        show("url opened", url);
        String text = String.valueOf(url);
        if (text.contains("formId=") && text.contains("&params=")) {
            FormShowParameter page = new FormShowParameter();
            page.setFormId(text.substring(text.indexOf("formId=") + 7, text.indexOf("&params=")));
            page.setCustomParams(kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                    java.net.URLDecoder.decode(text.substring(text.indexOf("&params=") + 8), java.nio.charset.StandardCharsets.UTF_8), Map.class));
            showForm(page);
        }
    }

    @Override
    public void close() {
        show("closed", getFormId());
        // a closed page leaves the session: a page opened again under its id gets a cache of its own
        VIEWS.remove(getPageId(), this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        show("returned to parent", data);
    }

    public void returnDataToParent(ListSelectedRowCollection li) {
        returnDataToParent((Object) li);
    }

    public Object getReturnData() {
        return returnData;
    }
}
