/*
 * Relays a command from one form to the other open forms recorded in a shared page pool. The pool
 * is a JSON map from page id to form id, kept in the page cache under "pagePool". cachePageId adds
 * entries and getPagePool reads them. dispatchMsg adds the current page, then visits each pooled
 * page that is not the sender and matches the receiver if one is given. It hands the command to
 * that page's InteractivePage plugins and pushes the resulting actions back through the current
 * view. sendMsg routes straight into dispatchMsg.
 */
package kd.epm.eb.common.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public interface MainPage extends InteractivePage {

       Log logger=LogFactory.getLog(MainPage.class);


       default void dispatchMsg(IFormView currView, CommandParam cmd){
           FormViewPluginProxy currProxy = currView.getService(FormViewPluginProxy.class);
           IPageCache[] pageCache ={null};
           for (IFormPlugin pl : currProxy.getPlugIns()) {
               if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                   pageCache[0] = ((AbstractFormPlugin) pl).getPageCache();
               }
           }
           if(pageCache[0]==null)
               return;
           Map<String, String> map = getPagePool(pageCache[0]);
           // The current page is added to this copy only; the pool stored in the cache is not
           // rewritten here.
           map.put(currView.getPageId(),currView.getFormShowParameter().getFormId());
          for(Map.Entry<String, String> entry:map.entrySet()) {
              // Sender and receiver are compared with form ids, not page ids, so every pooled page
              // of the sender's form is skipped.
              if (entry.getValue().equals(cmd.getSender())) {
                  continue;
              }
              // An empty receiver reaches every non-sender page; otherwise only pages of that form
              // id pass.
              if (StringUtils.isNotEmpty(cmd.getReceiver()) && !cmd.getReceiver().equals(entry.getValue())) {
                  continue;
              }
              String pageId =entry.getKey();
              IFormView pageView = currView.getView(pageId);
              if (pageView == null) {
                  continue;
              }
               FormViewPluginProxy proxy = pageView.getService(FormViewPluginProxy.class);
              PageListenerRegister register=getListener(pageCache[0]);
               proxy.getPlugIns().forEach(e -> {
                   if (InteractivePage.class.isAssignableFrom(e.getClass())) {
                       if(cmd.isModule()){
                           // Module commands use three params: the first two, as strings, plus the
                           // operation must pass the register, then the third goes to a declared
                           // one-argument method named by the operation.
                           if(register.check(cmd.getParam().get(0).toString(),cmd.getParam().get(1).toString(),cmd.getOperation())) {
                               try {
                               Method method = e.getClass().getDeclaredMethod(cmd.getOperation(), cmd.getParam().get(2).getClass());
                               method.invoke(e, cmd.getParam().get(2));
                               } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                                   // A failed call is only logged, and dispatch goes on with the
                                   // remaining plugins and pages.
                                   logger.error(ex.getMessage(),ex);
                               }
                           }
                       }else  if(cmd.isReFlect()) {
                           try {
                           // Parameter types are the arguments' runtime classes, so
                           // getDeclaredMethod finds only a method declared in that exact class
                           // with those types, e.g. Integer rather than int or Object.
                           Class[] classes=new Class[cmd.getParam().size()];
                           for(int i=0;i<cmd.getParam().size();i++){
                               classes[i]=cmd.getParam().get(i).getClass();
                           }
                           Method method = e.getClass().getDeclaredMethod(cmd.getOperation(), classes);
                           method.invoke(e, cmd.getParam().toArray());
                           } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                               logger.error(ex.getMessage(),ex);
                           }
                       }else {
                           ((InteractivePage)e).dealMsg(cmd);
                       }
                   }
               });
               // Runs once per matched page, even when none of its plugins handled the command.
               currView.sendFormAction(pageView);
           }
        }

    @Override
    default void sendMsg(IFormView currView, CommandParam cmd) {
           this.dispatchMsg(currView, cmd);
    }

    /**
     * Reads, merges and rewrites the whole pool; an existing page id is overwritten with the new
     * form id.
     */
    default void cachePageId(IPageCache pageCache,String formId,String pageId){
        String cache=pageCache.get("pagePool");
        Map<String,String> map=new HashMap<>();
        if(cache!=null){
            map = (Map<String, String>)SerializationUtils.fromJsonString(cache,Map.class);
        }
        map.put(pageId,formId);
        pageCache.put("pagePool",SerializationUtils.toJsonString(map));
    }
    /**
     * Returns an empty map when nothing is cached; changes to the result are not saved.
     */
    default Map<String,String> getPagePool(IPageCache pageCache){

        String cache=pageCache.get("pagePool");
        Map<String,String> map=new HashMap<>();
        if(cache!=null){
            map = (Map<String, String>)SerializationUtils.fromJsonString(cache,Map.class);;
        }
        return map;
    }
}
