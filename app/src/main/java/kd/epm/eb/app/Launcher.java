package kd.epm.eb.app;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * The start: does the host's part for the application's plug-ins and services, and no more.
 * It opens a form plug-in through the stand-in view and runs the user's actions, runs an operation plug-in over
 * data rows, or calls a service by key through the application's ServiceFactory, printing what happened.
 */
public final class Launcher {

    private final PrintStream out;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.exit(new Launcher(System.out).run(args));
    }

    public int run(String[] args) throws Exception {
        if (args.length >= 3 && "form".equals(args[0])) {
            openForm(args[1], args[2], Arrays.asList(args).subList(3, args.length));
            return 0;
        }
        if (args.length >= 4 && "op".equals(args[0])) {
            return runOperation(args[1], args[2], args[3], Arrays.asList(args).subList(4, args.length)).isSuccess() ? 0 : 1;
        }
        if (args.length >= 3 && "service".equals(args[0])) {
            Object[] params = new Object[args.length - 3];
            for (int i = 3; i < args.length; i++) {
                // whole numbers are ids: passed as Long, the rest as text
                params[i - 3] = args[i].matches("-?\\d{1,18}") ? (Object) Long.valueOf(args[i]) : args[i];
            }
            out.println("result: " + DispatchServiceHelper.invokeBizService("epm", "eb", args[1], args[2], params));
            return 0;
        }
        usage();
        return args.length == 0 ? 0 : 2;
    }

    private void usage() {
        out.println("usage:");
        out.println("  form <formId> <pluginClass> [action ...]   open a form plug-in, then run the actions:");
        out.println("       app:<appId>          the app the form belongs to (default eb; before opening)");
        out.println("       param:<key>=<value>  a custom parameter the opener passes (set before opening; 123L passes a Long)");
        out.println("       control:<key>=<class> a control of the form, as its metadata declares it (before opening)");
        out.println("       field=value          set a field (propertyChanged)");
        out.println("       click:<key>          click a button (click)");
        out.println("       item:<key>           click a toolbar item (itemClick)");
        out.println("       op:<operationKey>    do an operation (beforeDoOperation, afterDoOperation)");
        out.println("  op <pluginClass> <operationKey> <entity> [field=value,field=value ...]");
        out.println("       run an operation plug-in and its validators over the data rows given (one argument a row)");
        out.println("  service <key> <method> [arg ...]");
        out.println("       call the application's service by key through its ServiceFactory (whole numbers passed as Long)");
    }

    /** Opens the form: the host's open events, then the actions; prints the events and what the view showed. */
    public FormView openForm(String formId, String pluginClass, List<String> actions) throws Exception {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // the app the form belongs to, as its metadata would give it: this application's, unless another is named
        parameter.setAppId("eb");
        for (String action : actions) {
            if (action.startsWith("app:")) {
                parameter.setAppId(action.substring(4));
            } else if (action.startsWith("param:") && action.contains("=")) {
                // a whole number written with L (123L) is passed as Long, as an opener passes ids; the rest as text
                String value = action.substring(action.indexOf('=') + 1);
                parameter.setCustomParam(action.substring(6, action.indexOf('=')),
                        value.matches("-?\\d{1,18}L") ? (Object) Long.valueOf(value.substring(0, value.length() - 1)) : value);
            }
        }
        FormView view = new FormView(parameter);
        for (String action : actions) {
            if (action.startsWith("control:") && action.contains("=")) {
                Control control = (Control) Class.forName(action.substring(action.indexOf('=') + 1)).getDeclaredConstructor().newInstance();
                control.setKey(action.substring(8, action.indexOf('=')));
                control.setView(view);
                view.addControl(control.getKey(), control);
            }
        }
        EventObject e = new EventObject(view);
        event("setView", () -> plugin.setView(view));
        event("initialize", plugin::initialize);
        event("registerListener", () -> plugin.registerListener(e));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        event("preOpenForm", () -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            out.println("open cancelled: " + preOpen.getCancelMessage());
            printShown(view);
            return view;
        }
        event("createNewData", () -> plugin.createNewData(new BizDataEventArgs()));
        view.getModel().endInit();
        event("afterCreateNewData", () -> plugin.afterCreateNewData(e));
        event("beforeBindData", () -> plugin.beforeBindData(e));
        event("afterBindData", () -> plugin.afterBindData(e));
        for (String action : actions) {
            act(plugin, view, action);
        }
        printShown(view);
        return view;
    }

    private void act(AbstractFormPlugin plugin, FormView view, String action) {
        if (action.startsWith("app:") || action.startsWith("param:") || action.startsWith("control:")) {
            return;
        } else if (action.startsWith("click:")) {
            String key = action.substring(6);
            // the control the form declares (control:key=Class), else a plain one
            Control control = view.getControl(key) != null ? view.getControl(key) : new Control();
            control.setKey(key);
            event("click " + key, () -> plugin.click(new EventObject(control)));
        } else if (action.startsWith("item:")) {
            String key = action.substring(5);
            event("itemClick " + key, () -> plugin.itemClick(new ItemClickEvent(view, key, key)));
        } else if (action.startsWith("op:")) {
            String key = action.substring(3);
            FormOperate operate = new FormOperate(key, key);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, null);
            event("beforeDoOperation " + key, () -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                out.println("operation cancelled: " + before.getCancelMessage());
                return;
            }
            OperationResult result = new OperationResult();
            event("afterDoOperation " + key, () -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        } else if (action.contains("=")) {
            String field = action.substring(0, action.indexOf('='));
            String value = action.substring(action.indexOf('=') + 1);
            Object old = view.getModel().getValue(field);
            view.getModel().setValue(field, value);
            // the change carries the value as the model stored it (a base-data field: the record found)
            ChangeData change = new ChangeData(view.getModel().getDataEntity(), 0, old, view.getModel().getValue(field));
            DynamicProperty property = new DynamicProperty(field, String.class, null);
            event("propertyChanged " + field, () -> plugin.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] {change})));
        } else {
            out.println("unknown action: " + action);
        }
    }

    /** Runs an operation plug-in over the rows given, as the host's operation service does. */
    public OperationResult runOperation(String pluginClass, String operationKey, String entity, List<String> rows) throws Exception {
        AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        DynamicObjectType type = new DynamicObjectType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (String row : rows) {
            DynamicObject data = new DynamicObject(type);
            for (String pair : row.split(",")) {
                if (pair.contains("=")) {
                    data.set(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            list.add(data);
        }
        DynamicObject[] dataEntities = list.toArray(new DynamicObject[0]);
        OperationResult result = plugin.getOperationResult();
        event("onPreparePropertys", () -> plugin.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        event("onAddValidators", () -> plugin.onAddValidators(validatorArgs));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setEntityKey(entity);
            validator.setOperateKey(operationKey);
            validator.setDataEntities(extended);
            if (!event("validate " + validator.getClass().getSimpleName(), validator::validate)) {
                errors.add(validator.getClass().getSimpleName() + " failed");
            }
            errors.addAll(validator.getErrors());
        }
        if (!errors.isEmpty()) {
            errors.forEach(err -> out.println("validation error: " + err));
            return fail(result, String.join("; ", errors));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        // a plug-in that throws inside the operation fails it, as the host rolls the operation back
        if (!event("beforeExecuteOperationTransaction", () -> plugin.beforeExecuteOperationTransaction(before))) {
            return fail(result, "beforeExecuteOperationTransaction failed");
        }
        if (before.isCancel()) {
            out.println("operation cancelled: " + before.getCancelMessage());
            return fail(result, before.getCancelMessage());
        }
        if (!event("beginOperationTransaction", () -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities)))) {
            return fail(result, "beginOperationTransaction failed");
        }
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            SaveServiceHelper.save(dataEntities);
        } else if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject data : dataEntities) {
                ids.add(data.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
        } else if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            // the host's enable/disable operations set the status field ("1"/"0") and save
            for (DynamicObject data : dataEntities) {
                data.set("enable", "enable".equals(operationKey) ? "1" : "0");
            }
            SaveServiceHelper.save(dataEntities);
        }
        for (DynamicObject data : dataEntities) {
            result.addSuccessPkId(data.getPkValue());
        }
        if (!event("endOperationTransaction", () -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities)))) {
            return fail(result, "endOperationTransaction failed");
        }
        event("afterExecuteOperationTransaction", () -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities)));
        out.println("operation " + operationKey + (result.isSuccess() ? " succeeded: " : " failed: ") + result.getSuccessPkIds()
                + (result.getMessage() == null ? "" : " " + result.getMessage()));
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(message);
        result.addErrorInfo(error);
        result.setMessage(message);
        return result;
    }

    private boolean event(String name, Runnable event) {
        out.println("event: " + name);
        try {
            event.run();
            return true;
        } catch (RuntimeException ex) {
            out.println("  failed: " + ex);
            return false;
        }
    }

    private void printShown(FormView view) {
        for (String shown : view.getShown()) {
            out.println("view " + shown);
        }
        out.println("model: " + view.getModel().getDataEntity());
    }
}
