/*
 * Shows approval opinions in one of two panel layouts, list or menu, and swaps between them when
 * the matching control is clicked. The chosen layout key is kept in page cache under "curView", so
 * new data and later clicks agree on the layout.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApproveOpinionPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these controls reach click(), which switches the layout.
        this.addClickListeners("vector_list", "vector_menu");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setViewPanel();
    }

    private void setViewPanel() {
        ApproveOpinionDynamicCreate.getInstance().setViewPanel(getView(), getCurrentView());
    }

    private String getCurrentView() {
        // With nothing cached yet, the list layout is the default.
        return this.getCache("curView", String.class, () -> {
            return ApproveOpinionDynamicCreate.list_key;
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey) {
            case ApproveOpinionDynamicCreate.list_key:
            case ApproveOpinionDynamicCreate.menu_key: {
                String currentView = getCurrentView();
                // Clicking the layout already shown does nothing; otherwise the panel is rebuilt,
                // then the cache is updated.
                if (!controlKey.equals(currentView)) {
                    ApproveOpinionDynamicCreate.getInstance().setViewPanel(getView(), controlKey);
                    this.putCache("curView", controlKey);
                }
                break;
            }
            default:
                break;
        }
    }

}
