package kd.epm.eb.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.servicehelper.ServiceFactory;

/**
 * The start: does the host's part for the application's plug-ins and services, and no more.
 * It opens a form, list or bill plug-in through the stand-in view and runs the user's actions, runs an operation
 * plug-in over data rows, saves base data, calls a service by key through the application's ServiceFactory, starts
 * a scheduled task or delivers a queue message, printing what happened. Several commands (a file of them, one a
 * line) run in one session and share the stores, as in the host.
 */
public final class Launcher {

    private static final Pattern ENTRY_FIELD = Pattern.compile("(\\w+)\\[(\\d+)\\]\\.(.+)");
    private static final Pattern ENTRY_ROW = Pattern.compile("(\\w+)\\[(\\d+)\\]");
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]*)\\}");
    private static final Pattern CLIENT_KEY = Pattern.compile("key:(\\w+):(.+)");

    private final PrintStream out;

    /** The forms opened in this run, in order, and the plug-ins of each (by page id): a form one of them opens is
     * opened as its child, and closing it calls its opener back. */
    private final List<FormView> views = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> formPlugins = new HashMap<>();
    private final Set<FormShowParameter> taken = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<FormView, Integer> printed = new HashMap<>();
    private final Map<FormView, Integer> printedCalls = new HashMap<>();
    private final Set<FormView> unopened = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The tab pages code activated in the request: the client selects them after it. */
    private final List<Runnable> activatedTabs = new ArrayList<>();
    /** The progress bars started and not yet stopped: the client polls them. */
    private final Set<ProgressBar> progressBars = new LinkedHashSet<>();

    public Launcher(PrintStream out) {
        this.out = out;
        // a tab page activated by code is selected by the client when the request ends: the tab's listeners hear of it
        Tab.activated = (tab, page) -> activatedTabs.add(() -> event("tabSelected " + tab.getKey() + " " + page, () -> tab.tabSelected(page)));
        // a progress bar started is polled by the client after the request
        ProgressBar.started = progressBars::add;
        // a button clicked by code is clicked as by the user, and its operation done (the operation the metadata binds to it)
        FormView.buttonClick = (view, button) -> {
            try {
                List<AbstractFormPlugin> plugins = formPlugins.getOrDefault(view.getPageId(), List.of());
                act(plugins, view, OperateOption.create(), new LinkedHashMap<>(), "click:" + button.getKey());
                if (button.getOperationKey() != null) {
                    act(plugins, view, OperateOption.create(), new LinkedHashMap<>(), "op:" + button.getOperationKey());
                }
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
        };
        // an operation the application does through the operation service raises the events of the operation plug-in its entity's
        // metadata names for it, as the start's own operations do
        OperationServiceHelper.operationPlugins = (pluginClass, key, entity, data, option) -> {
            try {
                return operate((AbstractOperationServicePlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance(), key, entity, data,
                        option == null ? OperateOption.create() : option, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static void main(String[] args) throws Exception {
        int status = 1;
        try {
            status = new Launcher(System.out).run(args);
        } catch (Exception e) {
            System.out.println("failed: " + e);
        } finally {
            // the run ends here, also when a command fails: the host's background pools do not keep it alive
            System.exit(status);
        }
    }

    public int run(String[] args) throws Exception {
        if (args.length > 0) {
            // the audit server the OLAP data audit writes to and searches, unless the setting names one
            AuditServer.startIfUnset(out);
        }
        if (args.length == 2 && "file".equals(args[0])) {
            return runFile(args[1]);
        }
        return command(Arrays.asList(args));
    }

    /** Runs the commands of a file (- for standard input), one a line, in one session: what one saves, the next reads. */
    public int runFile(String path) throws Exception {
        List<String> lines = "-".equals(path)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList())
                : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        int worst = 0;
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            out.println("> " + line.trim());
            try {
                worst = Math.max(worst, command(words(line)));
            } catch (Exception e) {
                // a command that cannot be run is said, and the next one runs
                out.println("failed: " + e);
                worst = 1;
            }
        }
        return worst;
    }

    /** A line's words: split at spaces; text in single quotes is one word (without the quotes). */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    private int command(List<String> words) throws Exception {
        // each command is a request of its own: the host clears the request's caches between requests
        ThreadCache.clear();
        // ${value} in a word is the value's text (a saved record's: its id), read when the command starts
        List<String> args = new ArrayList<>();
        for (String word : words) {
            args.add(REFERENCE.matcher(word).replaceAll(m -> {
                if (ENTRY_FIELD.matcher(m.group(1)).matches() || CLIENT_KEY.matcher(m.group(1)).matches()) {
                    // ${entry[row].field}: a field of the form's entry row, read when the action runs (see act); ${key:...} too
                    return Matcher.quoteReplacement(m.group());
                }
                Object value = plain(m.group(1));
                return Matcher.quoteReplacement(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }));
        }
        String name = args.isEmpty() ? "" : args.get(0);
        if (args.size() >= 3 && "form".equals(name)) {
            openForm(args.get(1), args.get(2), args.subList(3, args.size()));
            return 0;
        }
        if (args.size() >= 3 && "list".equals(name)) {
            openList(args.get(1), args.get(2), args.subList(3, args.size()));
            return 0;
        }
        if (args.size() >= 3 && "bill".equals(name)) {
            openBill(args.get(1), args.get(2), args.subList(3, args.size()));
            return 0;
        }
        if (args.size() >= 2 && "on".equals(name)) {
            return actOn(args.get(1), args.subList(2, args.size())) == null ? 1 : 0;
        }
        if (args.size() >= 4 && "op".equals(name)) {
            return runOperation(args.get(1), args.get(2), args.get(3), args.subList(4, args.size())).isSuccess() ? 0 : 1;
        }
        if (args.size() >= 3 && "save".equals(name)) {
            save(args.get(1), args.subList(2, args.size()));
            return 0;
        }
        if (args.size() == 2 && "user".equals(name)) {
            // another user logs in: the commands that follow run as that user (a saved bos_user, by id or number)
            DynamicObject user = record("bos_user", args.get(1));
            RequestContext.get().setCurrUserId(user == null ? Long.parseLong(args.get(1)) : (Long) user.getPkValue());
            out.println("current user: " + RequestContext.get().getCurrUserId());
            return 0;
        }
        if (args.size() >= 3 && "service".equals(name)) {
            return service(args.get(1), args.get(2), args.subList(3, args.size())) ? 0 : 1;
        }
        if (args.size() >= 2 && "task".equals(name)) {
            return runTask(args.get(1), args.subList(2, args.size())) ? 0 : 1;
        }
        if (args.size() == 2 && "mq".equals(name)) {
            return deliverPublished(args.get(1)) ? 0 : 1;
        }
        if (args.size() >= 3 && "mq".equals(name)) {
            return deliver(args.get(1), args.get(2), args.size() > 3 ? args.get(3) : null) ? 0 : 1;
        }
        if (args.size() == 2 && "wait".equals(name)) {
            // the user waits before the next step (e.g. for a server to make what it stored searchable); meanwhile the client
            // polls, each second, the progress bars its open forms started (a task of a form's own threads ending in the wait)
            long end = System.currentTimeMillis() + Math.round(Double.parseDouble(args.get(1)) * 1000);
            for (long left = end - System.currentTimeMillis(); left > 0; left = end - System.currentTimeMillis()) {
                Thread.sleep(Math.min(1000, left));
                for (ProgressBar bar : new ArrayList<>(progressBars)) {
                    if (progressBars.contains(bar) && bar.getView() instanceof FormView) {
                        tabsActivated();
                        pollProgress((FormView) bar.getView());
                        printShown((FormView) bar.getView());
                        closedChild((FormView) bar.getView());
                    }
                }
            }
            return 0;
        }
        usage();
        return args.isEmpty() ? 0 : 2;
    }

    private void usage() {
        out.println("usage:");
        out.println("  form <formId> <pluginClass>[,<pluginClass>...] [action ...]   open a form with its plug-ins, then run the actions");
        out.println("  list <entity> <pluginClass>[,...] [action ...]   open the list of an entity (bos_list) on its saved rows");
        out.println("  bill <formId> <pluginClass>[,...] [pk:<key>] [action ...]   open a bill form, on a saved bill when pk: is given");
        out.println("     a form that a form of the run opened (showForm) opens with its opener's parameters, as its child;");
        out.println("     when it closes, its opener hears closedCallBack with what it returned");
        out.println("     before opening:");
        out.println("       app:<appId>            the app the form belongs to (default eb)");
        out.println("       param:<key>=<value>    a custom parameter the opener passes");
        out.println("       control:<key>=<class>  a control of the form, as its metadata declares it");
        out.println("       pk:<key>               (bill) the saved bill to open, by id or number: its data is loaded into the model");
        out.println("       filter:<field>=<value> a column of the list's filter and the value chosen in it (filterContainerInit, search)");
        out.println("     after opening, in order:");
        out.println("       field=value            set a field (propertyChanged); <entry>[<row>].<field>=value sets a field of an entry row");
        out.println("       click:<key>            click a button (beforeClick, click)");
        out.println("       item:<key>             click a toolbar item (beforeItemClick, itemClick)");
        out.println("       option:<name>=<value>  an option variable of the operations that follow");
        out.println("       op:<key>[=<opPlugin>]  do an operation: beforeDoOperation, the operation on the form's data (its plug-in and");
        out.println("                              validators when named; save/submit store it), afterDoOperation with the result;");
        out.println("                              op:<key>=newentry:<entry> an entry's new-row operation (a row added, afterAddRow)");
        out.println("       select:[<key>=]<rows>  select rows: in a bill list by id or number (k1;k2, @<entity>:k1;k2; an entry row");
        out.println("                              of a record: k1/entry[0]; among the rows it shows), in an entry");
        out.println("                              grid by index (0;2), in a tree by node id (clicks it); no key: the list's rows");
        out.println("       row:<key>=<row>        click a row of an entry grid (index) or bill list (id or number; a multi-select list's add up)");
        out.println("       node:<key>=<id>        click a tree node (treeNodeClick)");
        out.println("       check:<key>=<id;id>    tick tree nodes (treeNodeCheck)");
        out.println("       expand:<key>=<row>     expand a row of a tree entry grid (queryTreeNodeChildren)");
        out.println("       tab:<key>=<page>        select a page of a tab (tabSelected)");
        out.println("       confirm:<callbackId>=<Yes|No|OK|Cancel>   answer a message box (confirmCallBack)");
        out.println("       closed:<actionId>[=<value>]   a child form closes returning the value (closedCallBack): rows picked");
        out.println("                              in a list (selected:<entity>:k1;k2, a row with the data its picker puts on it:");
        out.println("                              k1{json}), a map ({json}), rows ([{json},...]) or a value");
        out.println("       callback:<name>        a client call back (clientCallBack)");
        out.println("       custom:<key>.<event>[=<args>]   a custom control's event (customEvent)");
        out.println("       spread:<method>=<json> the spreadsheet sends an event with its data (e.g. invokePluginMethod, updateCellValue)");
        out.println("       link:<field>=<row>     click a hyperlink: of a list row (id or number; of its entry row: row/entry[i] or");
        out.println("                              row/entryId), or of an entry row of a form (index)");
        out.println("       upload:<key>=<file>    upload a file into a control (upload)");
        out.println("       download:<file>        keep the file of the form's last download (action download) as <file>");
        out.println("       search[:<key>]         search with the filter (a report filter's search, a form's filter container's, or the list filter's)");
        out.println("       opener:<action>        an action on the form that opened this one (e.g. opener:item:btn_save)");
        out.println("  on <formId> [action ...]   go back to a form opened earlier in the run and still open, and run the actions on it");
        out.println("  op <pluginClass> <operationKey> <entity> [field=value,<entry>[<i>].field=value ...] [option:<name>=<value>] [status:<value>]");
        out.println("       run an operation plug-in and its validators over the data rows given (one argument a row); a row names");
        out.println("       its references by id or number; a saved record's row (its id, or its number but for save) is that record;");
        out.println("       save and submit store the rows the operation kept (submit sets billstatus or status: B, or status:<value>)");
        out.println("  save <entity> field=value,field=value ...   save base data rows (users, orgs, models, members ...); in a row, a");
        out.println("       value in braces or brackets (JSON) keeps its commas");
        out.println("  user <id or number>              the commands that follow run as this user (another user logs in)");
        out.println("  service <key> <method> [arg ...]   call the application's service by key (each argument as its parameter's type)");
        out.println("  task <taskClass> [key=value ...]   run a scheduled task with its parameters");
        out.println("  task plans   run the jobs of the plans the application made with the scheduler, in the order of their start times");
        out.println("  task <upgradeTask>[,<upgradeTask>...] models=<id>[;<id>]   run the application's upgrade tasks over the models,");
        out.println("       as an upgrade runs them (one task group: loadData, backData, execute; rollBack when one fails; release)");
        out.println("  mq <consumerClass> [<message> [<messageClass>]]   deliver a queue message (JSON text, or read as the class);");
        out.println("       with no message: deliver the messages the run has published");
        out.println("       a class that is no queue consumer is a broadcast receiver: its onMessage gets the message");
        out.println("  wait <seconds>                   wait before the next command");
        out.println("  file <path>                      run the commands of a file (- for standard input), one a line, in one session");
        out.println("values: true/false, 2024-01-31, 123L (a Long), [a,b] (a list), @<entity>:<id or number> (a saved record),");
        out.println("  @<entity>:<id or number>:<field> (a field of it, e.g. :id); ${value} in any word is the value's text");
        out.println("  (a record's: its id), e.g. param:modelId=${@epm_model:M01}L passes the model's id as a Long;");
        out.println("  ${<entry>[<row>].<field>} in an action is that field of the form's entry row when the action runs (an id made in the run);");
        out.println("  ${key:<control>:<text>} in an action is the key the form sent its control with that text (a key only the client knows);");
        out.println("  a field the form declares takes its own type (a base data field: the record of that id or number);");
        out.println("  text:<text> is the text as it is (e.g. JSON text a page returns: closed:<id>=text:{...})");
    }

    // ---- forms ----

    /** Opens the form: the host's open events, then the actions; prints the events and what the view showed. */
    public FormView openForm(String formId, String pluginClass, List<String> actions) throws Exception {
        return open(new FormShowParameter(), formId, formId, pluginClass, actions);
    }

    /** Opens the list of an entity (the host's bos_list form, a ListView with its bill list). */
    public FormView openList(String entity, String pluginClass, List<String> actions) throws Exception {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return open(parameter, "bos_list", entity, pluginClass, actions);
    }

    /** Opens a bill form (a BillView), on the saved bill that pk: names. */
    public FormView openBill(String formId, String pluginClass, List<String> actions) throws Exception {
        return open(new BillShowParameter(), formId, formId, pluginClass, actions);
    }

    /** Goes back to a form opened earlier in this run and still open (the last of that form or entity id) and runs the
     * actions on it, as a user turns back to a form after working in the form it opened. */
    public FormView actOn(String formId, List<String> actions) throws Exception {
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView view = views.get(i);
            if ((formId.equals(view.getFormId()) || formId.equals(view.getEntityId())) && !view.getShown().contains("closed: " + view.getFormId())) {
                Map<String, List<Object>> filter = new LinkedHashMap<>();
                OperateOption options = OperateOption.create();
                for (String action : actions) {
                    renew(formPlugins.get(view.getPageId()), view, action);
                    act(formPlugins.get(view.getPageId()), view, options, filter, action);
                    tabsActivated();
                    pollProgress(view);
                }
                printShown(view);
                closedChild(view);
                return view;
            }
        }
        out.println("no open form " + formId);
        return null;
    }

    /** The show parameter with which a form opened earlier in this run opened this one (the form, or the list of
     * the entity), not yet taken: the host opens that form with the opener's parameters, as its child. */
    private FormShowParameter openedBy(String opens) {
        for (int i = views.size() - 1; i >= 0; i--) {
            for (FormShowParameter opened : views.get(i).getOpenedForms()) {
                String id = opened instanceof ListShowParameter && ((ListShowParameter) opened).getBillFormId() != null
                        ? ((ListShowParameter) opened).getBillFormId() : opened.getFormId();
                if (opens.equals(id) && taken.add(opened)) {
                    return opened;
                }
            }
        }
        return null;
    }

    private FormView open(FormShowParameter parameter, String formId, String opens, String pluginClass, List<String> actions) throws Exception {
        // the form's plug-ins, in order (a comma between their classes)
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : pluginClass.split(",")) {
            plugins.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        FormShowParameter opened = openedBy(opens);
        if (opened != null) {
            // opened by a form of this run: with its opener's parameters, as its child; they reach it through the
            // client as JSON, where an array comes back as the client's JSON array (a list)
            opened.getCustomParams().replaceAll((k, v) -> v instanceof Object[] ? new com.alibaba.fastjson.JSONArray(new ArrayList<>(Arrays.asList((Object[]) v))) : v);
            FormView by = FormView.ofPage(opened.getParentPageId());
            out.println("opened by " + (by == null ? "a form of the run (its parent page: main)" : by.getFormId()) + ": " + opened.getCustomParams());
            if (parameter.getClass().isInstance(opened)) {
                parameter = opened;
            } else {
                parameter.setCustomParams(opened.getCustomParams());
                parameter.setParentPageId(opened.getParentPageId());
                parameter.setCloseCallBack(opened.getCloseCallBack());
                parameter.setPageId(opened.getPageId());
                parameter.setAppId(opened.getAppId());
                if (opened instanceof BaseShowParameter && parameter instanceof BaseShowParameter) {
                    // the record its opener names (a form opened by its parameters, pkId)
                    ((BaseShowParameter) parameter).setPkId(((BaseShowParameter) opened).getPkId());
                }
            }
        }
        // a list opened with a form of its own (its form id and its entity's) keeps that form
        if (!(parameter == opened && opened instanceof ListShowParameter && opened.getFormId() != null)) {
            parameter.setFormId(formId);
        }
        // the app the form belongs to, as its metadata would give it: this application's (or its opener's), unless another is named
        parameter.setAppId(parameter.getAppId() == null ? "eb" : parameter.getAppId());
        Map<String, List<Object>> filter = new LinkedHashMap<>();
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        for (String action : actions) {
            if (action.startsWith("app:")) {
                parameter.setAppId(action.substring(4));
            } else if (action.startsWith("param:") && action.contains("=")) {
                parameter.setCustomParam(key(action, 6), value(action));
            } else if (action.startsWith("pk:") && parameter instanceof BaseShowParameter) {
                // a saved record of the entity the form shows
                FormConfig config = FormMetadataCache.getFormConfig(formId);
                DynamicObject bill = record(config == null ? formId : config.getEntityTypeId(), action.substring(3));
                pk = bill == null ? null : bill.getPkValue();
                ((BaseShowParameter) parameter).setPkId(pk);
            } else if (action.startsWith("filter:") && action.contains("=")) {
                filter.put(key(action, 7), new ArrayList<>(List.of(value(action))));
            }
        }
        if (pk != null) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (opened == null && parameter instanceof ListShowParameter && parameter.getParentPageId() == null) {
            // a list the user opens from the app's menu: its parent view is the app's home page, the host's main page
            FormShowParameter home = new FormShowParameter();
            home.setFormId(parameter.getAppId() + "_apphome");
            home.setAppId(parameter.getAppId());
            parameter.setParentPageId(new FormView(home).getPageId());
        }
        // a list page of its own form (a picker opened with its form id only, no bill form) is that form: its lists name
        // their entity, as its plug-ins set it
        FormView view = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null ? new ListView((ListShowParameter) parameter)
                : parameter instanceof BaseShowParameter ? new BillView((BaseShowParameter) parameter)
                : kd.bos.mvc.report.ReportView.queryPlugin(parameter.getFormId()) != null ? new kd.bos.mvc.report.ReportView(parameter) : new FormView(parameter);
        for (String action : actions) {
            if (action.startsWith("control:") && action.contains("=")) {
                Control control = (Control) Class.forName(action.substring(action.indexOf('=') + 1)).getDeclaredConstructor().newInstance();
                control.setKey(key(action, 8));
                control.setView(view);
                view.addControl(key(action, 8), control);
            }
        }
        views.add(view);
        formPlugins.put(view.getPageId(), plugins);
        // a plug-in that invokes an operation of its form has it done as op:<key> does it, with the operation plug-in its
        // entity's metadata names for it (opplugin)
        view.setOperations(key -> {
            out.println("operation invoked: " + key);
            try {
                String opPlugin = null;
                for (String[] line : MetadataDao.lines(view.getEntityId())) {
                    opPlugin = "opplugin".equals(line[0]) && line.length > 2 && line[1].equals(key) ? line[2] : opPlugin;
                }
                formOperation(plugins, view, OperateOption.create(), key, opPlugin);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // the view holds its plug-ins
        FormViewPluginProxy proxy = new FormViewPluginProxy();
        proxy.registerPlugins(new ArrayList<>(plugins));
        view.addService(FormViewPluginProxy.class, proxy);
        if (view.getModel() instanceof FormDataModel) {
            // a field the model sets (a plug-in's setValue, or the user's) raises propertyChanged for the form's plug-ins
            ((FormDataModel) view.getModel()).addPropertyChangedListener(changed -> {
                changes++;
                ChangeData change = changed.getChangeSet()[0];
                String name = changed.getProperty().getName();
                boolean entryRow = change.getDataEntity() != view.getModel().getDataEntity();
                raise(plugins, "propertyChanged " + (entryRow ? change.getDataEntity().getDataEntityType().getName() + "[" + change.getRowIndex() + "]." : "") + name, p -> p.propertyChanged(changed));
            });
            ((FormDataModel) view.getModel()).addBeforePropertyChangedListener(changing -> raise(plugins, "beforePropertyChanged "
                    + changing.getProperty().getName(), p -> p.beforePropertyChanged(changing)));
        }
        EventObject e = new EventObject(view);
        raise(plugins, "setView", p -> p.setView(view));
        // the opener's request: the form is about to open (preOpenForm, loadCustomControlMetas); then the form's own
        // requests, whose plug-ins are initialized and register their listeners first
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        raise(plugins, "preOpenForm", p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            out.println("open cancelled: " + preOpen.getCancelMessage());
            unopened.add(view);
            printShown(view);
            return view;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        raise(plugins, "loadCustomControlMetas", p -> p.loadCustomControlMetas(metas));
        raise(plugins, "initialize", AbstractFormPlugin::initialize);
        raise(plugins, "registerListener", p -> p.registerListener(e));
        raise(plugins, "getEntityType", p -> p.getEntityType(new GetEntityTypeEventArgs(view.getModel().getDataEntityType())));
        if (pk != null && view.getModel() instanceof FormDataModel) {
            ((FormDataModel) view.getModel()).load(pk);
            view.getModel().endInit();
            raise(plugins, "afterLoadData", p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs newData = new BizDataEventArgs();
            raise(plugins, "createNewData", p -> p.createNewData(newData));
            // the model is the source, still initializing (the host ends its init after the event)
            EventObject created = new EventObject(view.getModel());
            raise(plugins, "afterCreateNewData", p -> p.afterCreateNewData(created));
            view.getModel().endInit();
        }
        // the list's filter is set up with its common filter columns, at the value chosen in each; the list keeps the
        // values chosen (its control filters), which its columns' context gives
        List<FilterColumn> columns = new ArrayList<>();
        setControlFilters(view, filter);
        filter.forEach((field, values) -> {
            // a column of a base data field (model.name) is the host's base data filter column
            boolean baseData = EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(field.split("\\.")[0]) instanceof kd.bos.entity.property.BasedataProp;
            CommonFilterColumn column = baseData ? new kd.bos.filter.CommonBaseDataFilterColumn(field) : new CommonFilterColumn(field);
            column.setDefaultValue(values.get(0));
            if (view instanceof ListView) {
                column.setContext(new CommonFilterColumn.FilterContext(((ListView) view)::getControlFilters));
            }
            columns.add(column);
        });
        // and the common filter columns the form's metadata declares (filter <field>), no value chosen in them (a list:
        // its bill's metadata, the host's list layout of that bill)
        for (String[] declared : kd.bos.metadata.dao.MetadataDao.lines(view instanceof ListView && "bos_list".equals(view.getFormId()) ? ((ListView) view).getBillFormId() : view.getFormId())) {
            if ("filter".equals(declared[0]) && declared.length > 1 && !filter.containsKey(declared[1])) {
                boolean baseData = EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(declared[1].split("\\.")[0]) instanceof kd.bos.entity.property.BasedataProp;
                CommonFilterColumn column = baseData ? new kd.bos.filter.CommonBaseDataFilterColumn(declared[1]) : new CommonFilterColumn(declared[1]);
                if (view instanceof ListView) {
                    column.setContext(new CommonFilterColumn.FilterContext(((ListView) view)::getControlFilters));
                }
                columns.add(column);
            }
        }
        FilterContainerInitEvent filterInit = new FilterContainerInitEvent(columns, new ArrayList<>());
        raise(plugins, AbstractListPlugin.class, "filterContainerInit", p -> p.filterContainerInit(new FilterContainerInitArgs(filterInit)));
        raise(plugins, FilterContainerInitListener.class, "filterContainerInit", p -> p.filterContainerInit(filterInit));
        if (view instanceof ListView) {
            // the main organisations chosen: the values chosen in the column of the entity's main-org field
            String mainOrg = EntityMetadataCache.getDataEntityType(((ListView) view).getBillFormId()).getMainOrg();
            filter.forEach((field, values) -> values.stream().filter(v -> mainOrg != null && (field.equals(mainOrg) || field.startsWith(mainOrg + ".")))
                    .forEach(v -> ((ListView) view).getSelectedMainOrgIds().add(Long.valueOf(String.valueOf(v)))));
            // none chosen: the list opens on the value the plug-ins gave its main-org column
            columns.stream().filter(c -> mainOrg != null && ((ListView) view).getSelectedMainOrgIds().isEmpty() && c.getFieldName().startsWith(mainOrg + "."))
                    .flatMap(c -> ((CommonFilterColumn) c).getDefaultValues().stream()).filter(v -> v != null && !String.valueOf(v).isEmpty()).limit(1)
                    .forEach(v -> ((ListView) view).getSelectedMainOrgIds().add(Long.valueOf(String.valueOf(v))));
        }
        raise(plugins, "beforeBindData", p -> p.beforeBindData(e));
        raise(plugins, "afterBindData", p -> p.afterBindData(e));
        if (view instanceof ListView) {
            // the list loads its rows once the form is shown, its setFilter raised then, as the host's list does
            event("setFilter", ((ListView) view)::refresh);
        }
        for (String[] line : MetadataDao.lines(formId)) {
            if ("page".equals(line[0]) && line.length > 1) {
                // a page the form embeds (its metadata): the host shows it as the form's child, with the form's parameters
                FormShowParameter page = new FormShowParameter();
                page.setFormId(line[1]);
                page.setCustomParams(new HashMap<>(parameter.getCustomParams()));
                page.setAppId(parameter.getAppId());
                page.setParentPageId(view.getPageId());
                view.showForm(page);
            }
        }
        OperateOption options = OperateOption.create();
        tabsActivated();
        pollProgress(view);
        for (String action : actions) {
            renew(plugins, view, action);
            act(plugins, view, options, filter, action);
            tabsActivated();
            pollProgress(view);
        }
        printShown(view);
        closedChild(view);
        return view;
    }

    /** A child form closed: its opener hears of it (closedCallBack, with what the child returned). */
    private void closedChild(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        FormView opener = FormView.ofPage(parameter.getParentPageId());
        if (view.getShown().contains("closed: " + view.getFormId()) && parameter.getCloseCallBack() != null && opener != null
                && formPlugins.containsKey(opener.getPageId())) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(opener, parameter.getCloseCallBack().getActionId(), view.getReturnData());
            boolean openerOpen = !opener.getShown().contains("closed: " + opener.getFormId());
            renew(formPlugins.get(opener.getPageId()), opener, "closed:");
            raise(formPlugins.get(opener.getPageId()), "closedCallBack " + closed.getActionId() + " (" + opener.getFormId() + ")",
                    p -> p.closedCallBack(closed));
            tabsActivated();
            pollProgress(opener);
            printShown(opener);
            if (openerOpen && opener.getShown().contains("closed: " + opener.getFormId())) {
                // the opener closed on hearing of it: its own opener hears of that, as any closing does
                closedChild(opener);
            }
        } else if (opener != null && formPlugins.containsKey(opener.getPageId()) && !(opener instanceof ListView)) {
            // what the child showed on its opener (its parent view)
            printShown(opener);
        }
    }

    /** Each request (a user's action on the form) has the form's plug-ins anew, as the host makes them for each request: a
     * plug-in keeps nothing in its fields from one request to the next (a page keeps its state in its page cache and model).
     * Each plug-in's fields are a new plug-in's, what it registered on the form's controls is dropped, and it hears
     * setView, initialize, registerListener and getEntityType again. */
    private void renew(List<AbstractFormPlugin> plugins, FormView view, String action) {
        if (plugins == null || action.startsWith("app:") || action.startsWith("param:") || action.startsWith("control:") || action.startsWith("pk:")
                || action.startsWith("filter:") || action.startsWith("opener:")) {
            // no request of this form's (an action on its opener is the opener's request)
            return;
        }
        try {
            for (AbstractFormPlugin plugin : plugins) {
                AbstractFormPlugin fresh = plugin.getClass().getDeclaredConstructor().newInstance();
                for (Class<?> type = plugin.getClass(); type != Object.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            // (the view it holds stays: setView gives it again, and a listener on another thread never sees it unset)
                            if (field.get(plugin) != view) {
                                field.set(plugin, field.get(fresh));
                            }
                        }
                    }
                }
                for (Control control : ((kd.bos.form.container.FormRoot) view.getRootControl()).getItems()) {
                    for (Class<?> type = control.getClass(); type != Object.class; type = type.getSuperclass()) {
                        for (Field field : type.getDeclaredFields()) {
                            field.setAccessible(true);
                            if (!Modifier.isStatic(field.getModifiers()) && field.get(control) instanceof Collection) {
                                ((Collection<?>) field.get(control)).removeIf(listener -> heldBy(listener, plugin));
                            }
                        }
                    }
                }
            }
            // the view holds its plug-ins anew
            FormViewPluginProxy proxy = new FormViewPluginProxy();
            proxy.registerPlugins(new ArrayList<>(plugins));
            view.addService(FormViewPluginProxy.class, proxy);
            EventObject e = new EventObject(view);
            plugins.forEach(p -> p.setView(view));
            plugins.forEach(AbstractFormPlugin::initialize);
            plugins.forEach(p -> p.registerListener(e));
            plugins.forEach(p -> p.getEntityType(new GetEntityTypeEventArgs(view.getModel().getDataEntityType())));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            out.println("  failed: plug-ins anew: " + ex + (ex.getStackTrace().length == 0 ? "" : " at " + ex.getStackTrace()[0]));
        }
    }

    /** Whether a listener is the plug-in, or a listener the plug-in made (a lambda or inner class of it that holds it). */
    private static boolean heldBy(Object listener, Object plugin) {
        if (listener == plugin) {
            return true;
        }
        Class<?> type = listener == null ? null : listener.getClass();
        if (type == null || !(type.isSynthetic() || type.isAnonymousClass() || type.isLocalClass() || type.isMemberClass() && !Modifier.isStatic(type.getModifiers()))) {
            return false;
        }
        for (Field field : type.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                if (!Modifier.isStatic(field.getModifiers()) && field.get(listener) == plugin) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return false;
            }
        }
        return false;
    }

    private void act(List<AbstractFormPlugin> plugins, FormView view, OperateOption options, Map<String, List<Object>> filter, String action) throws Exception {
        Thread.sleep(1); // each user action is a request of its own: no two in the same millisecond (plug-ins key by the time)
        if (!action.startsWith("opener:")) {
            // ${entry[row].field} is that field of the form's entry row as it is now (an id the run made, say)
            action = REFERENCE.matcher(action).replaceAll(m -> {
                Matcher field = ENTRY_FIELD.matcher(m.group(1));
                Matcher key = CLIENT_KEY.matcher(m.group(1));
                if (key.matches()) {
                    // ${key:control:text} is the key the form sent its control (a custom control's data, {"key","text"}) with that text,
                    // a key made at run time that only the client knows (the last sent)
                    String found = m.group();
                    for (String shown : view.getShown()) {
                        if (shown.startsWith("data " + key.group(1) + ": {")) {
                            for (Object data : JSON.parseObject(shown.substring(7 + key.group(1).length())).values()) {
                                Matcher pair = Pattern.compile("\\{\"([^\"]+)\",\"" + Pattern.quote(key.group(2)) + "\"\\}").matcher(String.valueOf(data));
                                while (pair.find()) {
                                    found = pair.group(1);
                                }
                            }
                        }
                    }
                    return Matcher.quoteReplacement(found);
                }
                if (!field.matches()) {
                    return Matcher.quoteReplacement(m.group());
                }
                Object value = view.getModel().getEntryEntity(field.group(1)).get(Integer.parseInt(field.group(2))).get(field.group(3));
                return Matcher.quoteReplacement(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            });
        }
        if (action.startsWith("app:") || action.startsWith("param:") || action.startsWith("control:") || action.startsWith("pk:")
                || action.startsWith("filter:")) {
            return;
        } else if (action.startsWith("opener:")) {
            // the user goes back to the form that opened this one (it stays open beside it) and acts there
            FormView opener = FormView.ofPage(view.getFormShowParameter().getParentPageId());
            if (opener == null || !formPlugins.containsKey(opener.getPageId())) {
                out.println("no opener to act on");
                return;
            }
            renew(formPlugins.get(opener.getPageId()), opener, action.substring(7));
            act(formPlugins.get(opener.getPageId()), opener, options, filter, action.substring(7));
            printShown(opener);
            if (opener.getShown().contains("closed: " + opener.getFormId())) {
                // the opener closed: its own opener hears of it
                closedChild(opener);
            }
        } else if (action.startsWith("click:")) {
            String key = action.substring(6);
            // the control the form declares (control:key=Class), else a button
            Control control = control(view, key, new Button());
            BeforeClickEvent before = new BeforeClickEvent(control);
            // a plug-in that throws before the click stops it, as the host's request ends there
            if (raise(plugins, "beforeClick " + key, p -> p.beforeClick(before)) && !before.isCancel()) {
                raise(plugins, "click " + key, p -> p.click(new EventObject(control)));
            }
        } else if (action.startsWith("item:")) {
            String key = action.substring(5);
            BeforeItemClickEvent before = new BeforeItemClickEvent(view, key, key);
            if (raise(plugins, "beforeItemClick " + key, p -> p.beforeItemClick(before)) && !before.isCancel()) {
                raise(plugins, "itemClick " + key, p -> p.itemClick(new ItemClickEvent(view, key, key)));
            }
        } else if (action.startsWith("option:") && action.contains("=")) {
            options.setVariableValue(key(action, 7), action.substring(action.indexOf('=') + 1));
        } else if (action.startsWith("op:")) {
            formOperation(plugins, view, options, action.contains("=") ? key(action, 3) : action.substring(3),
                    action.contains("=") ? action.substring(action.indexOf('=') + 1) : null);
        } else if (action.startsWith("select:")) {
            select(plugins, view, action.contains("=") ? key(action, 7) : "billlistap",
                    action.substring(action.contains("=") ? action.indexOf('=') + 1 : 7));
        } else if (action.startsWith("row:") && action.contains("=")) {
            rowClick(plugins, view, key(action, 4), action.substring(action.indexOf('=') + 1));
        } else if (action.startsWith("cell:") && action.contains("=")) {
            // a cell of a grid's row is clicked (row:field, the field name unless given): its cell click listeners hear of it
            String key = key(action, 5);
            String[] cell = action.substring(action.indexOf('=') + 1).split(":");
            Control control = view.getControl(key);
            if (control instanceof EntryGrid) {
                event("cellClick " + key + " " + cell[0], () -> ((EntryGrid) control).cellClick(Integer.parseInt(cell[0]), cell.length > 1 ? cell[1] : "name"));
            } else {
                out.println("no grid " + key);
            }
        } else if (action.startsWith("node:") && action.contains("=")) {
            String key = key(action, 5);
            String id = String.valueOf(value(action));
            TreeView tree = view.getControl(key);
            if (tree == null) {
                out.println("no tree " + key);
            } else {
                // the tree's click listeners (the plug-ins that registered) hear of it
                event("treeNodeClick " + key + " " + id, () -> tree.treeNodeClick(null, id));
            }
        } else if (action.startsWith("expand:") && action.contains("=")) {
            // a node of a tree entry grid is expanded: the plug-ins that load its children hear of it
            String key = key(action, 7);
            int row = Integer.parseInt(action.substring(action.indexOf('=') + 1));
            DynamicObject node = view.getModel().getEntryRowEntity(key, row);
            TreeNodeEvent expand = new TreeNodeEvent(view.getControl(key), node == null ? null : node.get("pid"), node == null ? null : node.get("id"));
            expand.setRowKey(row);
            raise(plugins, TreeNodeQueryListener.class, "queryTreeNodeChildren " + key + " " + row, p -> p.queryTreeNodeChildren(expand));
        } else if (action.startsWith("tab:") && action.contains("=")) {
            String key = key(action, 4);
            String page = String.valueOf(value(action));
            Tab tab = view.getControl(key);
            if (tab == null) {
                out.println("no tab " + key);
            } else {
                event("tabSelected " + key + " " + page, () -> tab.tabSelected(page));
            }
        } else if (action.startsWith("check:") && action.contains("=")) {
            check(plugins, view, key(action, 6), String.valueOf(value(action)));
        } else if (action.startsWith("confirm:") && action.contains("=")) {
            String id = key(action, 8);
            String answer = action.substring(action.indexOf('=') + 1);
            MessageBoxResult result = Arrays.stream(MessageBoxResult.values()).filter(r -> r.name().equalsIgnoreCase(answer)).findFirst().orElse(null);
            if (result == null) {
                out.println("unknown answer: " + answer + " (Yes, No, OK or Cancel)");
            } else {
                raise(plugins, "confirmCallBack " + id + " " + result, p -> p.confirmCallBack(new MessageBoxClosedEvent(view, id, result)));
            }
        } else if (action.startsWith("closed:")) {
            String id = action.contains("=") ? key(action, 7) : action.substring(7);
            Object returned = action.contains("=") ? returned(action.substring(action.indexOf('=') + 1)) : null;
            raise(plugins, "closedCallBack " + id, p -> p.closedCallBack(new ClosedCallBackEvent(view, id, returned)));
        } else if (action.startsWith("callback:")) {
            String name = action.substring(9);
            raise(plugins, "clientCallBack " + name, p -> p.clientCallBack(new ClientCallBackEvent(view, name)));
        } else if (action.startsWith("custom:") && action.indexOf('.') > 7) {
            String target = action.contains("=") ? key(action, 7) : action.substring(7);
            String key = target.substring(0, target.indexOf('.'));
            String name = target.substring(target.indexOf('.') + 1);
            String args = action.contains("=") ? action.substring(action.indexOf('=') + 1) : null;
            raise(plugins, "customEvent " + key + " " + name, p -> p.customEvent(new CustomEventArgs(view, key, name, args)));
        } else if (action.startsWith("spread:") && action.contains("=")) {
            spread(view, key(action, 7), action.substring(action.indexOf('=') + 1));
        } else if (action.startsWith("link:") && action.contains("=")) {
            link(plugins, view, key(action, 5), action.substring(action.indexOf('=') + 1));
        } else if (action.startsWith("upload:") && action.contains("=")) {
            upload(plugins, view, key(action, 7), Paths.get(action.substring(action.indexOf('=') + 1)));
        } else if (action.startsWith("download:")) {
            download(view, Paths.get(action.substring(9)));
        } else if (action.equals("search") || action.startsWith("search:")) {
            search(plugins, view, filter, action.startsWith("search:") ? action.substring(7) : null);
        } else if (action.contains("=")) {
            setField(plugins, view, key(action, 0), action.substring(action.indexOf('=') + 1));
        } else {
            out.println("unknown action: " + action);
        }
    }

    /** The field changes the forms' models have raised (propertyChanged) so far. */
    private int changes;

    /** The text between a prefix of that length and the first '='. */
    private static String key(String action, int prefix) {
        return action.substring(prefix, action.indexOf('='));
    }

    /** The value after the first '=', read in its own form (see plain). */
    private Object value(String action) {
        return plain(action.substring(action.indexOf('=') + 1));
    }

    /** The control the form declares under that key, else one of the kind given. */
    private static Control control(FormView view, String key, Control undeclared) {
        Control control = view.getControl(key) != null ? view.getControl(key) : undeclared;
        control.setKey(key);
        return control;
    }

    /** Sets a field (of the head, or of an entry row: entry[row].field) to the value as the field's type, then propertyChanged. */
    private void setField(List<AbstractFormPlugin> plugins, FormView view, String name, String text) {
        Matcher entry = ENTRY_FIELD.matcher(name);
        String field = entry.matches() ? entry.group(3) : name;
        int row = entry.matches() ? Integer.parseInt(entry.group(2)) : -1;
        DynamicObject data;
        if (row >= 0) {
            while (view.getModel().getEntryRowCount(entry.group(1)) <= row) {
                addEntryRow(plugins, view, entry.group(1));
            }
            data = view.getModel().getEntryRowEntity(entry.group(1), row);
        } else {
            data = view.getModel().getDataEntity();
        }
        IDataEntityProperty declared = data.getDataEntityType().getProperty(field);
        Object value = typed(declared, text);
        Object old = row >= 0 ? view.getModel().getValue(field, row) : view.getModel().getValue(field);
        int raised = changes;
        if (row >= 0) {
            view.getModel().setValue(field, value, row);
        } else {
            view.getModel().setValue(field, value);
        }
        if (changes != raised) {
            // the model raised it
            return;
        }
        Object now = data.get(field);
        ChangeData change = new ChangeData(data, Math.max(row, 0), old, now);
        IDataEntityProperty property = declared != null ? declared : new DynamicProperty(field, now == null ? String.class : now.getClass(), null);
        raise(plugins, "propertyChanged " + name, p -> p.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] {change})));
    }

    /** The user adds a row to the entry: the plug-ins hear afterAddRow. */
    private void addEntryRow(List<AbstractFormPlugin> plugins, FormView view, String entry) {
        int added = view.getModel().createNewEntryRow(entry);
        Object entryProp = view.getModel().getDataEntityType().getProperty(entry);
        AfterAddRowEventArgs addRow = new AfterAddRowEventArgs(entryProp instanceof EntryProp ? (EntryProp) entryProp : null,
                new RowDataEntity[] {new RowDataEntity(added, view.getModel().getEntryRowEntity(entry, added))});
        raise(plugins, "afterAddRow " + entry + "[" + added + "]", p -> p.afterAddRow(addRow));
    }

    /** The form's operation, as the host does it: beforeDoOperation, the operation on the form's data, afterDoOperation;
     * an entry's new-row operation (newentry:<entry>) adds a row to the entry instead. */
    private void formOperation(List<AbstractFormPlugin> plugins, FormView view, OperateOption options, String key, String opPlugin) throws Exception {
        // the host's operation of that type (the key names it, as the forms' operations are keyed by their type)
        String newEntry = opPlugin != null && opPlugin.startsWith("newentry:") ? opPlugin.substring(9) : null;
        FormOperate operate = newEntry != null ? new EntryGridOperate(key, "newentry") : "save".equals(key) ? new Save(key) : "delete".equals(key) ? new Delete(key) : "submit".equals(key) ? new Submit(key)
                : "unsubmit".equals(key) ? new UnSubmit(key) : new FormOperate(key, key);
        options.getVariables().forEach(operate.getOption()::setVariableValue);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows() : null;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        // a plug-in that throws before the operation stops it, as the host's request ends there
        if (!raise(plugins, "beforeDoOperation " + key, p -> p.beforeDoOperation(before)) || before.isCancel()) {
            out.println("operation cancelled: " + before.getCancelMessage());
            return;
        }
        if (newEntry != null) {
            addEntryRow(plugins, view, newEntry);
            raise(plugins, "afterDoOperation " + key, p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, new OperationResult())));
            return;
        }
        // a list operates on its selected rows, a form on its data
        List<DynamicObject> data = new ArrayList<>();
        if (selected != null) {
            for (Object pk : selected.getPrimaryKeyValues()) {
                data.add(ORM.findById(view.getEntityId(), pk));
            }
        } else {
            data.add(view.getModel().getDataEntity());
        }
        // the host's approval page, opened on a task (taskId): its operations act on the task's bill and hand on the task
        // (option taskid); its auditpass passes the task's node, and the process ends (auditend, the task is done)
        Object taskId = view.getFormShowParameter().getCustomParam("taskId");
        kd.bos.workflow.engine.task.TaskInfo task = selected != null || taskId == null ? null : WorkflowServiceHelper.findTaskById(Long.valueOf(String.valueOf(taskId)));
        DynamicObject taskRecord = task instanceof kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl
                ? ((kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl) task).getDynamicObject() : null;
        String entity = taskRecord == null ? view.getEntityId() : taskRecord.getString("entitynumber");
        if (taskRecord != null) {
            data.clear();
            data.add(ORM.findById(entity, taskRecord.getString("businesskey")));
            options.setVariableValue("taskid", String.valueOf(taskId));
        }
        AbstractOperationServicePlugIn operation = opPlugin == null ? new AbstractOperationServicePlugIn() { }
                : (AbstractOperationServicePlugIn) Class.forName(opPlugin).getDeclaredConstructor().newInstance();
        OperationResult result = operate(operation, key, entity, data.toArray(new DynamicObject[0]), options, null);
        if (taskRecord != null && result.isSuccess() && "auditpass".equals(key)) {
            // the task's node passed: the process goes on to its end (the stand-in's process has one node), and the engine
            // runs the bill's operation of the process's end, auditend
            AbstractOperationServicePlugIn end = opPlugin == null ? new AbstractOperationServicePlugIn() { }
                    : (AbstractOperationServicePlugIn) Class.forName(opPlugin).getDeclaredConstructor().newInstance();
            operate(end, "auditend", entity, new DynamicObject[] {ORM.findById(entity, taskRecord.getString("businesskey"))}, options, null);
        }
        if (taskRecord != null && result.isSuccess() && ("auditend".equals(key) || "auditpass".equals(key))) {
            WorkflowServiceHelper.abandonByBusienssKey(taskRecord.getString("businesskey"));
        }
        if (result.isSuccess() && view instanceof BillView && "save".equals(key)) {
            // a bill saved is open on its record from now on
            ((BaseShowParameter) view.getFormShowParameter()).setPkId(view.getModel().getDataEntity().getPkValue());
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        raise(plugins, "afterDoOperation " + key, p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        if (view instanceof ListView && result.isSuccess() && ("new".equals(key) || "modify".equals(key) || "edit".equals(key))) {
            showBill(plugins, (ListView) view, "new".equals(key) || data.isEmpty() || data.get(0) == null ? null : data.get(0).getPkValue());
        } else if (view instanceof ListView) {
            // the list loads its rows again after an operation on them (a row deleted leaves it, a status changed shows)
            event("setFilter", ((ListView) view)::refresh);
        }
    }

    /** A list's new or edit operation opens its bill form, new or on the selected row, as the host does: the list's
     * plug-ins hear beforeShowBill with the bill's show parameter first (and may cancel it). */
    private void showBill(List<AbstractFormPlugin> plugins, ListView list, Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(list.getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bill.setAppId(list.getFormShowParameter().getAppId());
        kd.bos.list.events.BeforeShowBillFormEvent show = new kd.bos.list.events.BeforeShowBillFormEvent(list, bill);
        if (raise(plugins, AbstractListPlugin.class, "beforeShowBill", p -> p.beforeShowBill(show)) && !show.isCancel()) {
            list.showForm(bill);
        }
    }

    /** Selects rows of a bill list (by id or number), an entry grid (by index) or a node of a tree (by its id). */
    private void select(List<AbstractFormPlugin> plugins, FormView view, String key, String rows) {
        Control control = view.getControl(key);
        if (control instanceof BillList) {
            BillList list = (BillList) control;
            ListSelectedRowCollection selected = new ListSelectedRowCollection();
            String entity = list.getEntityId();
            if (rows.startsWith("@") && rows.contains(":")) {
                entity = rows.substring(1, rows.indexOf(':'));
                rows = rows.substring(rows.indexOf(':') + 1);
            }
            // the user picks among the rows the list shows (its filters applied)
            List<Object> shown = Arrays.asList(list.getCurrentListAllRowCollection().getPrimaryKeyValues());
            for (String row : rows.split(";")) {
                ListSelectedRow listRow = listRow(list, entity, row);
                if (listRow != null && shown.contains(listRow.getPrimaryKeyValue())) {
                    selected.add(listRow);
                } else if (!row.isEmpty()) {
                    out.println("not among the rows " + key + " shows: " + row);
                }
            }
            list.putSelectedRows(selected);
            out.println("selected " + key + ": " + Arrays.toString(selected.getPrimaryKeyValues()));
        } else if (control instanceof EntryGrid) {
            // the client selects rows its grid shows: an index past an entry's rows selects nothing
            int shown = view.getModel().getDataEntityType().getProperties().containsKey(key) ? view.getModel().getEntryRowCount(key) : Integer.MAX_VALUE;
            // and the grid's select-rows listeners hear the new rows and the old
            List<Integer> indexes = Arrays.stream(rows.split(";")).filter(row -> !row.isEmpty()).map(Integer::valueOf).filter(i -> i < shown).collect(Collectors.toList());
            List<Integer> old = Arrays.stream(((EntryGrid) control).getSelectRows()).boxed().collect(Collectors.toList());
            event("selectRowsChange " + key, () -> ((EntryGrid) control).selectRowsChanged(indexes, old));
            out.println("selected " + key + ": " + indexes);
        } else if (control instanceof TreeView) {
            // a node of a tree is selected by clicking it
            String node = rows;
            event("treeNodeClick " + key + " " + node, () -> ((TreeView) control).treeNodeClick(null, node));
        } else {
            out.println("no list, grid or tree " + key);
        }
    }

    /** The list row of a saved record (by id or number), or of one of its entry rows (key/entry[index] or key/entryId),
     * on a list of the entity; null when there is none. */
    private ListSelectedRow listRow(BillList list, String entity, String text) {
        if (text.startsWith("@") && text.contains(":")) {
            // a list whose entity its form does not declare: @entity:key
            entity = text.substring(1, text.indexOf(':'));
            text = text.substring(text.indexOf(':') + 1);
        }
        String[] keys = text.split("/");
        DynamicObject record = record(entity, keys[0]);
        if (record == null) {
            return null;
        }
        ListSelectedRow row = listRow(list, record);
        Matcher entry = ENTRY_ROW.matcher(keys.length > 1 ? keys[1] : "");
        if (entry.matches()) {
            row.setEntryPrimaryKeyValue(record.getDynamicObjectCollection(entry.group(1)).get(Integer.parseInt(entry.group(2))).getPkValue());
        } else if (keys.length > 1) {
            row.setEntryPrimaryKeyValue(ORM.key(keys[1]));
        }
        return row;
    }

    /** The list row of a saved record: its key, number and name, at its place in the rows the list shows. */
    private static ListSelectedRow listRow(BillList list, DynamicObject record) {
        ListSelectedRow row = new ListSelectedRow(record.getPkValue());
        // a bill's number is its bill number field
        row.setNumber(record.containsProperty("number") ? record.getString("number")
                : record.containsProperty("billno") ? record.getString("billno") : null);
        row.setName(record.containsProperty("name") ? record.getString("name") : null);
        List<Object> shown = Arrays.asList(list.getCurrentListAllRowCollection().getPrimaryKeyValues());
        row.setRowKey(Math.max(shown.indexOf(record.getPkValue()), 0));
        return row;
    }

    /** Clicks a row: of an entry grid (its row click listeners hear of it), or of a bill list (listRowClick). */
    private void rowClick(List<AbstractFormPlugin> plugins, FormView view, String key, String row) {
        Control control = view.getControl(key);
        if (control instanceof EntryGrid) {
            int index = Integer.parseInt(row);
            ((EntryGrid) control).selectRows(new int[] {index}, index);
            // the clicked row is the entry's current row
            if (view.getModel() instanceof FormDataModel) {
                ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(key, index);
            }
            event("entryRowClick " + key + " " + index, () -> ((EntryGrid) control).entryRowClick(index));
        } else if (control instanceof BillList) {
            BillList list = (BillList) control;
            ListSelectedRow clicked = listRow(list, list.getEntityId(), row);
            if (clicked == null) {
                return;
            }
            ListSelectedRowCollection selected = new ListSelectedRowCollection();
            // on a multi-select list (a picker's) the rows clicked add up
            if (list.isMulti() || view.getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) view.getFormShowParameter()).isMultiSelect()) {
                list.getSelectedRows().stream().filter(r -> !r.getPrimaryKeyValue().equals(clicked.getPrimaryKeyValue())).forEach(selected::add);
            }
            selected.add(clicked);
            list.putSelectedRows(selected);
            ListRowClickEvent click = new ListRowClickEvent(list, clicked, selected);
            raise(plugins, AbstractListPlugin.class, "listRowClick " + key + " " + clicked.getPrimaryKeyValue(), p -> p.listRowClick(click));
            // and the plug-ins that listen to the list's row clicks
            event("listRowClick listeners " + key, () -> list.listRowClick(click));
        } else {
            out.println("no grid or list " + key);
        }
    }

    /** Ticks tree nodes: the tree keeps them checked, and its check listeners hear of each. */
    private void check(List<AbstractFormPlugin> plugins, FormView view, String key, String ids) {
        TreeView tree = view.getControl(key);
        if (tree == null) {
            out.println("no tree " + key);
            return;
        }
        for (String id : ids.split(";")) {
            tree.checkNodes(List.of(id));
            // the tree's check listeners hear of it
            event("treeNodeCheck " + key + " " + id, () -> tree.treeNodeCheck(null, id, true));
        }
    }

    /** The spreadsheet sends an event: the view's spreadsheet action (the plug-in added it) handles it by its name. */
    private void spread(FormView view, String method, String json) {
        Object action = view.getService(ISpreadAction.class);
        if (action == null) {
            out.println("no spreadsheet on " + view.getFormId());
            return;
        }
        // the client's data as the host reads it: maps and lists, nested ones too
        LinkedHashMap<String, Object> data;
        try {
            data = new com.fasterxml.jackson.databind.ObjectMapper().readValue(json, LinkedHashMap.class);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not JSON: " + json, e);
        }
        SpreadPostDataInfo post = new SpreadPostDataInfo();
        post.setValues(data);
        post.setInvokeParams(data);
        event("spread " + method, () -> {
            try {
                Method handler = action.getClass().getMethod(method, SpreadEvent.class);
                handler.setAccessible(true);
                handler.invoke(action, new SpreadEvent(new Spread(), post));
            } catch (InvocationTargetException ex) {
                throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("no spreadsheet event " + method, ex);
            }
        });
    }

    /** Clicks a hyperlink: of a list row (billListHyperLinkClick, then its hyperlink listeners), on a list or on a form's bill
     * list (a row of its entity by id or number), or of an entry row. */
    private void link(List<AbstractFormPlugin> plugins, FormView view, String field, String row) {
        Control formList = view instanceof ListView ? null : view.getControl("billlistap");
        if (formList instanceof BillList && listRow((BillList) formList, ((BillList) formList).getEntityId(), row) == null) {
            formList = null;
        }
        if (view instanceof ListView || formList != null) {
            BillList list = view.getControl("billlistap");
            ListSelectedRow current = listRow(list, list.getEntityId(), row);
            if (current == null) {
                return;
            }
            list.focusRow(current);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, field, current));
            raise(plugins, AbstractListPlugin.class, "billListHyperLinkClick " + field, p -> p.billListHyperLinkClick(args));
            // then the hyperlink listeners that registered on the list
            event("hyperLinkClick " + field, () -> list.hyperLinkClick(args.getHyperLinkClickEvent()));
        } else {
            // a link of a tree grid's row (its entry declares the field): the client selects the row clicked
            for (IDataEntityProperty entry : view.getModel().getDataEntityType().getProperties()) {
                if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(field) != null
                        && view.getModel().getEntryRowCount(entry.getName()) <= Integer.parseInt(row)) {
                    // the client links only a row its grid shows
                    out.println("not among the rows " + entry.getName() + " shows: " + row);
                    return;
                }
                if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(field) != null
                        && view.getControl(entry.getName()) instanceof kd.bos.form.control.TreeEntryGrid) {
                    ((EntryGrid) view.getControl(entry.getName())).selectRows(new int[] {Integer.parseInt(row)}, Integer.parseInt(row));
                }
            }
            HyperLinkClickEvent click = new HyperLinkClickEvent(view, field, Integer.parseInt(row));
            raise(plugins, "hyperLinkClick " + field, p -> p.hyperLinkClick(click));
        }
    }

    /** Uploads a file: the host keeps it in its temporary file store and hands the plug-in its url. */
    private void upload(List<AbstractFormPlugin> plugins, FormView view, String key, Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String url = "http://localhost/ierp/" + CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 3600);
        Map<String, Object> uploaded = new LinkedHashMap<>();
        uploaded.put("url", url);
        uploaded.put("name", name);
        uploaded.put("size", bytes.length);
        Control control = control(view, key, new AttachmentPanel());
        if (control instanceof kd.bos.form.control.WebOffice) {
            // a web office editor: the document uploaded opens in it and is saved from it as the page's data's document
            // (its upload listeners hear afterUpload with the file and the data's id)
            out.println("event: afterUpload " + key + " " + name);
            ((kd.bos.form.control.WebOffice) control).open(url);
            ((kd.bos.form.control.WebOffice) control).save(name, String.valueOf(view.getModel().getDataEntity().getPkValue()));
            return;
        }
        raise(plugins, "upload " + key + " " + name, p -> p.upload(new UploadEvent(control, new Object[] {uploaded}, null)));
    }

    /** The user keeps the file of the form's last client download (the host's temporary file) where the user names. */
    private void download(FormView view, Path file) throws Exception {
        String url = null;
        for (String shown : view.getShown()) {
            url = shown.startsWith("action download: ") ? shown.substring(17) : url;
        }
        InputStream content = url == null || !url.contains("tempfile/") ? null
                : CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.substring(url.indexOf("tempfile/")));
        if (content == null) {
            out.println("no download to keep: " + url);
            return;
        }
        try (InputStream in = content) {
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        out.println("downloaded " + url + " to " + file);
    }

    /** Searches: a report filter's search listeners hear of it, a form's filter container's search click listeners too; a
     * list's plug-in gets the values chosen in its filter. */
    private void search(List<AbstractFormPlugin> plugins, FormView view, Map<String, List<Object>> filter, String key) {
        Control control = view.getControl(key == null ? "reportfilterap" : key);
        if (control instanceof ReportFilter) {
            // the search is a request of its own, its action in the query string: the plug-ins are initialized for it and
            // give the entity type of its data (their dynamic fields as they are now)
            RequestContext.get().setQueryString("f=" + view.getFormId() + "&ac=search");
            raise(plugins, "initialize", AbstractFormPlugin::initialize);
            raise(plugins, "getEntityType", p -> p.getEntityType(new GetEntityTypeEventArgs(view.getModel().getDataEntityType())));
            event("search " + control.getKey(), ((ReportFilter) control)::search);
            RequestContext.get().setQueryString("");
        } else if (!(view instanceof ListView) && view.getControl(key == null ? "filtercontainerap" : key) instanceof kd.bos.filter.FilterContainer) {
            // a form's filter container: its search click listeners hear of the search, with the values chosen in its filter
            kd.bos.filter.FilterContainer container = (kd.bos.filter.FilterContainer) view.getControl(key == null ? "filtercontainerap" : key);
            event("search " + container.getKey(), () -> container.search(new kd.bos.form.control.events.SearchClickEvent(filter, new ArrayList<>())));
        } else if (plugins.stream().anyMatch(AbstractListPlugin.class::isInstance)) {
            setControlFilters(view, filter);
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filter,
                    view instanceof ListView ? ((ListView) view).getSelectedMainOrgIds() : new ArrayList<>());
            raise(plugins, AbstractListPlugin.class, "filterContainerSearchClick", p -> p.filterContainerSearchClick(args));
            raise(plugins, AbstractListPlugin.class, "filterContainerAfterSearchClick", p -> p.filterContainerAfterSearchClick(args));
        } else {
            out.println("no filter to search" + (key == null ? "" : " " + key));
        }
    }

    /** A list keeps the values chosen in its filter by field (those of a base data column x.name also under x.id, its
     * values being the records' ids); a list with no filter set up keeps none. */
    private static void setControlFilters(FormView view, Map<String, List<Object>> filter) {
        if (!(view instanceof ListView) || filter.isEmpty()) {
            return;
        }
        ControlFilters controlFilters = new ControlFilters();
        filter.forEach((field, values) -> {
            controlFilters.setFilter(field, new ArrayList<>(values));
            String[] parts = field.split("\\.");
            if (parts.length == 2 && "name".equals(parts[1])
                    && EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(parts[0]) instanceof kd.bos.entity.property.BasedataProp) {
                controlFilters.setFilter(parts[0] + ".id", new ArrayList<>(values));
            }
        });
        ((ListView) view).setControlFilters(controlFilters);
    }

    // ---- values ----

    /** A value written in its own form: true/false, a date (2024-01-31), a Long (123L), a list ([a,b]), a saved record
     * (@entity:key, by id or number) or a field of it (@entity:key:field); anything else is text. */
    Object plain(String text) {
        if (text.startsWith("text:")) {
            return text.substring(5);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            return date(text);
        }
        if (text.matches("-?\\d{1,18}L")) {
            return Long.valueOf(text.substring(0, text.length() - 1));
        }
        if (text.startsWith("@") && text.indexOf(':') > 1) {
            // @entity:key is the record, @entity:key:field one of its fields (its id: @entity:key:id)
            String[] parts = text.substring(1).split(":", 3);
            DynamicObject record = record(parts[0], parts[1]);
            return parts.length < 3 || record == null ? record : record.get(parts[2]);
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                if (!item.isBlank()) {
                    list.add(plain(item.trim()));
                }
            }
            return list;
        }
        return text;
    }

    /** A value as the declared field takes it; a field nothing declares takes the value in its own form. */
    Object typed(IDataEntityProperty property, String text) {
        if (text.startsWith("@") && text.indexOf(':') > 1) {
            // a saved record (or a field of it) named as such
            return plain(text);
        }
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            return text.isEmpty() ? null : record(((BasedataProp) property).getBaseEntityId(), text);
        }
        if (property instanceof MulBasedataProp && ((MulBasedataProp) property).getBaseEntityId() != null) {
            List<Object> ids = new ArrayList<>();
            for (String key : text.split(";")) {
                DynamicObject record = key.isEmpty() ? null : record(((MulBasedataProp) property).getBaseEntityId(), key);
                if (record != null) {
                    ids.add(record.getPkValue());
                }
            }
            return ids.toArray();
        }
        if (property instanceof DynamicLocaleProperty) {
            return new OrmLocaleValue(text);
        }
        if (text.isEmpty() && (property instanceof BooleanProp || property instanceof DateTimeProp || property instanceof DecimalProp
                || property instanceof IntegerProp || property instanceof LongProp)) {
            return null;
        }
        if (property instanceof BooleanProp) {
            return Boolean.valueOf(text);
        }
        if (property instanceof DateTimeProp) {
            return date(text);
        }
        if (property instanceof DecimalProp) {
            return new BigDecimal(text);
        }
        if (property instanceof IntegerProp) {
            return Integer.valueOf(text);
        }
        if (property instanceof LongProp) {
            return Long.valueOf(text.endsWith("L") ? text.substring(0, text.length() - 1) : text);
        }
        if (property instanceof FieldProp) {
            return text;
        }
        return plain(text);
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? (text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("not a date: " + text, ex);
        }
    }

    /** The saved record of the entity with that id, else that number (billno, name). */
    DynamicObject record(String entity, String key) {
        Object id = ORM.key(key.matches("-?\\d{1,18}L") ? key.substring(0, key.length() - 1) : key);
        if (id instanceof Long) {
            DynamicObject record = ORM.findById(entity, id);
            if (record != null) {
                return record;
            }
        }
        for (String field : new String[] {"number", "billno", "billnumber", "name"}) {
            List<DynamicObject> found = ORM.find(entity, new QFilter[] {new QFilter(field, "=", key)}, null, 1);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        out.println("no " + entity + " " + key);
        return null;
    }

    /** What a child form returns: the rows picked in a list (selected:entity:k1;k2), a map ({json}), rows
     * ([{json},...]), or a value in its own form. */
    private Object returned(String text) {
        if (text.startsWith("selected:") && text.indexOf(':', 9) > 9) {
            String entity = text.substring(9, text.indexOf(':', 9));
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String key : text.substring(text.indexOf(':', 9) + 1).split(";")) {
                // a row may carry the data the picker puts on it: key{json}
                String data = key.contains("{") ? key.substring(key.indexOf('{')) : null;
                DynamicObject record = record(entity, data == null ? key : key.substring(0, key.indexOf('{')));
                if (record != null) {
                    ListSelectedRow row = new ListSelectedRow(record.getPkValue());
                    row.setNumber(record.containsProperty("number") ? record.getString("number") : null);
                    row.setName(record.containsProperty("name") ? record.getString("name") : null);
                    if (data != null) {
                        row.setDataMap(JSON.parseObject(data, LinkedHashMap.class));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
        if (text.startsWith("{")) {
            return JSON.parseObject(text, LinkedHashMap.class);
        }
        if (text.startsWith("[{")) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : JSON.parseArray(text)) {
                DynamicObject row = new DynamicObject(new DynamicObjectType("row"));
                ((Map<?, ?>) item).forEach((k, v) -> row.set(String.valueOf(k), v));
                rows.add(row);
            }
            return rows;
        }
        return plain(text);
    }

    // ---- operations and base data ----

    /** Runs an operation plug-in over the rows given, as the host's operation service does. Arguments option:name=value
     * are the operation's option variables; status:value is the status submit sets. */
    public OperationResult runOperation(String pluginClass, String operationKey, String entity, List<String> rows) throws Exception {
        AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        OperateOption options = OperateOption.create();
        String status = null;
        List<DynamicObject> list = new ArrayList<>();
        for (String row : rows) {
            if (row.startsWith("option:") && row.contains("=")) {
                options.setVariableValue(key(row, 7), row.substring(row.indexOf('=') + 1));
            } else if (row.startsWith("status:")) {
                status = row.substring(7);
            } else {
                // a save makes new records of rows without an id; another operation acts on saved records
                list.add(row(entity, row, !"save".equals(operationKey)));
            }
        }
        return operate(plugin, operationKey, entity, list.toArray(new DynamicObject[0]), options, status);
    }

    /** A data row: field=value pairs, a comma between (a comma within brackets, braces or double quotes is the value's,
     * as in JSON text); entry[i].field=value fills entry rows. */
    private DynamicObject row(String entity, String text, boolean byNumber) {
        Map<String, String> pairs = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            quoted = c == '"' ? !quoted : quoted;
            depth += quoted ? 0 : c == '[' || c == '{' ? 1 : c == ']' || c == '}' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        for (String pair : parts) {
            if (pair.contains("=")) {
                pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // a row of a saved record (by its id, or without an id by its number where asked) is that record, with the fields given
        DynamicObject row = pairs.containsKey("id") ? ORM.findById(entity, pairs.get("id").replaceFirst("L$", "")) : null;
        for (String number : new String[] {"number", "billno", "billnumber"}) {
            if (row == null && byNumber && !pairs.containsKey("id") && pairs.containsKey(number)) {
                List<DynamicObject> saved = ORM.find(entity, new QFilter[] {new QFilter(number, "=", pairs.get(number))}, null, 1);
                row = saved.isEmpty() ? null : saved.get(0);
            }
        }
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        }
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            set(row, pair.getKey(), pair.getValue());
        }
        return row;
    }

    private void set(DynamicObject row, String name, String text) {
        Matcher entry = ENTRY_FIELD.matcher(name);
        if (entry.matches()) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry.group(1));
            while (rows.size() <= Integer.parseInt(entry.group(2))) {
                rows.addNew();
            }
            set(rows.get(Integer.parseInt(entry.group(2))), entry.group(3), text);
            return;
        }
        IDataEntityProperty declared = row.getDataEntityType().getProperty(name);
        Object value = "id".equals(name) && text.matches("\\d{1,18}") ? Long.valueOf(text) : typed(declared, text);
        if (value instanceof Object[] && declared instanceof MulBasedataProp) {
            // a multi-select base data field: a row a record, the record under fbasedataid
            DynamicObjectCollection selected = new DynamicObjectCollection(new DynamicObjectType(name), row);
            for (Object id : (Object[]) value) {
                DynamicObject item = new DynamicObject(selected.getDynamicObjectType());
                item.set("fbasedataid", ORM.findById(((MulBasedataProp) declared).getBaseEntityId(), id));
                item.set("fbasedataid_id", id);
                selected.add(item);
            }
            value = selected;
        }
        row.set(name, value);
    }

    /** The operation's events and validators over the data; save and submit store what the operation kept. */
    private OperationResult operate(AbstractOperationServicePlugIn plugin, String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption options, String status) {
        options.getVariables().forEach(plugin.getOption()::setVariableValue);
        OperationResult result = plugin.getOperationResult();
        event("onPreparePropertys", () -> plugin.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        event("onAddValidators", () -> plugin.onAddValidators(validatorArgs));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        // the bill each error is for (null: a validator that failed, which refuses them all)
        List<DynamicObject> errorBills = new ArrayList<>();
        List<String> errors = statusErrors(entity, operationKey, dataEntities, errorBills);
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setEntityKey(entity);
            validator.setOperateKey(operationKey);
            validator.setDataEntities(extended);
            if (!event("validate " + validator.getClass().getSimpleName(), validator::validate)) {
                errors.add(validator.getClass().getSimpleName() + " failed");
                errorBills.add(null);
            }
            errors.addAll(validator.getErrors());
            validator.getErrorDataEntities().forEach(bill -> errorBills.add(bill == null ? null : bill.getDataEntity()));
        }
        if (!errors.isEmpty()) {
            errors.forEach(err -> out.println("validation error: " + err));
            // the validators' errors are the operation's validate result, as the host keeps them, each naming its bill
            ValidateResult refused = new ValidateResult();
            for (int i = 0; i < errors.size(); i++) {
                Object pk = errorBills.get(i) == null ? null : errorBills.get(i).getPkValue();
                refused.getAllErrorInfo().add(new ValidationErrorInfo("", pk, 0, 0, "", "", errors.get(i), ErrorLevel.Error));
            }
            result.getValidateResult().getValidateErrors().add(refused);
            result.setMessage(String.join("; ", errors));
            // the host leaves the bills refused out and goes on with the others; none left, nothing happens
            List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
            passed.removeIf(data -> errorBills.stream().anyMatch(bill -> bill == null || bill == data));
            if (passed.isEmpty()) {
                return result;
            }
            dataEntities = passed.toArray(new DynamicObject[0]);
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
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            // the host's save gives the new records their ids before the transaction begins
            for (DynamicObject data : before.getDataEntities()) {
                ORM.assignIds(data);
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, before.getDataEntities());
        if (!event("beginOperationTransaction", () -> plugin.beginOperationTransaction(begin))) {
            return fail(result, "beginOperationTransaction failed");
        }
        // the rows the operation kept
        DynamicObject[] kept = begin.getDataEntities();
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(kept);
        } else if ("submit".equals(operationKey)) {
            // the host's submit sets the bill's status (submitted: B unless the entity's metadata names another) and saves
            for (DynamicObject data : kept) {
                data.set(data.containsProperty("billstatus") ? "billstatus" : "status", status == null ? MetadataDao.opSetStatus(entity, "submit", "B") : status);
            }
            SaveServiceHelper.save(kept);
            // and the bill goes into its process: its approver (option approver, else the submitter) gets a task
            for (DynamicObject data : kept) {
                WorkflowServiceHelper.tryTriggerProcess(String.valueOf(data.getPkValue()), operationKey, entity, options.getVariables());
            }
        } else if ("unsubmit".equals(operationKey)) {
            // the host withdraws the bill from its process, and its status is back in A (being created): the stand-in's operation does it
            OperationServiceHelper.executeOperate(operationKey, entity, kept, options);
        } else if ("audit".equals(operationKey)) {
            // the host's audit sets the bill's status (audited: C unless the entity's metadata names another) and saves
            for (DynamicObject data : kept) {
                if (data.containsProperty("billstatus") || data.containsProperty("status")) {
                    data.set(data.containsProperty("billstatus") ? "billstatus" : "status", MetadataDao.opSetStatus(entity, "audit", "C"));
                }
            }
            SaveServiceHelper.save(kept);
        } else if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject data : kept) {
                ids.add(data.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
        } else if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            // the host's enable/disable operations set the status field ("1"/"0") and save
            for (DynamicObject data : kept) {
                data.set("enable", "enable".equals(operationKey) ? "1" : "0");
            }
            SaveServiceHelper.save(kept);
        }
        for (DynamicObject data : kept) {
            result.addSuccessPkId(data.getPkValue());
        }
        if (!event("endOperationTransaction", () -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, kept)))) {
            return fail(result, "endOperationTransaction failed");
        }
        event("afterExecuteOperationTransaction", () -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, kept)));
        out.println("operation " + operationKey + (result.isSuccess() ? " succeeded: " : " failed: ") + result.getSuccessPkIds()
                + (result.getMessage() == null ? "" : " " + result.getMessage()));
        // the errors the operation reported of its bills, as the host shows them
        result.getAllErrorInfo().forEach(error -> out.println("operation error: " + error.getMessage()));
        return result;
    }

    /** The host's own status check of an operation: submit takes a bill in status A, audit one in B, unaudit one in C
     * (or the statuses the entity's metadata names for it: `opstatus <operation> <status> ...`); a bill in another status
     * is refused (its error's bill added to errorBills). The status is the bill's billstatus, else its status. */
    private static List<String> statusErrors(String entity, String operationKey, DynamicObject[] dataEntities, List<DynamicObject> errorBills) {
        List<String> errors = new ArrayList<>();
        String[] names = {"submit", "audit", "unaudit"};
        int op = Arrays.asList(names).indexOf(operationKey);
        if (op < 0) {
            return errors;
        }
        List<String> allowed = List.of(new String[] {"A", "B", "C"}[op]);
        for (String[] line : MetadataDao.lines(entity)) {
            if ("opstatus".equals(line[0]) && line.length > 2 && operationKey.equals(line[1])) {
                allowed = Arrays.asList(line).subList(2, line.length);
            }
        }
        String[] required = {"暂存", "已提交", "已审核"};
        String[] done = {"提交", "审核", "反审核"};
        for (DynamicObject data : dataEntities) {
            String field = data.containsProperty("billstatus") ? "billstatus" : data.containsProperty("status") ? "status" : null;
            if (field != null && !allowed.contains(data.getString(field))) {
                String number = String.valueOf(data.getPkValue());
                for (String key : new String[] {"number", "billnumber", "billno"}) {
                    String text = data.containsProperty(key) ? data.getString(key) : null;
                    number = text == null || text.isEmpty() ? number : text;
                }
                errors.add(number + "：单据不是" + required[op] + "状态，不能" + done[op] + "。");
                errorBills.add(data);
            }
        }
        return errors;
    }

    private static OperationResult fail(OperationResult result, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(message);
        result.addErrorInfo(error);
        result.setMessage(message);
        return result;
    }

    /** Saves rows of an entity as they are given, as the host's own base data (users, orgs, currencies, models ...) is saved. */
    public List<DynamicObject> save(String entity, List<String> rows) {
        List<DynamicObject> saved = new ArrayList<>();
        for (String row : rows) {
            saved.add(row(entity, row, false));
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        out.println("saved " + entity + ": " + saved.stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(", ")));
        return saved;
    }

    // ---- services, tasks, messages ----

    /** Calls a service by key, as the host's dispatch does, each argument as its parameter's type; prints what it returns. */
    public boolean service(String key, String methodName, List<String> texts) {
        Object service;
        try {
            service = ServiceFactory.getService(key);
        } catch (RuntimeException ex) {
            out.println("no service " + key + ": " + ex.getMessage());
            return false;
        }
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != texts.size() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] params = new Object[texts.size()];
            try {
                for (int i = 0; i < params.length; i++) {
                    params[i] = argument(method.getParameterTypes()[i], texts.get(i));
                }
            } catch (RuntimeException notThisOne) {
                continue;
            }
            Object[] result = new Object[1];
            boolean ok = event("service " + key + "." + methodName,
                    () -> result[0] = DispatchServiceHelper.invokeBizService("epm", "eb", key, methodName, params));
            out.println("result: " + content(result[0]));
            return ok;
        }
        out.println("no method " + methodName + " of " + texts.size() + " arguments on service " + key + " that takes " + texts);
        return false;
    }

    /** An argument as the parameter's type takes it; an argument it cannot take throws. */
    private Object argument(Class<?> type, String text) {
        if (type == String.class) {
            return text;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text.endsWith("L") ? text.substring(0, text.length() - 1) : text);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (!"true".equals(text) && !"false".equals(text)) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Date.class) {
            return date(text);
        }
        if (type == DynamicObject.class) {
            Object record = plain(text);
            if (!(record instanceof DynamicObject)) {
                throw new IllegalArgumentException(text);
            }
            return record;
        }
        if (type == DynamicObject[].class && text.startsWith("@") && text.contains(":")) {
            String entity = text.substring(1, text.indexOf(':'));
            return Arrays.stream(text.substring(text.indexOf(':') + 1).split(";")).map(k -> record(entity, k)).toArray(DynamicObject[]::new);
        }
        if (Map.class.isAssignableFrom(type)) {
            return JSON.parseObject(text, LinkedHashMap.class);
        }
        if (Collection.class.isAssignableFrom(type)) {
            List<?> list = text.startsWith("[") && text.length() > 2 && (text.charAt(1) == '{' || text.charAt(1) == '"') ? JSON.parseArray(text) : (List<?>) plain(text);
            return Set.class.isAssignableFrom(type) ? new LinkedHashSet<>(list) : list;
        }
        if (type.isArray() && !type.getComponentType().isPrimitive()) {
            List<?> items = (List<?>) argument(List.class, text);
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                Array.set(array, i, type.getComponentType().isInstance(item) ? item : argument(type.getComponentType(), String.valueOf(item)));
            }
            return array;
        }
        if (type == Object.class) {
            // a whole number is an id
            return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : plain(text);
        }
        if (text.startsWith("{")) {
            return JSON.parseObject(text, type);
        }
        throw new IllegalArgumentException(type + " from " + text);
    }

    /** A value's content: its own text where its class gives one, else its fields. */
    static String content(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date
                || value instanceof DynamicObject || value instanceof Enum) {
            return String.valueOf(value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Launcher::content).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + content(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        }
        if (value.getClass().isArray()) {
            return content(Arrays.asList(value instanceof Object[] ? (Object[]) value : new Object[] {value}));
        }
        try {
            if (value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return value.toString();
            }
        } catch (NoSuchMethodException ex) {
            return value.toString();
        }
        List<String> fields = new ArrayList<>();
        for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        fields.add(field.getName() + "=" + content(field.get(value)));
                    } catch (ReflectiveOperationException | RuntimeException ex) {
                        fields.add(field.getName() + "=?");
                    }
                }
            }
        }
        return value.getClass().getSimpleName() + fields.stream().collect(Collectors.joining(", ", "{", "}"));
    }

    /** Runs a scheduled task as the host's scheduler does: execute with the current request and the job's parameters. */
    public boolean runTask(String taskClass, List<String> params) throws Exception {
        if ("plans".equals(taskClass)) {
            // the scheduler runs the job of each plan the application made when its start time comes: in that order, once
            boolean done = true;
            for (kd.bos.schedule.api.JobInfo job : kd.bos.schedule.server.JobDispatcherProxy.takePlannedJobs()) {
                AbstractTask task = (AbstractTask) Class.forName(String.valueOf(job.getTaskClassname())).getDeclaredConstructor().newInstance();
                @SuppressWarnings("unchecked")
                Map<String, Object> parameters = new LinkedHashMap<>((Map<String, Object>) job.getParams());
                done &= event("execute " + task.getClass().getSimpleName() + " " + parameters, () -> task.execute(RequestContext.get(), parameters));
            }
            return done;
        }
        if (AbstractUpgradesTask.class.isAssignableFrom(Class.forName(taskClass.split(",")[0]))) {
            return runUpgrade(taskClass, params);
        }
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (String param : params) {
            if (param.contains("=")) {
                parameters.put(key(param, 0), value(param));
            }
        }
        return event("execute " + task.getClass().getSimpleName() + " " + parameters, () -> task.execute(RequestContext.get(), parameters));
    }

    /**
     * Runs the application's upgrade tasks (AbstractUpgradesTask) as an upgrade of the models named (models=<id>;<id>)
     * runs them: one global context of the models, one task group whose tasks share its context; each task loads its
     * data, backs it up and executes; when one fails, the tasks executed so far roll back, the last first; then the tasks release.
     */
    public boolean runUpgrade(String taskClasses, List<String> params) throws Exception {
        List<Long> modelIds = new ArrayList<>();
        for (String param : params) {
            if (param.startsWith("models=")) {
                for (String id : param.substring("models=".length()).split(";")) {
                    modelIds.add(Long.valueOf(id.replace("L", "")));
                }
            }
        }
        List<AbstractUpgradesTask> tasks = new ArrayList<>();
        for (String taskClass : taskClasses.split(",")) {
            tasks.add((AbstractUpgradesTask) Class.forName(taskClass).getDeclaredConstructor().newInstance());
        }
        UpgradesContext context = new UpgradesContext(modelIds);
        List<AbstractUpgradesTask> started = new ArrayList<>();
        List<AbstractUpgradesTask> done = new ArrayList<>();
        boolean succeeded = true;
        for (AbstractUpgradesTask task : new TaskGroup(tasks).getTaskList()) {
            task.setGlobalContext(context);
            String name = task.getClass().getSimpleName() + " " + modelIds;
            started.add(task);
            if (!(event("loadData " + name, task::loadData) && event("backData " + name, task::backData) && done.add(task)
                    && event("execute " + name, task::execute))) {
                succeeded = false;
                break;
            }
        }
        for (int i = done.size() - 1; !succeeded && i >= 0; i--) {
            AbstractUpgradesTask task = done.get(i);
            event("rollBack " + task.getClass().getSimpleName(), task::rollBack);
        }
        for (AbstractUpgradesTask task : started) {
            event("release " + task.getClass().getSimpleName(), task::release);
        }
        out.println("upgrade " + (succeeded ? "succeeded" : "failed and rolled back"));
        return succeeded;
    }

    /** Delivers the messages the run has published (and not yet delivered) to the consumer, as the host's queue does. */
    public boolean deliverPublished(String consumerClass) throws Exception {
        List<Object> messages = new ArrayList<>(MessagePublisher.PUBLISHED);
        MessagePublisher.PUBLISHED.clear();
        boolean delivered = true;
        for (Object message : messages) {
            delivered &= deliver(consumerClass, message);
        }
        out.println("messages delivered: " + messages.size());
        return delivered;
    }

    /** Delivers a queue message to its consumer as the host's queue does: the body (JSON text, or an object of the class
     * named read from it), a message id, and an acker that reports what the consumer did. */
    public boolean deliver(String consumerClass, String body, String bodyClass) throws Exception {
        return deliver(consumerClass, bodyClass == null ? body : JSON.parseObject(body, Class.forName(bodyClass)));
    }

    private boolean deliver(String consumerClass, Object message) throws Exception {
        if (!MessageConsumer.class.isAssignableFrom(Class.forName(consumerClass))) {
            // a broadcast receiver (its onMessage named by class): the broadcast reaches it on this node too
            return event("broadcast " + consumerClass + ".onMessage", () -> kd.bos.mq.broadcast.BroadcastService.broadcastMessageContainSelf(
                    consumerClass, "onMessage", new Object[] {message}));
        }
        MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
        String messageId = UUID.randomUUID().toString();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                out.println("message acked: " + id);
            }

            @Override
            public void discard(String id) {
                out.println("message discarded: " + id);
            }
        };
        return event("onMessage " + messageId, () -> consumer.onMessage(message, messageId, false, acker));
    }

    /** Raises an event on the form's plug-ins of that kind, in order; none of that kind: none hears it. */
    private <T> boolean raise(List<AbstractFormPlugin> plugins, Class<T> kind, String name, Consumer<T> event) {
        List<T> hearing = plugins.stream().filter(kind::isInstance).map(kind::cast).collect(Collectors.toList());
        return hearing.isEmpty() || event(name, () -> hearing.forEach(event));
    }

    private boolean raise(List<AbstractFormPlugin> plugins, String name, Consumer<AbstractFormPlugin> event) {
        return raise(plugins, AbstractFormPlugin.class, name, event);
    }

    /** The client selects the tab pages code activated in the request that ended (one selection may activate another). */
    private void tabsActivated() {
        while (!activatedTabs.isEmpty()) {
            activatedTabs.remove(0).run();
        }
    }

    /** The client polls the progress bars the form requested started. */
    private void pollProgress(FormView requested) {
        // the client polls the progress bars the form started (each poll a request of the form) until the form stops one
        // or closes: a few polls after each of its requests, the tasks it started having run in it (a progress that never
        // ends does not hang the start)
        for (ProgressBar bar : new ArrayList<>(progressBars)) {
            FormView view = bar.getView() == requested ? requested : null;
            List<AbstractFormPlugin> plugins = view == null ? null : formPlugins.get(view.getPageId());
            for (int i = 0; i < 3 && bar.isPolled() && plugins != null && !view.getShown().contains("closed: " + view.getFormId()); i++) {
                renew(plugins, view, "poll");
                event("onProgress " + bar.getKey(), bar::poll);
            }
            if (!bar.isPolled() || view != null && (plugins == null || view.getShown().contains("closed: " + view.getFormId()))) {
                progressBars.remove(bar);
            }
        }
    }

    private boolean event(String name, Runnable event) {
        out.println("event: " + name);
        try {
            event.run();
            return true;
        } catch (RuntimeException ex) {
            out.println("  failed: " + ex + (ex.getStackTrace().length == 0 ? "" : " at " + ex.getStackTrace()[0]));
            return false;
        }
    }

    /** What the view showed since last printed, and its data. */
    private void printShown(FormView view) {
        List<String> shown = view.getShown();
        for (int i = printed.getOrDefault(view, 0); i < shown.size(); i++) {
            out.println("view " + (view.getFormId() == null ? "" : view.getFormId() + " ") + shown.get(i));
        }
        printed.put(view, shown.size());
        // what the plug-ins sent to the form's controls in the client (a long one by its size)
        List<String> calls = view.getControlCalls();
        for (int i = printedCalls.getOrDefault(view, 0); i < calls.size(); i++) {
            String call = calls.get(i);
            out.println("view " + (view.getFormId() == null ? "" : view.getFormId() + " ") + "control " + (call.length() <= 400 ? call
                    : call.substring(0, call.indexOf(':')) + " (" + call.length() + " characters)"));
        }
        printedCalls.put(view, calls.size());
        if (unopened.contains(view)) {
            // a form that did not open lists no rows
        } else if (view instanceof ListView) {
            // the rows the list shows
            for (Object pk : ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues()) {
                // (as the data provider a plug-in set gave it)
                DynamicObject row = ((BillList) view.getControl("billlistap")).getProvidedRow(pk);
                out.println("list row: " + (row != null ? row : ORM.findById(view.getEntityId(), pk)));
            }
        } else {
            // the rows a bill list of the form shows
            for (Control control : ((kd.bos.form.container.FormRoot) view.getRootControl()).getItems()) {
                if (control instanceof BillList) {
                    for (Object pk : ((BillList) control).getCurrentListAllRowCollection().getPrimaryKeyValues()) {
                        DynamicObject row = ((BillList) control).getProvidedRow(pk);
                        out.println("list row: " + (row != null ? row : ORM.findById(((BillList) control).getEntityId(), pk)));
                    }
                }
                // and the rows a report list shows
                for (int i = 0; control instanceof kd.bos.report.ReportList && i < ((kd.bos.report.ReportList) control).getReportModel().getRowCount(); i++) {
                    out.println("report row: " + ((kd.bos.report.ReportList) control).getReportModel().getRowData(i));
                }
            }
        }
        out.println("model: " + view.getModel().getDataEntity());
    }
}
