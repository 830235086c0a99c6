/*
 * Contract for handlers that set up one template view on a form plugin.
 */
package kd.epm.eb.budget.formplugin.template.multiview.handle;

import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;

public interface IViewHandle {

    void handleView(AbstractTemplateBasePlugin plugin, String key);
}
