package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The import of report data from Excel (bgm_importdata): the files the user uploads and the import type go back to the opener
 * with the parameters it opened the page with (fileUrl, customParams), and the opener runs the import in the background.
 */
public class BgmReportImportDataPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = this.getPageCache().get("fileUrl");
        List<String> urls = fileUrl == null ? new ArrayList<>(10) : (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("fileUrl", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> customParams = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
            customParams.put("importDataType", this.getModel().getValue("importdatatype"));
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("fileUrl", this.getPageCache().get("fileUrl"));
            returnData.put("customParams", customParams);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
