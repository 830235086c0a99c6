/*
 * Sends a command upward: each MainPage plugin on the parent view dispatches it among pooled
 * pages, then the parent's pending actions go out through the current view.
 */
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;

public interface SubPage extends InteractivePage {
  @Override
  default void sendMsg(IFormView currView, CommandParam cmd){
      IFormView parentView = currView.getParentView();
      FormViewPluginProxy proxy = parentView.getService(FormViewPluginProxy.class);
      proxy.getPlugIns().forEach(e->{
          if(MainPage.class.isAssignableFrom(e.getClass())){
              ((MainPage) e).dispatchMsg(parentView,cmd);
          }
      });
          currView.sendFormAction(parentView);
  }
}
