/*
 * Builds a right-aligned row panel with two icons, one for the list view and one for the menu
 * view, and pushes it into the view's "vectorpanelkey" control at runtime. The key passed in
 * decides which icon gets the focus colour. One shared instance serves every caller through
 * getInstance and holds no per-view state.
 */
package kd.epm.eb.formplugin.approveBill;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.VectorAp;

public class ApproveOpinionDynamicCreate {

    private static final ApproveOpinionDynamicCreate instance = new ApproveOpinionDynamicCreate();

    /**
     * The selected icon uses the first colour and the other icon uses the second.
     */
    private static final String focus_color = "#0e5fd8";
    private static final String not_focus_color = "#e5e5e5";

    public static final String list_key = "vector_list";
    public static final String menu_key = "vector_menu";

    public static final String vector_panel = "vectorpanelkey";

    public static ApproveOpinionDynamicCreate getInstance() {
        return instance;
    }

    public void setViewPanel(IFormView view, String viewKey) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(vector_panel);
        flexPanelAp.setDirection("row");
        flexPanelAp.setJustifyContent("flex-end");
        VectorAp vector;
        vector = new VectorAp();
        vector.setKey(list_key);
        // A viewKey that matches neither key leaves both icons in the unfocused colour.
        if (list_key.equals(viewKey)) {
            vector.setForeColor(focus_color);
        } else {
            vector.setForeColor(not_focus_color);
        }
        vector.setfontClass("kdfont kdfont-shitu_liebiao");
        Style style = new Style();
        Padding padding = new Padding();
        // Only the list icon gets 5px of right padding, which spaces it from the menu icon that
        // follows.
        padding.setRight("5px");
        style.setPadding(padding);
        vector.setStyle(style);
        flexPanelAp.getItems().add(vector);
        vector = new VectorAp();
        vector.setKey(menu_key);
        if (menu_key.equals(viewKey)) {
            vector.setForeColor(focus_color);
        } else {
            vector.setForeColor(not_focus_color);
        }
        vector.setfontClass("kdfont kdfont-keyongjineng");
        flexPanelAp.getItems().add(vector);
        // Replaces the control's metadata, so calling this again redraws the panel with the new
        // focus.
        view.updateControlMetadata(ApproveOpinionDynamicCreate.vector_panel, flexPanelAp.createControl());
    }
}
