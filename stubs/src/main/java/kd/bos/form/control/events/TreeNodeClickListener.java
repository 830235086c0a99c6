/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;
import java.util.function.Function;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.entity.datamodel.IDataModel;
public class TreeNodeClickListener {

    public void treeNodeClick(TreeNodeEvent evt) {
    }

    public Object getPageCache() {
        return null;
    }

    public void filterContainerInit(FilterContainerInitEvent evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public List<Long> getBusModelIdsByMultiDim() {
        return null;
    }

    public List<Long> getBusModelIdsByExecute() {
        return null;
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, String value12, String value13, String value14, String value15, String value16) {
    }

    public Object getValue(String key, Object value) {
        return null;
    }

    public boolean isEmpty(Long e_dimensionmemberid) {
        return false;
    }

    public boolean notEmpty(String membNum) {
        return false;
    }

    public void addClickListeners(String value, String value2, String value3, String value4) {
    }

    public int getCursorFocusIndex(Object view, String value, String value2) {
        return 0;
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, String value12, String value13, String value14, String value15, String value16, String value17) {
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7) {
    }

    public void addF7SelectListener(Function function, String value) {
    }

    public void replaceParamKey(Object customParams) {
    }

    public void addSpecialParam(Object formShowParameter) {
    }

    public TreeNode getRootNode(Long modelId, Object view) {
        return null;
    }

    public boolean isNewEbForm() {
        return false;
    }

    public void addItemClickListeners(String value, String value2) {
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6) {
    }

    public IDataModel getModel() {
        return null;
    }

}
