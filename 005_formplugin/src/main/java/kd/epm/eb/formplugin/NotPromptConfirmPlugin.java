/*
 * Confirmation dialog that shows a title and lines of text passed in by its opener and reports the
 * user's choice back. When the data is created it reads the "message" list and "title" from the
 * custom parameters, shows the title panel only when a title is given, and joins the messages into
 * the message field. Clicking OK or Cancel returns the "noagainprompt" field value and a "true" or
 * "false" string to the parent, then closes the dialog.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * @Description 公用提示确认界面
 */
public class NotPromptConfirmPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    /**
     * MESSAGE and TITLE serve both as custom parameter names from the opener and as model field
     * keys in this form.
     */
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    private static final String TITLE_AP = "titleap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String NO_AGAIN_PROMPT = "noagainprompt";

    /**
     * 页面初始化，主要是参数设置。
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件监听者，例如按钮的Click事件。
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册按钮点击事件
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    /**
     * 视图加载数据后，进行界面的显示初始化。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        List<String> messages = view.getFormShowParameter().getCustomParam(MESSAGE);
        String title = view.getFormShowParameter().getCustomParam(TITLE);
        //  判断打开界面是否设置了标题
        if(title != null){
            // The title panel is only made visible here; with no title its visibility is left as
            // the form defines it.
            view.setVisible(true, TITLE_AP);
            String openType = ((String)view.getFormShowParameter().getCustomParam("opentype"));
            // Only the "orgcommit_notpromptconfirm" open type rewrites the title panel metadata,
            // to a flexpanel with the "default" ai value.
            if ("orgcommit_notpromptconfirm".equals(openType)) {
                Map<String,Object> ctl = new HashMap<>(16);
                ctl.put("id",TITLE_AP);
                ctl.put("type", "flexpanel");
                ctl.put("ai","default");
                view.updateControlMetadata(TITLE_AP, ctl);
            }
            this.getModel().setValue("title", title);
        }
        if(messages==null){
            // A missing message list is treated as empty, so the message field is set to an empty
            // string.
            messages = new ArrayList<>(16);
        }
        StringBuilder info = new StringBuilder();
        // Every message is followed by a newline, including the last one, so ["a","b"] becomes
        // "a\nb\n".
        for(String str : messages){
            info.append(str);
            // 换行符
            info.append('\n');
        }
        this.getModel().setValue(MESSAGE,info.toString());
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                returnData("true");
                break;
            case BTN_CANCEL:
                returnData("false");
                break;
            // Clicks from keys other than OK and Cancel are ignored and leave the dialog open.
            default:break;
        }
    }

    /**
     * 给父界面传回数据
     * @param result
     */
    private void returnData(String result){
        Map<String,Object> map = new HashMap<>(16);
        //回传数据
        Object noAgainPrompt = this.getModel().getValue(NO_AGAIN_PROMPT);
        map.put(NO_AGAIN_PROMPT, noAgainPrompt);
        // The result is sent as the string "true" or "false" rather than a Boolean, so the parent
        // must compare strings.
        map.put("result", result);
        this.getView().returnDataToParent(map);
        // The data is handed back before the dialog closes, so the parent receives the map from
        // this close.
        this.getView().close();
    }
}
