/*
 * Edits the control prompt for one bill and one message type, meaning the title and content shown
 * when a budget control is triggered, and stores it as bgc_controlmessage records.
 * afterCreateNewData builds a placeholder tree from ControlMessageEnum, caches that tree and the
 * placeholder numbers in the page cache, and loads the stored prompt for the bill passed in the
 * custom params. Clicking a leaf inserts "{number}" at the textarea cursor. Changing the message
 * type reloads the prompt, and asks first when the title or content differ from the cached
 * baseline. Saving checks brace tokens against the cached placeholder list, then updates or
 * creates one record per bill. Most handlers parse the bill id from the page cache, so they depend
 * on afterCreateNewData having stored it.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ControlMessageEnum;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 管控提示语设置
 */
public class ControlMessageSetPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Form field keys. The content is edited in the "text" field but persisted as
     * "messagecontent"; changeControlMessage and setControlMessageField map between the two names.
     */
    private final static String MESSAGE_TYPE = "messagetype";
    private final static String MESSAGE_TITLE = "messagetitle";
    private final static String MESSAGE_CONTENT_TEXT = "text";
    private final static String MESSAGE_CONTENT = "messagecontent";
    private final static String RESTORE_DEFAULT = "restoredefault";
    private final static String APPLY_OTHER_BILL = "applyotherbill";
    private final static String TREE_VIEW_MESSAGE = "treeviewmessage";
    private final static String BTN_OK = "btnok";
    private final static String BTN_OK_BACK = "btnokback";
    /**
     * Page cache keys carry state between separate events. The tree and placeholder list are held
     * as JSON, title and content hold the baseline for detecting edits, save type remembers which
     * button started a save that is waiting on a confirm, and old data keeps the previous message
     * type for rollback.
     */
    private final static String CACHE_TREE_VIEW_MESSAGE = "cache_tree_view_message";
    private final static String CACHE_CONTROL_MESSAGE_LIST = "cache_control_message_list";
    private final static String CACHE_MESSAGE_TITLE = "cache_message_title";
    private final static String CACHE_MESSAGE_CONTENT = "cache_message_content";
    private final static String CACHE_SAVE_TYPE = "cache_save_type";
    private final static String CACHE_OLD_DATA = "cache_old_data";
    /**
     * Depth limit passed to TreeNode.getTreeNode when treeNodeClick looks up the clicked node in
     * the cached tree.
     */
    private final static int MAX_LEVEL = 16;
    private final static String FOCUS = "focus";
    private final static String SPECIAL_FIELD = "special_field";
    private final static String CHANGE_MESSAGE_TYPE = "change_message_type";
    private final static String BILL = "bill";
    /**
     * Written by setDefaultControlMessage. On save its brace tokens are checked against the
     * placeholder list in the same way as typed text.
     */
    private static final String DEFAULT_MESSAGE_CONTENT
            = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";
    /**
     * saveData refuses content longer than this many characters.
     */
    private static final int MESSAGE_CONTENT_MAX_LENGTH = 2000;

    /**
     * Routes the four buttons to click and tree clicks to treeNodeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(RESTORE_DEFAULT, APPLY_OTHER_BILL, BTN_OK, BTN_OK_BACK);
        TreeView treeView = this.getView().getControl(TREE_VIEW_MESSAGE);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This runs before any prompt is loaded so that the placeholder list is in the page cache
        // before the first save validation.
        initTreeViewMessage();
        // 初始化编辑界面数据
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without a bill parameter nothing is cached under BILL and no prompt is loaded; later
        // handlers that parse the cached bill id need it to be present.
        if (params.get(BILL) != null) {
            Long bill = IDUtils.toLong(params.get(BILL));
            getPageCache().put(BILL, String.valueOf(bill));
            // The form always opens on the budget-not-enough message type.
            changeControlMessage(bill, ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber());
        }
    }


    /**
     * 切换提示语
     * @param bill 对应表单id
     * @param messageType 提示语编码
     */
    private void changeControlMessage(Long bill, String messageType) {
        QFilter qFilter = new QFilter(BILL, "=", bill);
        qFilter.and(new QFilter(MESSAGE_TYPE, "=", messageType));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgc_controlmessage",
                MESSAGE_TYPE + "," + MESSAGE_TITLE + "," + MESSAGE_CONTENT, qFilter.toArray());
        if (dynamicObject != null) {
            this.getModel().setValue(MESSAGE_TYPE, dynamicObject.getString(MESSAGE_TYPE));
            this.getModel().setValue(MESSAGE_TITLE, dynamicObject.getString(MESSAGE_TITLE));
            this.getModel().setValue(MESSAGE_CONTENT_TEXT, dynamicObject.getString(MESSAGE_CONTENT));
        }else {
            // 若为空，恢复为默认提示
            setDefaultControlMessage();
        }
        // String.valueOf turns a null model value into "null" both here and in propertyChanged, so
        // an empty field still compares as unchanged.
        getPageCache().put(CACHE_MESSAGE_TITLE, String.valueOf(this.getModel().getValue(MESSAGE_TITLE)));
        getPageCache().put(CACHE_MESSAGE_CONTENT, String.valueOf(this.getModel().getValue(MESSAGE_CONTENT_TEXT)));
    }

    /**
     * Builds the tree in enum declaration order. The first constant becomes the root whatever its
     * parent id is. Each later constant is attached only when its parent id belongs to a constant
     * that has already been visited. A constant listed before its parent is left out of the tree,
     * but its number still goes into the placeholder list, so it remains valid in text.
     */
    private void initTreeViewMessage() {
        TreeNode rootLeft = null;
        // 按树的结构，把node挂载到对应的父节点的子节点list中
        Map<String, TreeNode> allNode = new HashMap<>(16);
        List<String> controlMessages = new ArrayList<>(16);
        for (ControlMessageEnum controlMessageEnum : ControlMessageEnum.values()) {
            controlMessages.add(controlMessageEnum.getNumber());
            TreeNode node = new TreeNode();
            node.setId(controlMessageEnum.getId());
            node.setText(controlMessageEnum.getName());
            node.setParentid(controlMessageEnum.getParentId());
            Map<String, String> data = new HashMap<>(16);
            data.put("name",controlMessageEnum.getName());
            data.put("number",controlMessageEnum.getNumber());
            data.put("id",controlMessageEnum.getId());
            node.setData(data);
            //获取根节点
            if (rootLeft == null) {
                rootLeft = node;
            } else {
                if (allNode.containsKey(node.getParentid())) {
                    TreeNode parentNode = allNode.get(node.getParentid());
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(16));
                    }
                    parentNode.getChildren().add(node);
                }
            }
            // Each node is registered after it is linked so that later constants can find it as
            // their parent.
            allNode.put(node.getId(), node);
        }
        // With no constants nothing is cached. getRootNode then returns null, which disables tree
        // clicks, and getControlMessageList returns an empty list, so every brace token is flagged
        // on save.
        if (rootLeft == null) {
            return;
        }
        getPageCache().put(CACHE_TREE_VIEW_MESSAGE, SerializationUtils.toJsonString(rootLeft));
        getPageCache().put(CACHE_CONTROL_MESSAGE_LIST, SerializationUtils.toJsonString(controlMessages));
        TreeView treeView = this.getView().getControl(TREE_VIEW_MESSAGE);
        // The tree is cleared before the root is added so that building it again does not
        // duplicate nodes; the root is then expanded.
        treeView.deleteAllNodes();
        treeView.updateNode(rootLeft);
        treeView.addNode(rootLeft);
        treeView.expand(rootLeft.getId());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        switch (prop){
            case MESSAGE_TYPE:
                // 切换提示语，若标题、提示内容有修改，提示；
                setDataToPageCache(e);
                if (!StringUtils.equals(getPageCache().get(CACHE_MESSAGE_TITLE), String.valueOf(this.getModel().getValue(MESSAGE_TITLE)))
                        || !StringUtils.equals(getPageCache().get(CACHE_MESSAGE_CONTENT), String.valueOf(this.getModel().getValue(MESSAGE_CONTENT_TEXT)))) {
                    this.getView().showConfirm(ResManager.loadKDString("数据已变化，请确认是否切换提示类型。",
                                    "ControlMessageSetPlugin_5", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_MESSAGE_TYPE, this));
                }else {
                    // The baseline matches, so nothing would be lost and the new type's prompt is
                    // loaded without asking.
                    Long bill = Long.valueOf(getPageCache().get(BILL));
                    String messageType = String.valueOf(this.getModel().getValue(MESSAGE_TYPE));
                    changeControlMessage(bill, messageType);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 提示类型变化时把 旧数据 保存入 缓存
     * @param e 事件
     */
    private void setDataToPageCache(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet[0].getOldValue() != null) {
            getPageCache().put(CACHE_OLD_DATA, changeSet[0].getOldValue().toString());
        }
    }

    /**
     * 模型赋值为 缓存 旧数据
     */
    private void setOldData(String key) {
        this.getModel().beginInit();
        String oldData = getPageCache().get(CACHE_OLD_DATA);
        if (oldData != null) {
            this.getModel().setValue(key, oldData);
        }
        this.getView().updateView(key);
        this.getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case BTN_OK:
            case BTN_OK_BACK:
                saveControlMessage(key);
                break;
            case RESTORE_DEFAULT:
                setDefaultControlMessage();
                break;
            case APPLY_OTHER_BILL:
                openApplyOtherBill();
                break;
            default:break;
        }
    }

    /**
     * The button key is cached first because a confirm may interrupt the save, and confirmCallBack
     * then needs to know whether to close afterwards. Title and content are each scanned for
     * unknown tokens. If any are found, the user must accept them as plain text, and the save
     * continues in confirmCallBack under SPECIAL_FIELD. Otherwise the current bill is saved here.
     */
    private void saveControlMessage(String key) {
        getPageCache().put(CACHE_SAVE_TYPE, key);
        List<String> controlMessageList = getControlMessageList();
        IDataModel model = this.getModel();
        // 提示标题--判定填写正确
        String messageTitle = String.valueOf(model.getValue(MESSAGE_TITLE));
        StringBuilder checkResultSb = new StringBuilder();
        // Example: a title of "{account.number} over {abc}", where "abc" is not in the list, gives
        // ["{abc}"] for the title message.
        List<String> checkResultsTitle = getCheckResults(controlMessageList, messageTitle);
        if (CollectionUtils.isNotEmpty(checkResultsTitle)) {
            checkResultSb.append(ResManager.loadResFormat("提示标题输入的关键字：%1，", "ControlMessageSetPlugin_1", "epm-eb-formplugin",
                    new Object[]{StringUtils.join(checkResultsTitle, "、")}));
        }
        // 提示内容
        String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));
        List<String> checkResultsContent = getCheckResults(controlMessageList, messageContent);
        if (CollectionUtils.isNotEmpty(checkResultsContent)) {
            checkResultSb.append(ResManager.loadResFormat("提示内容输入的关键字：%1，", "ControlMessageSetPlugin_2", "epm-eb-formplugin",
                    new Object[]{StringUtils.join(checkResultsContent, "、")}));
        }
        // 若有特殊字符，提示
        if (checkResultSb.length()>0) {
            checkResultSb.append(ResManager.loadKDString("系统无法识别，请确认是否按文本处理。",
                    "ControlMessageSetPlugin_3", "epm-eb-formplugin", new Object[0]));
            this.getView().showConfirm(checkResultSb.toString(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(SPECIAL_FIELD, this));
        }else {
            // 保存管控提示语
            List<Long> bills = getCurBills();
            boolean saveSuccess = saveData(bills);
            if (saveSuccess) {
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        ResManager.loadKDString("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("保存成功", "BillFieldAddPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
            // For OK-and-back, "success" is returned to the parent and the form is closed, but
            // only once the save has passed validation.
            if (saveSuccess && BTN_OK_BACK.equals(key)) {
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
        }
    }


    /**
     * 获取未定义的提示信息key
     * @param controlMessageList 已定义好的提示
     * @param textFieldKey 文本域（标题、内容）
     * @return List<String> 未定义的提示{1234}
     */
    @NotNull
    private List<String> getCheckResults(List<String> controlMessageList, String textFieldKey) {
        String[] strings = org.apache.commons.lang3.StringUtils.substringsBetween(textFieldKey, "{", "}");
        // substringsBetween gives null when the input is null or when no "{...}" pair is found.
        if (strings == null) {
            return new ArrayList<>(16);
        }
        List<String> checkResults = new ArrayList<>(strings.length);
        for (String string : strings) {
            if (!controlMessageList.contains(string)) {
                checkResults.add("{"+string+"}");
            }
        }
        return checkResults;
    }

    /**
     * Changes only the form values. Nothing is stored until a save, and the caller's baseline is
     * not updated.
     */
    private void setDefaultControlMessage() {
        this.getModel().setValue(MESSAGE_TITLE, BgControlUtils.getDefaultMessageTitle());
        this.getModel().setValue(MESSAGE_CONTENT_TEXT, DEFAULT_MESSAGE_CONTENT);
    }

    /**
     * Opens a modal lookup list over eb_structofbill rows whose billtype is "bill", with the
     * current bill excluded. The selection comes back to closedCallBack under APPLY_OTHER_BILL.
     */
    private void openApplyOtherBill() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_structofbill");
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, APPLY_OTHER_BILL));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        Long bill = Long.valueOf(getPageCache().get(BILL));
        List<QFilter> qFilterList = new ArrayList<>(16);
        // 过滤已存在的单据
        qFilterList.add(new QFilter("id", "not in", bill));
        qFilterList.add(new QFilter("billtype", "=", "bill"));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "parent,number"));
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = String.valueOf(evt.getNodeId());
        TreeNode rootNode = getRootNode();
        if (StringUtils.isNotEmpty(nodeId) && rootNode != null) {
            TreeNode selectedNode = rootNode.getTreeNode(nodeId, MAX_LEVEL);
            if (selectedNode == null || CollectionUtils.isNotEmpty(selectedNode.getChildren())) {
                return;
            }
            Map<String, String> data = (Map<String, String>) selectedNode.getData();
            String number = data.get("number");
            // 拼接内容 {  }
            StringBuilder appendSb = new StringBuilder();
            appendSb.append("{").append(number).append("}");
            IDataModel model = this.getModel();
            String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));

            int cursorFocusIndex = getCursorFocusIndex(getView(), TREE_VIEW_MESSAGE, MESSAGE_CONTENT_TEXT);
            // cursorFocusIndex之前的文字
            String preText = messageContent.substring(0, cursorFocusIndex);
            // cursorFocusIndex之后的文字
            String postText = messageContent.substring(cursorFocusIndex);
            // If the cursor sits inside a token, the next "}" comes before the next "{", or there
            // is a "}" but no "{" after the cursor. The insertion point is then moved past that
            // "}". Example: "{a}{b}" with the cursor at 1 gives postText "a}{b}"; "{" is at 2 and
            // "}" at 1, so the cursor moves to 1+1+1=3 and the new token goes between "{a}" and
            // "{b}".
            if (postText.indexOf("{") > postText.indexOf("}") || (!postText.contains("{") && postText.contains("}"))) {
                // 防止点击时，光标前者缺"}"，后者缺"{"的情况
                cursorFocusIndex += postText.indexOf("}") + 1;
                postText = messageContent.substring(cursorFocusIndex);
                preText = messageContent.substring(0, cursorFocusIndex);
            }
            StringBuilder showText = new StringBuilder().append(preText).append(appendSb).append(postText);
            model.setValue(MESSAGE_CONTENT_TEXT,  showText);
            // 点击事件结束后调转光标至当前
            Map<String, Object> cursorMap = new HashMap<>(16);
            // 光标焦点位于新位置{ }间
            cursorMap.put("cursorIndex", cursorFocusIndex + appendSb.length());
            cursorMap.put("ctrlKey", MESSAGE_CONTENT_TEXT);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("setTextareaCursorPosition", cursorMap);
        }
    }

    /**
     * 从缓存中获取根节点
     * @return TreeNode 根节点
     */
    private TreeNode getRootNode() {
        String treeCache = getPageCache().get(CACHE_TREE_VIEW_MESSAGE);
        return StringUtils.isNotEmpty(treeCache)
                ? SerializationUtils.fromJsonString(treeCache, TreeNode.class) : null;
    }

    /**
     * Returns an empty list when nothing was cached, in which case every brace token counts as
     * unknown.
     */
    private List<String> getControlMessageList() {
        String listCache = getPageCache().get(CACHE_CONTROL_MESSAGE_LIST);
        return StringUtils.isNotEmpty(listCache)
                ? SerializationUtils.fromJsonStringToList(listCache, String.class)
                : new ArrayList<>(16);
    }

    /**
     * 获取TreeView点击事件中文本域光标句首序号
     * @param view 当前view
     * @param buttonKey treeview的key
     * @param textFieldKey textfield的key
     * @return 句首序号
     */
    private int getCursorFocusIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = String.valueOf(view.getModel().getValue(textFieldKey));
        int cursorIndex = StringUtils.isEmpty(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map map = (Map) listPostData;
            if (map.get(FOCUS) != null) {
                Map focus = (Map)map.get(FOCUS);
                if (focus.get(textFieldKey) != null && focus.get(textFieldKey) instanceof Integer) {
                    cursorIndex = (int)focus.get(textFieldKey);
                }
            }else if(map.get(textFieldKey) != null){
                cursorIndex = (int)map.get(textFieldKey);
            }
        }
        return cursorIndex;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key){
            case SPECIAL_FIELD:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 保存管控提示语
                    List<Long> bills = getCurBills();
                    boolean saveSuccess = saveData(bills);
                    if (saveSuccess && BTN_OK_BACK.equals(getPageCache().get(CACHE_SAVE_TYPE))) {
                        this.getView().returnDataToParent("success");
                        this.getView().close();
                    }
                }
                break;
            case CHANGE_MESSAGE_TYPE:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Long bill = Long.valueOf(getPageCache().get(BILL));
                    String messageType = String.valueOf(this.getModel().getValue(MESSAGE_TYPE));
                    changeControlMessage(bill, messageType);
                }else {
                    setOldData(MESSAGE_TYPE);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (APPLY_OTHER_BILL.equals(actionId)) {
            if (!(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            List<Long> bills = getCurBills();
            for (ListSelectedRow selectedRow : returnData) {
                bills.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
            }
            saveData(bills);
        }

    }

    @NotNull
    private List<Long> getCurBills() {
        Long bill = Long.valueOf(getPageCache().get(BILL));
        List<Long> bills = new ArrayList<>(16);
        bills.add(bill);
        return bills;
    }

    /**
     * Rejects empty or over-long content with a tip and returns false. Otherwise it loads existing
     * records for these bills and the current type, updates them, and creates records for the
     * bills that have none. All records are written in one save. Example: for bills [1, 2] where
     * only bill 1 has a record, bill 1's record is updated and a new record is created for bill 2.
     */
    private boolean saveData(List<Long> bills) {
        // 若提示内容为空则不可保存
        String messageContent = String.valueOf(this.getModel().getValue(MESSAGE_CONTENT_TEXT));
        if (StringUtils.isEmpty(messageContent)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“提示内容”。",
                    "ControlMessageSetPlugin_6", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (messageContent.length() > MESSAGE_CONTENT_MAX_LENGTH) {
            this.getView().showTipNotification(ResManager.loadKDString("提示内容超出规定长度2000，请检查。",
                    "ControlMessageSetPlugin_7", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        QFilter qFilter = new QFilter(BILL, "in", bills);
        qFilter.and(new QFilter(MESSAGE_TYPE, "=", this.getModel().getValue(MESSAGE_TYPE)));
        List<DynamicObject> dynamicObjectList = new ArrayList<>(bills.size());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bgc_controlmessage",
                BILL + "," + MESSAGE_TYPE + "," + MESSAGE_TITLE + "," + MESSAGE_CONTENT, qFilter.toArray());
        // 修改已有数据
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A loaded record with no bill reference is neither updated nor saved.
            if (dynamicObject.getDynamicObject(BILL) != null) {
                // Removes every matching id, so a bill that has a record is not created again
                // below, even if it was listed twice.
                bills.removeIf(e -> e.equals(dynamicObject.getDynamicObject(BILL).getLong("id")));
                setControlMessageField(dynamicObject);
                dynamicObjectList.add(dynamicObject);
            }
        }

        // 新生成数据
        for (Long bill : bills) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bgc_controlmessage");
            // New records get a globally generated id. The bill reference is set from its id
            // value.
            newDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            newDynamicObject.set(BILL, bill);
            setControlMessageField(newDynamicObject);
            dynamicObjectList.add(newDynamicObject);
        }
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        // The saved values become the new baseline, so switching type right after a save does not
        // ask for confirmation.
        getPageCache().put(CACHE_MESSAGE_TITLE, String.valueOf(this.getModel().getValue(MESSAGE_TITLE)));
        getPageCache().put(CACHE_MESSAGE_CONTENT, messageContent);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ControlMessageSetPlugin_4",
                "epm-eb-formplugin", new Object[0]));
        return true;
    }

    /**
     * Copies type, title and content from the form into a record. The content is read from the
     * "text" field and written to "messagecontent".
     */
    private void setControlMessageField(DynamicObject newDynamicObject) {
        newDynamicObject.set(MESSAGE_TYPE, this.getModel().getValue(MESSAGE_TYPE));
        newDynamicObject.set(MESSAGE_TITLE, this.getModel().getValue(MESSAGE_TITLE));
        newDynamicObject.set(MESSAGE_CONTENT, this.getModel().getValue(MESSAGE_CONTENT_TEXT));
    }

}
