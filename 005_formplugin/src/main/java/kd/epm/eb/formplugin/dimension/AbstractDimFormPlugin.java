package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

public abstract class AbstractDimFormPlugin {
    public Object log;

    protected DimManagerInfo getDimManagerInfo() {
        // GAP: body to write
        return null;
    }

    public void initialize() {
        // GAP: body to write
    }

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // GAP: body to write
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        // GAP: body to write
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // GAP: body to write
    }

    protected IAction getAction(String actionKey, DimManagerInfo dimInfo) {
        // GAP: body to write
        return null;
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // GAP: body to write
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // GAP: body to write
    }

    public void search(SearchEnterEvent evt) {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public void mainSubReadyForDataBeforeItemClick() {
        // GAP: body to write
    }

    public Object getPageCache() {
        // GAP: body to write
        return null;
    }

    public boolean isNewEbForm() {
        // GAP: body to write
        return false;
    }

    public TreeEntryGrid getControl(String key) {
        // GAP: body to write
        return null;
    }

    public IDataModel getModel() {
        // GAP: body to write
        return null;
    }

    public void addItemClickListeners(String value, String value2) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2) {
        // GAP: body to write
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public boolean memberPermCheck(String itemClickKey, Object dimManagerInfo) {
        // GAP: body to write
        return false;
    }

    public void executeAction(String value) {
        // GAP: body to write
    }

    public void executeAction(String value, boolean value2) {
        // GAP: body to write
    }

    public void executeAction(String actionId, boolean value, Object returnData) {
        // GAP: body to write
    }

    public boolean checkDimPermission(String value, Object number, Object value2) {
        // GAP: body to write
        return false;
    }

    public Long getUserId() {
        // GAP: body to write
        return null;
    }
}
