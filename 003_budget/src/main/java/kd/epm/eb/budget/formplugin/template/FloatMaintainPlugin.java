/*
 * Lets a user maintain the floating members that a spreadsheet template adds under a dimension
 * member. It lists them in an entry grid, where rows can be added and removed, and saves the
 * changes to the member records, the dimension tree and the OLAP cube. When the form is created,
 * cacheParam copies the show parameters into the page cache, initCombox builds the area and
 * dimension combos from the serialized spread model, and refreshEntity loads the existing floating
 * rows. The page cache is the shared state between requests: writeToCache records the chosen
 * dimension and member, and refreshEntity resets the counters that checkSaved, save and
 * createNumber rely on. Every OK/Cancel dialog comes back through confirmCallBack, which picks its
 * branch by callback id.
 */
package kd.epm.eb.budget.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.budget.formplugin.tree.AbstractTreeNode;
import kd.epm.eb.budget.formplugin.tree.ITreeNode;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryTreenodeHelper;
import kd.epm.eb.ebSpread.domain.view.MultiAreaPositionsManager;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimension;

/**
 * Implements RowClickEventListener so that grid selections reach entryRowClick and are kept in the
 * page cache for deletion.
 */
public class FloatMaintainPlugin extends AbstractTemplateBasePlugin implements RowClickEventListener {
    /**
     * The static strings below are page cache keys, apart from the grid key itself; values survive
     * between requests only through the cache.
     */
    protected static final String entryentity = "entryentity";
    private static String modelcache = "modelcache";
    /**
     * Key for the tree entity name, which writeToCache fills from the dimension's uq code; every
     * member query and save in this class targets that entity.
     */
    protected static String entityname = "entitynamecache";
    private static String dimensionname = "dimensionname";
    protected static String dimensionnumber = "dimensionnumber";
    protected static String dimenmemberid = "dimenmemberid";
    protected static String dimenmembernumber = "dimenmembernumber";
    /**
     * Key for the next numeric suffix that createNumber tries, stored as a decimal string.
     */
    protected static String numbercache = "number";
    protected static String spreadCache = "spread";
    /**
     * Key for the grid row indexes last selected, stored as a serialized int array.
     */
    private static String selectrow = "selectrow";
    /**
     * Key for the add position of the current float info; "1" means new members go directly under
     * the selected member, any other value means they become its siblings.
     */
    private static String isparent = "isparent";
    private static String floatarea = "floatarea";
    /**
     * Key for the number of floating rows that were persisted at the last refresh; comparing it
     * with the grid reveals deleted or added rows.
     */
    private static String beginsize = "beginsize";
    /**
     * Key for the number of non-floating children of the target parent, used as the offset when
     * computing dseq for new nodes.
     */
    private static String notfloatnumber = "notfloatnumber";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_cancel", "btn_save"});
        this.addItemClickListeners(new String[]{"toolbar"});
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int[] selected = ((EntryGrid)evt.getSource()).getSelectRows();
        // Page cache values are strings, so the selected indexes are serialized; deleterow and the
        // delete_comfirm callback deserialize them later.
        this.getPageCache().put(selectrow, ObjectSerialUtil.toByteSerialized(selected));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: cacheParam must store the spread model before initCombox parses it,
        // and initCombox must call writeToCache before refreshEntity reads the member and entity
        // keys.
        super.afterCreateNewData(e);
        this.cacheParam();
        this.initCombox();
        this.refreshEntity();
    }

    private void cacheParam() {
        // The model id parameter must be present because toString is called on it directly.
        String defaultModelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString();
        String spread = (String)this.getView().getFormShowParameter().getCustomParam("KEY_SPREAD_MODEL");
        String area = (String)this.getView().getFormShowParameter().getCustomParam("selectarea");
        this.getPageCache().put(modelcache, defaultModelId);
        this.getPageCache().put(spreadCache, spread);
        // The suffix starts at 1 and beginsize at 0 until refreshEntity recomputes both from the
        // stored children.
        this.getPageCache().put(numbercache, "1");
        this.getPageCache().put(beginsize, "0");
        this.getPageCache().put("selectarea", area);
    }

    /**
     * Fills the area combo with every key of the parsed float map. The default is the area that
     * contains the selected area, or else the alphabetically first key. The dimension combo is
     * then filled from that area's float infos, and the first info becomes the current one in the
     * cache.
     */
    private void initCombox() {
        ComboEdit areaedit = (ComboEdit)this.getControl("floatarea");
        ComboEdit dimenedit = (ComboEdit)this.getControl("dimension");
        Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();
        List<ComboItem> areas = new ArrayList<>(10);
        String defaultArea = this.getArea(map);
        if(defaultArea == null) {
            List<String> arealist = new ArrayList<>(map.keySet());
            if(!arealist.isEmpty()) {
                Collections.sort(arealist);
                defaultArea = arealist.get(0);
            }
        }

        // location is the index of the default area in the map's iteration order, which is also
        // the order in which the combo items are added.
        int location = 0;
        int i = 0;

        for(String area : map.keySet()) {
            areas.add(new ComboItem(new LocaleString(area), area));
            if(area.equals(defaultArea)) {
                location = i;
            }
            i++;
        }

        areaedit.setComboItems(areas);
        // With no floating area in the spread, neither combo gets a value and writeToCache is not
        // called, so the cache has no dimension keys.
        if(areas.size() > 0) {
            List<FloatInfo> infos = map.get(areas.get(location).getValue());
            List<ComboItem> dimens = new ArrayList<>(infos.size());

            for(FloatInfo info : infos) {
                String dimenname = info.getDimension().getName();
                ComboItem dimen = new ComboItem(new LocaleString(dimenname), dimenname);
                dimens.add(dimen);
            }

            dimenedit.setComboItems(dimens);
            FloatInfo deFloatInfo = infos.get(0);
            String membername = deFloatInfo.getMember().getName();
            // Position 1 yields the "direct subordinate" label and any other value the "same
            // level" label; this choice is repeated in refreshAreaInfo and refreshDimenInfo.
            String position = deFloatInfo.getPosition() == 1?ResManager.loadKDString("直接下级", "FloatMaintainPlugin_0", "epm-eb-budget", new Object[0]):ResManager.loadKDString("平级", "FloatMaintainPlugin_1", "epm-eb-budget", new Object[0]);
            this.getModel().getDataEntity().set("floatarea", areas.get(location).getValue());
            this.getModel().getDataEntity().set("dimension", dimens.get(0).getValue());
            // The hint text shows under which member, and whether as a child or as a peer, the new
            // members will be added.
            this.getModel().setValue("textfield", ResManager.loadResFormat("新增成员作为\"%1\"的%2", "FloatMaintainPlugin_2", "epm-eb-budget", new Object[]{membername, position}));
            this.getPageCache().put(floatarea, areas.get(0).getValue());
            this.writeToCache(deFloatInfo);
        }

    }

    /**
     * Returns the first map key, in HashMap iteration order, that SpreadAreaUtil.Area_Contains
     * reports as part of the selected area cached by cacheParam; returns null when none matches.
     */
    private String getArea(Map<String, List<FloatInfo>> map) {
        String select = this.getPageCache().get("selectarea");

        for(String area : map.keySet()) {
            List<String> temp = new ArrayList<>();
            temp.add(area);
            if(SpreadAreaUtil.Area_Contains(select, temp)) {
                return area;
            }
        }

        return null;
    }

    /**
     * Returns true only when the grid still has exactly beginsize rows and none of them has saved
     * equal to "false". For example, beginsize 3 with four grid rows gives false because a row was
     * added; an empty grid with beginsize 0 gives true.
     */
    private boolean checkSaved() {
        IDataModel model = this.getModel();
        DynamicObjectCollection rateColl = model.getEntryEntity("entryentity");
        int size = Integer.parseInt(this.getPageCache().get(beginsize));
        boolean allsaved = true;
        if(rateColl.size() != size) {
            allsaved = false;
        }

        if(!rateColl.isEmpty() && rateColl.size() == size) {
            Iterator<DynamicObject> iterator = rateColl.iterator();

            while(iterator.hasNext()) {
                DynamicObject row = iterator.next();
                if(row.get("saved").equals("false")) {
                    allsaved = false;
                    break;
                }
            }
        }

        return allsaved;
    }

    /**
     * Reloads the grid with the floating children (membersource 5) of the target parent and
     * recomputes the cached counters. The ischange flag makes propertyChanged ignore the setValue
     * calls this method makes while it fills the rows.
     */
    protected void refreshEntity() {
        this.getPageCache().put("ischange", "true");
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        model.deleteEntryData("entryentity");
        // The cached member id is the selected member; getParent turns it into the actual parent
        // depending on the cached position.
        Long selectid = IDUtils.toLong(this.getPageCache().get(dimenmemberid));
        String dimennumber = this.getPageCache().get(dimenmembernumber);
        Long parentid = this.getParent(selectid);
        QFilter qf = new QFilter("parent", "=", parentid);
        DynamicObjectCollection dcs = QueryServiceHelper.query("", this.getPageCache().get(entityname), "id,number,name,membersource,creator,modifier,createtime,modifytime", new QFilter[]{qf}, (String)null);
        int temp = 1;
        int rowsize = 0;

        for(DynamicObject dot : dcs) {
            // The first pass only counts the floating children so that exactly that many entry
            // rows can be created in one batch before they are filled.
            if(dot.getInt("membersource") == 5) {
                rowsize++;
            }
        }

        if(!dcs.isEmpty()) {
            if(rowsize > 0) {
                this.getModel().batchCreateNewEntryRow("entryentity", rowsize);
            }

            int i = 0;

            for(DynamicObject dot : dcs) {
                String number = dot.getString("number");
                // Only floating children are shown; they are marked saved and their name is
                // locked, while non-floating children still take part in the suffix scan below.
                if(dot.getInt("membersource") == 5) {
                    model.setValue("number", number, i);
                    model.setValue("name", dot.getString("name"), i);
                    model.setValue("createrfield", dot.get("creator"), i);
                    model.setValue("modifierfield", dot.get("modifier"), i);
                    model.setValue("createdatefield", dot.get("createtime"), i);
                    model.setValue("modifydatefield", dot.get("modifytime"), i);
                    model.setValue("id", dot.get("id"), i);
                    model.setValue("saved", Boolean.valueOf(true), i);
                    // i advances only for displayed rows, which keeps it aligned with the batch of
                    // rows created above.
                    this.getView().setEnable(Boolean.valueOf(false), i++, new String[]{"name"});
                }

                // Track the next free six-digit suffix after the member number
                if(number.startsWith(dimennumber)) {
                    // For example, with member number "A01" and child "A01000007", the rest
                    // "000007" matches six digits, so x is 8 and temp becomes at least 8. Children
                    // whose suffix has another length are ignored.
                    number = number.substring(dimennumber.length());
                    String reg = "[0-9]{6}";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(number);
                    if(m.matches()) {
                        int x = Integer.parseInt(number) + 1;
                        temp = x > temp?x:temp;
                    }
                }
            }
        }

        // For example, 5 children of which 2 are floating store 3 here and 2 in beginsize.
        this.getPageCache().put(notfloatnumber, String.valueOf(dcs.size() - rowsize));
        this.getPageCache().put(numbercache, String.valueOf(temp));
        this.getPageCache().put(beginsize, String.valueOf(rowsize));
        this.getPageCache().remove("ischange");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(this.getPageCache().get("ischange") == null) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            String name = e.getProperty().getName();
            if(name.equals("floatarea") || name.equals("dimension")) {
                Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();
                String area = (String)model.getValue("floatarea");
                List<FloatInfo> infos = map.get(area);
                if(name.equals("floatarea")) {
                    if(!this.checkSaved()) {
                        view.showConfirm(ResManager.loadKDString("存在未保存的操作，是否保存？", "FloatMaintainPlugin_4", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change_areacomfirm", this));
                    } else {
                        this.refreshAreaInfo(area, infos);
                    }
                }

                if(name.equals("dimension")) {
                    String dimen = (String)model.getValue("dimension");
                    if(!this.checkSaved()) {
                        view.showConfirm(ResManager.loadKDString("存在未保存的操作，是否保存？", "FloatMaintainPlugin_4", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change_dimencomfirm", this));
                    } else {
                        this.refreshDimenInfo(infos, dimen);
                    }
                }
            }

        }
    }

    /**
     * Rebuilds the dimension combo for the new area, makes its first float info current and
     * reloads the grid. The cached suffix is reset to 1, and refreshEntity then raises it past the
     * existing numbers.
     */
    private void refreshAreaInfo(String area, List<FloatInfo> infos) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        List<ComboItem> dimens = new ArrayList<>(infos.size());

        for(FloatInfo info : infos) {
            String dimenname = info.getDimension().getName();
            ComboItem dimenitem = new ComboItem(new LocaleString(dimenname), dimenname);
            dimens.add(dimenitem);
        }

        ComboEdit dimenedit = (ComboEdit)this.getControl("dimension");
        dimenedit.setComboItems(dimens);
        FloatInfo deFloatInfo = infos.get(0);
        String membername = deFloatInfo.getMember().getName();
        String position = deFloatInfo.getPosition() == 1?ResManager.loadKDString("直接下级", "FloatMaintainPlugin_0", "epm-eb-budget", new Object[0]):ResManager.loadKDString("平级", "FloatMaintainPlugin_1", "epm-eb-budget", new Object[0]);
        model.getDataEntity().set("dimension", dimens.get(0).getValue());
        model.setValue("textfield", ResManager.loadResFormat("新增成员作为\"%1\"的%2", "FloatMaintainPlugin_2", "epm-eb-budget", new Object[]{membername, position}));
        // The dimension value was written to the data entity directly, so the control is refreshed
        // explicitly to show it.
        view.updateView("dimension");
        this.getPageCache().put(numbercache, "1");
        this.getPageCache().put(floatarea, area);
        this.writeToCache(deFloatInfo);
        this.refreshEntity();
    }

    /**
     * Every info whose dimension name equals the selected one is written to the cache, so if
     * several match, the last one wins. If none matches, the cache keeps the previous dimension
     * and only the grid is reloaded.
     */
    protected void refreshDimenInfo(List<FloatInfo> infos, String dimen) {
        IDataModel model = this.getModel();

        for(FloatInfo info : infos) {
            String dimenname = info.getDimension().getName();
            if(dimen.equals(dimenname)) {
                String membername = info.getMember().getName();
                String position = info.getPosition() == 1?ResManager.loadKDString("直接下级", "FloatMaintainPlugin_0", "epm-eb-budget", new Object[0]):ResManager.loadKDString("平级", "FloatMaintainPlugin_1", "epm-eb-budget", new Object[0]);
                model.setValue("textfield", ResManager.loadResFormat("新增成员作为\" %1\"的%2", "FloatMaintainPlugin_2", "epm-eb-budget", new Object[]{membername, position}));
                this.writeToCache(info);
            }
        }

        this.refreshEntity();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            // Adds an editable row whose number, creator and create time are filled immediately;
            // the member itself is only persisted by save.
            case "addrow": {
                int row = this.getModel().createNewEntryRow("entryentity");
                int temp = Integer.parseInt(this.getPageCache().get(numbercache));
                String dimennumber = this.getPageCache().get(dimenmembernumber);
                Long uid = UserUtils.getUserId();
                Date now = TimeServiceHelper.now();
                this.getView().setEnable(Boolean.valueOf(true), row, new String[]{"name"});
                // The lock name combines a fixed prefix with the cached member id, so number
                // generation for the same member runs one session at a time.
                try (DLock lock = DLock.create("fi/bcm/" + this.getPageCache().get(dimenmemberid))) {
                    try {
                        lock.lock();
                        // createNumber starts from the cached suffix and advances it, so
                        // consecutive added rows get distinct numbers even though none of them is
                        // stored yet.
                        String number = this.createNumber(dimennumber, temp);
                        this.getModel().setValue("number", number, row);
                        this.getModel().setValue("createrfield", uid, row);
                        this.getModel().setValue("createdatefield", now, row);
                        lock.unlock();
                    } finally {
                        lock.unlock();
                    }
                }
                break;
            }
            case "deleterow": {
                // Requires a selection cached by entryRowClick; an index of -1 in the first slot
                // is treated as no selection. The rows are removed only in the delete_comfirm
                // callback.
                String select = this.getPageCache().get(selectrow);
                if(StringUtils.isEmpty(select)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "FloatMaintainPlugin_5", "epm-eb-budget", new Object[0]));
                    return;
                }

                int[] selected = (int[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectrow));
                if(selected.length > 0 && selected[0] != -1) {
                    this.getView().showConfirm(ResManager.loadKDString("是否删除？", "FloatMaintainPlugin_6", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
                    break;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "FloatMaintainPlugin_5", "epm-eb-budget", new Object[0]));
                return;
            }
            case "similaritycheck":
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(key.equals("btn_save")) {
            this.save();
        } else if(key.equals("btn_cancel")) {
            if(this.checkNeedSave()) {
                this.getView().showConfirm(ResManager.loadKDString("存在未保存的操作，是否退出？", "FloatMaintainPlugin_7", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancel_comfirm", this));
            } else {
                this.getView().close();
            }
        }

    }

    /**
     * Returns true when some row is not saved, or when fewer saved rows remain than beginsize. For
     * example, beginsize 3 with two saved rows and no new rows gives 3 - 2 = 1, so a save is
     * needed.
     */
    private boolean checkNeedSave() {
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
        int saved = 0;
        int notsaved = 0;

        for(DynamicObject row : rateColl) {
            if(row.get("saved").equals("true")) {
                ++saved;
            } else {
                ++notsaved;
            }
        }

        return !(notsaved == 0 && Integer.parseInt(this.getPageCache().get(beginsize)) - saved == 0);
    }

    /**
     * First drops grid rows whose name is a single space, then classifies the rest. It stops with
     * an error when nothing changed or when the names fail checkName. Otherwise it deletes stored
     * floating members that are no longer in the grid, creates the new ones, and asks whether to
     * close.
     */
    private void save() {
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
        List<Integer> todel = new ArrayList<>();
        int i = 0;

        for(DynamicObject row : rateColl) {
            if(row.get("name").equals(" ")) {
                todel.add(Integer.valueOf(i));
            }
            ++i;
        }

        int[] del = new int[todel.size()];

        for(int k = 0; k < del.length; ++k) {
            del[k] = todel.get(k).intValue();
        }

        // The indexes were all collected before deleting so that they refer to the grid as it was;
        // the collection is then read again because the rows have shifted.
        this.getModel().deleteEntryRows("entryentity", del);
        int saved = 0;
        DynamicObjectCollection notSaveCol = new DynamicObjectCollection();
        DynamicObjectCollection notDel = new DynamicObjectCollection();
        rateColl = this.getModel().getEntryEntity("entryentity");

        for(DynamicObject row : rateColl) {
            if(row.get("saved").equals("true")) {
                ++saved;
            } else {
                notSaveCol.add(row);
            }
        }

        // Nothing to do means no unsaved rows and every row counted in beginsize still present.
        if(notSaveCol.isEmpty() && Integer.parseInt(this.getPageCache().get(beginsize)) - saved == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有任何新增/删除数据。", "FloatMaintainPlugin_8", "epm-eb-budget", new Object[0]));
        } else if(!this.checkName(notSaveCol)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查名称，名称重复或者为空。", "FloatMaintainPlugin_9", "epm-eb-budget", new Object[0]));
        } else {
            Long selectid = IDUtils.toLong(this.getPageCache().get(dimenmemberid));
            Long parentid = this.getParent(selectid);
            QFilter qf = new QFilter("parent", "=", parentid);
            // Fewer saved rows than beginsize means persisted rows were removed from the grid.
            if(Integer.parseInt(this.getPageCache().get(beginsize)) - saved != 0) {
                QFilter qf1 = new QFilter("membersource", "=", Integer.valueOf(5));
                DynamicObjectCollection dcs = QueryServiceHelper.query("", this.getPageCache().get(entityname), "id,number,name,creator,modifier,createtime,modifytime", new QFilter[]{qf, qf1}, (String)null);

                // Stored rows whose number is still in the grid are dropped from the list, which
                // leaves the removed ones. For example, stored suffixes 1, 2 and 3 with 1 and 3 in
                // the grid leave only 2 to delete.
                for(DynamicObject dot : dcs) {
                    for(DynamicObject viewdot : rateColl) {
                        if(dot.get("number").equals(viewdot.get("number"))) {
                            notDel.add(dot);
                        }
                    }
                }

                for(DynamicObject dot : notDel) {
                    dcs.remove(dot);
                }

                if(!dcs.isEmpty()) {
                    this.delDimension(dcs);
                }
            }

            if(!notSaveCol.isEmpty()) {
                // The non-floating count and the saved count give the starting point for the dseq
                // values of the new nodes.
                this.saveDimension(Integer.parseInt(this.getPageCache().get(notfloatnumber)), saved, notSaveCol, parentid, selectid);
            }

            // Reached only when the delete and save steps did not throw; the answer is handled
            // under save_comfirm.
            this.getView().showConfirm(ResManager.loadKDString("保存成功，是否退出？", "FloatMaintainPlugin_10", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_comfirm", this));
        }
    }

    /**
     * Collects the ids of each removed node together with the nodes returned for it by getpks,
     * then looks up the dimension id by number and the model number. Inside one transaction it
     * removes the OLAP aggregation factors and members, the member records and every tree node
     * that references those members, and then fixes the leaf flags of the affected parents. Any
     * failure marks the transaction for rollback and is rethrown as a KDBizException carrying the
     * original message.
     */
    private void delDimension(DynamicObjectCollection col) {
        List<String> ls = new ArrayList<>();

        for(DynamicObject dot : col) {
            ls.addAll(this.getpks(dot.getString("id")));
        }

        List<String> ls2 = new ArrayList<>();
        String modelid = this.getPageCache().get(modelcache);
        String dimennumber = this.getPageCache().get(dimensionnumber);
        QFilter qf2 = new QFilter("model.id", "=", modelid);
        DynamicObjectCollection dots = QueryServiceHelper.query("", "epm_dimension", "id,number", new QFilter[]{qf2}, (String)null);
        String dimensionid = null;

        for(DynamicObject dot : dots) {
            if(dot.getString("number").equals(dimennumber)) {
                dimensionid = dot.getString("id");
                break;
            }
        }

        QFilter qfilter = new QFilter("id", "=", modelid);
        QFilter[] qfilters = new QFilter[]{qfilter};
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "number", qfilters);
        String modelNum = modelObj.getString("number");
        List<String> members = new ArrayList<>();
        Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();

        try (TXHandle tx = TX.required()) {
            try {
                String entityId = this.getPageCache().get(entityname);
                String dimNum = this.getPageCache().get(dimensionnumber);
                String selectFields = "member,storagetype,model,dimension,number,parent.number,aggoprt";
                QFilter fdimenId = new QFilter("id", "in", ls.toArray());
                DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, selectFields, new QFilter[]{fdimenId}, null);

                Iterator<Row> iter = dSet.iterator();
                while(iter.hasNext()) {
                    Row row = iter.next();
                    // Shared storage rows are skipped, so only members owned by non-shared nodes
                    // are dropped from OLAP and from the member entity.
                    if(!StorageTypeEnum.SHARE.index.equals(row.getString("storagetype"))) {
                        ls2.add(row.getString("member"));
                        String number = row.getString("number");
                        members.add(number);
                        // Each number is grouped under its parent number together with its
                        // aggregation operator, which is the form batchDropAggFactor takes.
                        multimap.put(row.getString("parent.number"), Pair.onePair(number, row.getInteger("aggoprt")));
                    }
                }

                // Aggregation factors are dropped before the members they refer to.
                OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
                OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, members);
                super.writeSuccessLogWithEntityNumber(entityId, ResManager.loadKDString("删除", "FloatMaintainPlugin_11", "epm-eb-budget", new Object[0]), members.toString());
                // The member entity name is derived from the tree entity name: a name containing
                // "icmembertree" maps to the intercompany member entity; otherwise the last four
                // characters are cut and "member" is appended if missing. For example, "x_yytree"
                // becomes "x_yymember".
                String member = this.getPageCache().get(entityname);
                String icMemberTree = "icmembertree";
                if(member.contains(icMemberTree)) {
                    member = "epm_intercompanymember";
                } else {
                    member = member.substring(0, member.length() - 4);
                    if(!member.endsWith("member")) {
                        member = member + "member";
                    }
                }

                BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), ls2.toArray());
                Set<String> lstreeparent = new HashSet<>();
                Set<String> deleteTreeMember = new HashSet<>();
                List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityId, dimensionid, this.getPageCache().get("KEY_MODEL_ID"));

                for(String ssg : ls2) {
                    String memberid = ssg;
                    String selects = "id,parent";
                    QFilter qff1 = new QFilter("member", "=", memberid);
                    QFilter[] filters1 = new QFilter[]{qff1};
                    // Each member can be referenced by several tree nodes, for example shared
                    // copies. Every such node's parent is recorded for the leaf fix-up, and its
                    // subtree is queued for deletion.
                    DynamicObjectCollection dcs1 = QueryServiceHelper.query(this.getPageCache().get(entityname), selects, filters1);
                    if(dcs1 != null && dcs1.size() != 0) {
                        for(DynamicObject obj : dcs1) {
                            String treeid = obj.getString("id");
                            String treeparent = obj.getString("parent");
                            lstreeparent.add(treeparent);
                            Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, treelist, new HashSet<>());
                            deleteTreeMember.addAll(setchild);
                        }
                    }
                }

                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityId).getDataEntityType(), deleteTreeMember.toArray());

                // Parents that no longer have children are set back to leaf.
                for(String ss : lstreeparent) {
                    this.UpdateParentIsLeafByParent(Long.parseLong(ss), entityId);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Resolves the dimension id from the cached dimension number within the model, loads the
     * dimension's whole node list and returns the node set that QueryTreenodeHelper computes for
     * the given node.
     */
    private List<String> getpks(String nodeId) {
        String entityId = this.getPageCache().get(entityname);
        String modelid = this.getPageCache().get(modelcache);
        String dimennumber = this.getPageCache().get(dimensionnumber);
        QFilter qf2 = new QFilter("model.id", "=", modelid);
        DynamicObjectCollection dots = QueryServiceHelper.query("", "epm_dimension", "id,number", new QFilter[]{qf2}, (String)null);
        String dimensionid = null;

        for(DynamicObject dot : dots) {
            if(dot.getString("number").equals(dimennumber)) {
                dimensionid = dot.getString("id");
                break;
            }
        }

        List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityId, dimensionid, this.getPageCache().get("KEY_MODEL_ID"));
        Set<String> list = QueryTreenodeHelper.queryAllChildNodeSet(nodeId, treelist, new HashSet<>());
        return new ArrayList<>(list);
    }

    /**
     * For each unsaved row it creates a member record and a tree node, cloned from a sibling
     * template under the target parent. It then finds the shared copies of the parent, marks them
     * non-leaf and clones the new nodes under each of them. Everything is written in a new
     * transaction: members, nodes, OLAP members and then the shared clones. The grid is reloaded
     * afterwards.
     */
    private void saveDimension(int notfloat, int saved, DynamicObjectCollection col, Long parentid, Long selectid) {
        List<DynamicObject> listobj = new ArrayList<>();
        List<DynamicObject> memberlist = new ArrayList<>();
        List<String> derivenumlist = new ArrayList<>();
        List<List<DynamicObject>> sharelist = new ArrayList<>();
        DynamicObject type = null;
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, this.getPageCache().get(entityname));
        DynamicObject brother = BusinessDataServiceHelper.loadSingle(selectid, this.getPageCache().get(entityname));
        // When the selected member is a root, which has no parent, its first child serves as the
        // template instead, so a root used here must have at least one child.
        if(brother.get("parent") == null) {
            QFilter filter = new QFilter("parent.id", "=", brother.get("id"));
            DynamicObjectCollection collection = QueryServiceHelper.query(this.getPageCache().get(entityname), "id", new QFilter[]{filter});
            String id = collection.get(0).getString("id");
            brother = BusinessDataServiceHelper.loadSingle(id, this.getPageCache().get(entityname));
        }

        List<TreeNode> parentlist = new ArrayList<>(10);
        TreeNode parentnode = new TreeNode(parent.getString("id"), "", "0");

        for(DynamicObject dot : col) {
            String entity = this.getPageCache().get(entityname);
            String icMemberTree = "icmembertree";
            String membertable;
            if(entity.contains(icMemberTree)) {
                membertable = "epm_intercompanymember";
            } else {
                // Unlike delDimension, the name is only cut by four characters, with no "member"
                // suffix appended.
                membertable = entity.substring(0, entity.length() - 4);
            }

            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(membertable);
            Date now = TimeServiceHelper.now();
            member.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
            member.set("number", dot.get("number"));
            member.set("dimension", parent.get("dimension"));
            member.set("model", parent.get("model"));
            member.set("status", "C");
            member.set("enable", Integer.valueOf(1));
            member.set("modifytime", now);
            member.set("createtime", dot.get("createdatefield"));
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", UserUtils.getUserId());
            member.set("creator", dot.get("createrfield"));
            member.set("modifier", user);
            // type keeps the last member created; its type is used later to save all members in
            // one call.
            type = member;
            memberlist.add(member);
            // The clone carries over every field of the template node that is not overwritten
            // below.
            DynamicObject node = (DynamicObject)OrmUtils.clone(brother, brother.getDataEntityType(), true, true);
            long id = DBServiceHelper.genGlobalLongId();
            node.set("id", Long.valueOf(id));
            node.set("member", member);
            node.set("name", dot.get("name"));
            // For example, a parent long number "P!A01" and a row number "A01000008" give
            // "P!A01!A01000008" at the parent's level plus one.
            node.set("longnumber", parent.get("longnumber") + "!" + dot.get("number"));
            node.set("number", dot.get("number"));
            node.set("level", String.valueOf(((Integer)parent.get("level")).intValue() + 1));
            ++saved;
            // saved is incremented before use. For example, with notfloat 3 and saved 2, the first
            // new node gets dseq 6 and the next 7.
            node.set("dseq", String.valueOf(saved + notfloat));
            node.set("storagetype", brother.get("storagetype"));
            node.set("creator", dot.get("createrfield"));
            node.set("createtime", dot.get("createdatefield"));
            node.set("modifier", user);
            node.set("modifytime", now);
            node.set("parent", parent);
            node.set("isleaf", Boolean.valueOf(true));
            node.set("membersource", Integer.valueOf(5));
            String deriveNum = node.getString("number");
            derivenumlist.add(deriveNum);
            // The original parent's tree uses "0" as copyfrom; its children are named by member
            // number so that shared copies can later find them through searchChild.
            TreeNode childnode = new TreeNode(String.valueOf(id), (String)dot.get("number"), "0");
            childnode.setData(node);
            parentnode.addChild(childnode);
            listobj.add(node);
        }

        String memberid;
        try {
            // A parent without a member, or one that fails to load, yields null, and the
            // shared-copy lookup is then skipped.
            memberid = ((DynamicObject)parent.get("member")).getString("id");
        } catch (Exception e) {
            memberid = null;
        }

        String modelid = this.getPageCache().get(modelcache);
        String dimennumber = this.getPageCache().get(dimensionnumber);
        QFilter qf2 = new QFilter("model.id", "=", modelid);
        DynamicObjectCollection dots = QueryServiceHelper.query("", "epm_dimension", "id,number", new QFilter[]{qf2}, (String)null);
        String dimensionid = null;

        for(DynamicObject dot : dots) {
            if(dot.getString("number").equals(dimennumber)) {
                dimensionid = dot.getString("id");
                break;
            }
        }

        parentlist.add(parentnode);
        // The target parent gains children, so it is marked non-leaf before any node is saved.
        this.alterIsleaf(parentid, this.getPageCache().get(entityname));
        Map<String, String> id_copyfrom = new HashMap<>();
        if(memberid != null) {
            id_copyfrom = getallShareCopyNode(this.getPageCache().get(entityname), modelid, memberid, parentid, dimensionid);
        }

        for(Map.Entry<String, String> entry : id_copyfrom.entrySet()) {
            String nodeid = entry.getKey();
            // Each shared copy of the parent becomes a TreeNode whose copyfrom points at the node
            // it was copied from.
            TreeNode parentnodetemp = new TreeNode(nodeid, "", entry.getValue());
            parentlist.add(parentnodetemp);
            this.alterIsleaf(IDUtils.toLong(nodeid), this.getPageCache().get(entityname));
        }

        // Copy the new members under every shared copy of the parent, level by level
        Set<String> neadsave = new HashSet<>();
        neadsave.add(parentnode.getId());

        do {
            for(TreeNode node : parentlist) {
                // A node is handled once its copyfrom source is in neadsave, meaning the source
                // already has its new children. Its id is then added so that copies of that node
                // can follow in a later pass. The outer loop runs until checkFinish sees children
                // on every node.
                if(neadsave.contains(node.getCopyfrom())) {
                    List<DynamicObject> share = new ArrayList<>(listobj.size());
                    DynamicObject parenttemp = BusinessDataServiceHelper.loadSingle(node.getId(), this.getPageCache().get(entityname));

                    for(DynamicObject source : listobj) {
                        DynamicObject nodetemp = (DynamicObject)OrmUtils.clone(source, source.getDataEntityType(), true, true);
                        nodetemp.set("parent", parenttemp);
                        nodetemp.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
                        // A clone is added only when the copyfrom node is in parentlist and has a
                        // child with the same member number; otherwise the clone is discarded.
                        TreeNode copyfrom = this.search(parentlist, node.getCopyfrom());
                        if(copyfrom == null) {
                            continue;
                        }
                        TreeNode child = (TreeNode)this.searchChild(copyfrom, source.getString("number"));
                        if(child == null) {
                            continue;
                        }
                        nodetemp.set("longnumber", parenttemp.get("longnumber") + "!" + source.get("number"));
                        // Shared clones take the storage type of their own parent and are flagged
                        // as shared floating members.
                        nodetemp.set("storagetype", parenttemp.get("storagetype"));
                        nodetemp.set("level", String.valueOf(((Integer)parenttemp.get("level")).intValue() + 1));
                        nodetemp.set("share", Integer.valueOf(1));
                        nodetemp.set("membersource", Integer.valueOf(5));
                        // The tree node keeps the source node's id and points its copyfrom at the
                        // matching child of the source.
                        TreeNode childnode = new TreeNode(source.getString("id"), source.getString("number"), child.getId());
                        childnode.setData(nodetemp);
                        node.addChild(childnode);
                        share.add(nodetemp);
                    }

                    neadsave.add(node.getId());
                    sharelist.add(share);
                }

                // checkFinish is true only when every node in parentlist has at least one child.
                if(this.checkFinish(parentlist)) {
                    break;
                }
            }
        } while(!this.checkFinish(parentlist));

        // The dimension id must have been found above, since Long.valueOf is applied to it
        // directly.
        QFilter dimFilterID = new QFilter("id", "=", Long.valueOf(dimensionid));
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[]{dimFilterID});
        QFilter modelFilterID = new QFilter("id", "=", Long.valueOf(this.getPageCache().get(modelcache)));
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "number", new QFilter[]{modelFilterID});

        // requiresNew runs these writes in their own transaction. Members are saved before the
        // nodes that reference them, and the shared clones are saved last.
        try (TXHandle th = TX.requiresNew()) {
            try {
                if(type != null) {
                    BusinessDataServiceHelper.save(type.getDynamicObjectType(), memberlist.toArray());
                }

                BusinessDataServiceHelper.save(parent.getDynamicObjectType(), listobj.toArray());
                List<Tuple<String, Integer, String>> list = new ArrayList<>(listobj.size());

                for(DynamicObject treeMember : listobj) {
                    list.add(Tuple.create(treeMember.getString("number"), Integer.valueOf(treeMember.getInt("aggoprt")), DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimension.getString("number")), treeMember.get("parent.id"))));
                }

                if(!derivenumlist.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"), dimension.getString("number"), derivenumlist.toArray());
                }

                for(List<DynamicObject> share : sharelist) {
                    BusinessDataServiceHelper.save(parent.getDynamicObjectType(), share.toArray());
                }

                // beginsize now counts the previously saved rows plus the rows just created, which
                // matches what refreshEntity will load.
                this.getPageCache().put(beginsize, String.valueOf(saved));
                this.getModel().setValue("saved", "true");
                this.refreshEntity();
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Returns a map from node id to copyfrom id for every shared node of the same model, dimension
     * and member, excluding the node passed as selectid, which saveDimension fills with the parent
     * id.
     */
    private static Map<String, String> getallShareCopyNode(String entityname, String modelid, String memberid, Long selectid, String dimensionid) {
        QFilter qf2 = new QFilter("model.id", "=", modelid);
        QFilter qf1 = new QFilter("dimension.id", "=", dimensionid);
        QFilter qf3 = new QFilter("member.id", "=", memberid);
        QFilter qf4 = new QFilter("id", "!=", selectid);
        QFilter qf5 = new QFilter("share", "=", "1");
        QFilter[] qfs = new QFilter[]{qf1, qf2, qf3, qf4, qf5};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,copyfrom.id", qfs, (String)null);
        Map<String, String> map = new HashMap<>();

        for(DynamicObject dot : dcs) {
            map.put(String.valueOf(dot.get(0)), String.valueOf(dot.get(1)));
        }

        return map;
    }

    /**
     * Marks the node as leaf only when a query finds no children under it; if loading the node
     * throws, it returns without a change.
     */
    private void UpdateParentIsLeafByParent(long parentId, String entityName) {
        QFilter filter = new QFilter("parent", "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "number", filters);
        if(dcs == null || dcs.size() <= 0) {
            DynamicObject dynamicObject = null;

            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(parentId), entityName);
            } catch (Exception e) {
                return;
            }

            dynamicObject.set("isleaf", Integer.valueOf(1));
            BusinessDataServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        }

    }

    /**
     * Linear lookup by node id; returns null when no node matches.
     */
    private TreeNode search(List<TreeNode> list, String copyfrom) {
        for(TreeNode node : list) {
            if(node.getId().equals(copyfrom)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the first child whose name equals the given value; in saveDimension the names are
     * member numbers.
     */
    private ITreeNode<DynamicObject> searchChild(TreeNode root, String name) {
        List<ITreeNode<DynamicObject>> children = root.getChildren();

        for(ITreeNode<DynamicObject> child : children) {
            if(child.getName().equals(name)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Counts nodes without children and returns true only when there are none.
     */
    private boolean checkFinish(List<TreeNode> list) {
        int x = 0;

        for(TreeNode node : list) {
            if(node.getChildren().isEmpty()) {
                ++x;
            }
        }

        return x == 0;
    }

    /**
     * With cached position "1" the selected member is itself the parent; otherwise the selected
     * node is loaded and its parent id returned.
     */
    protected Long getParent(Long selectid) {
        String position = this.getPageCache().get(isparent);
        if(position.equals("1")) {
            return selectid;
        } else {
            DynamicObject dot = BusinessDataServiceHelper.loadSingle(selectid, this.getPageCache().get(entityname));
            return Long.valueOf(dot.getDynamicObject("parent").getLong("id"));
        }
    }

    /**
     * Saves only when the node is currently a leaf, which avoids a needless write.
     */
    private void alterIsleaf(Long parentselectid, String entityname) {
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        boolean isleaf = dot.getBoolean("isleaf");
        if(isleaf) {
            dot.set("isleaf", "0");
            BusinessDataServiceHelper.save(dot.getDataEntityType(), new Object[]{dot});
        }

    }

    /**
     * Maps each dynamic range of the spread to its floated lines that have an add position, as
     * FloatInfo objects. Dimension names come from a number-to-name map for the model and are set
     * on the line's dimension objects. Two base points with the same range overwrite each other,
     * and ranges with no floated line are removed.
     */
    protected Map<String, List<FloatInfo>> analyseSpeadInfo() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "epm_dimension", "name,number", new QFilter[]{qFilter}, (String)null);
        Map<String, String> dims = new HashMap<>(16);

        while(ds.hasNext()) {
            Row row = ds.next();
            dims.put(row.getString("number"), row.getString("name"));
        }

        Map<String, List<FloatInfo>> map = new HashMap<>();
        SpreadManager spreadManager = this.getSpreadModelFromSerial(this.getPageCache().get(spreadCache));
        MultiAreaPositionsManager pm = spreadManager.getAreaManager();
        Set<PositionInfo> pSet = pm.getPostionInfoSet();

        for(PositionInfo info : pSet) {
            List<BasePointInfo> basePointInfos = info.getBasePoints();

            for(BasePointInfo bInfo : basePointInfos) {
                List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
                String area = bInfo.getDynaRange();
                List<FloatInfo> infolist = new ArrayList<>();

                for(BasePointInnerLineInfo lineInfo : bininfo) {
                    if(lineInfo.isFloated() && lineInfo.getAddPositionEnum() != null) {
                        int position = lineInfo.getAddPositionEnum().getVal();
                        String number = lineInfo.getDimension().getNumber();
                        lineInfo.getDimension().setName(dims.get(number));
                        infolist.add(new FloatInfo(position, lineInfo.getDimension(), (DimMember)lineInfo.getMemberAddOf()));
                    }
                }

                map.put(area, infolist);
            }
        }

        Iterator<String> iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            if(map.get(iterator.next()).size() == 0) {
                iterator.remove();
            }
        }

        return map;
    }

    /**
     * Stores everything the rest of the plugin needs about the chosen float: the tree entity, the
     * member id and number, the position and the dimension's name and number.
     */
    private void writeToCache(FloatInfo info) {
        this.getPageCache().put(entityname, info.getDimension().getUqCode());
        this.getPageCache().put(dimenmemberid, String.valueOf(info.getMember().getId()));
        this.getPageCache().put(isparent, String.valueOf(info.getPosition()));
        this.getPageCache().put(dimenmembernumber, info.getMember().getNumber());
        this.getPageCache().put(dimensionname, info.getDimension().getName());
        this.getPageCache().put(dimensionnumber, info.getDimension().getNumber());
    }

    /**
     * Builds the member number followed by a zero-padded six-digit suffix and advances while that
     * number already exists in the entity. For example, "A01" with 7 gives "A01000007"; if that
     * exists the result is "A01000008", and the cache then holds 9. Values of a million or more
     * print with more than six digits.
     */
    protected String createNumber(String pnumber, int num) {
        String result = pnumber + String.format("%06d", new Object[]{Integer.valueOf(num)});
        QFilter qf = new QFilter("number", "=", result);

        // Skip numbers that already exist
        DynamicObjectCollection dcs;
        for(dcs = QueryServiceHelper.query("", this.getPageCache().get(entityname), "number", new QFilter[]{qf}, (String)null); !dcs.isEmpty(); dcs = QueryServiceHelper.query("", this.getPageCache().get(entityname), "number", new QFilter[]{qf}, (String)null)) {
            ++num;
            result = pnumber + String.format("%06d", new Object[]{Integer.valueOf(num)});
            qf = new QFilter("number", "=", result);
        }

        IPageCache pageCache = this.getPageCache();
        ++num;
        pageCache.put(numbercache, String.valueOf(num));
        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if(callBackId.equals("delete_comfirm") && MessageBoxResult.Yes.equals(mbce.getResult())) {
            int[] selected = (int[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectrow));
            this.getModel().deleteEntryRows("entryentity", selected);
        }

        if(callBackId.equals("change_areacomfirm") || callBackId.equals("change_dimencomfirm")) {
            if(MessageBoxResult.Yes.equals(mbce.getResult())) {
                // save can show its own save_comfirm dialog, which returns here separately.
                this.save();
            }

            IDataModel model = this.getModel();
            Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();
            String area = (String)model.getValue("floatarea");
            List<FloatInfo> infos = map.get(area);
            if(callBackId.equals("change_areacomfirm")) {
                this.refreshAreaInfo(area, infos);
            } else {
                String dimen = (String)model.getValue("dimension");
                this.refreshDimenInfo(infos, dimen);
            }
        }

        if(callBackId.equals("save_comfirm") && MessageBoxResult.Yes.equals(mbce.getResult())) {
            this.getView().close();
        } else if(callBackId.equals("save_comfirm") && MessageBoxResult.Cancel.equals(mbce.getResult())) {
            IDataModel model = this.getModel();
            Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();
            String area = (String)model.getValue("floatarea");
            List<FloatInfo> infos = map.get(area);
            // Staying on the form after a save reloads the current area, which resets the counters
            // from the stored data.
            this.refreshAreaInfo(area, infos);
        }

        if(callBackId.equals("cancel_comfirm") && MessageBoxResult.Yes.equals(mbce.getResult())) {
            this.getView().close();
        }

    }

    /**
     * Fails when a new name is empty, when it equals any stored name in the entity for this model,
     * or when two new rows share a name. For example, new names "X" and "X" give a set of size 1
     * against 2 rows, so the check returns false.
     */
    private boolean checkName(DynamicObjectCollection col) {
        QFilter qFilter = new QFilter("model", "=", this.getPageCache().get(modelcache));
        String entityName = this.getPageCache().get(entityname);
        DynamicObjectCollection saved = QueryServiceHelper.query(entityName, "name", new QFilter[]{qFilter});
        Set<String> nameset = new HashSet<>();
        List<String> names = new ArrayList<>();

        for(DynamicObject dy : saved) {
            names.add(dy.getString("name"));
        }

        for(DynamicObject dot : col) {
            if(StringUtils.isEmpty(dot.getString("name"))) {
                return false;
            }

            nameset.add(dot.getString("name"));
        }

        for(DynamicObject dot : col) {
            if(names.contains(dot.getString("name"))) {
                return false;
            }
        }

        if(nameset.size() != col.size()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tree node that also records the id of the node it was copied from; the original parent uses
     * "0".
     */
    public static class TreeNode extends AbstractTreeNode<DynamicObject> {
        private static final long serialVersionUID = 1L;
        private String copyfrom;

        public TreeNode(String id, String name, String copyfrom) {
            super(id, name);
            this.copyfrom = copyfrom;
        }

        public String getCopyfrom() {
            return this.copyfrom;
        }
    }

    /**
     * One floated line of the spread: its add position (1 means direct child), the dimension, and
     * the member that new members are added relative to.
     */
    public static class FloatInfo {
        private IDimension dimension;
        private int position;
        private DimMember member;

        public FloatInfo(int position, IDimension dimension, DimMember member) {
            this.position = position;
            this.dimension = dimension;
            this.member = member;
        }

        public IDimension getDimension() {
            return this.dimension;
        }

        public int getPosition() {
            return this.position;
        }

        public DimMember getMember() {
            return this.member;
        }
    }
}
