/*
 * Serializable snapshot of one RPA scheme record. It is filled only through the of factory and
 * read only through getters; there are no setters. of copies the id, number, name, linked model
 * id, stored process text, robot, file type and enable flag.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * RPA 机器人方案（eb_rpa_scheme）.
 */
public class RpaScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Long modelId;

    /**
     * Process text exactly as stored: either JSON with id and number, or a plain value.
     * RpaService.getProcessIdAndCode parses it.
     */
    private String rpaProcess;

    private String rpaRobot;

    private String fileType;

    /**
     * True when enabled, matching RpaConstants.Status.ENABLE.
     */
    private boolean status;

    /**
     * Requires a non-null record. model.id reads the id of the linked model.
     */
    public static RpaScheme of(DynamicObject scheme) {
        RpaScheme rpaScheme = new RpaScheme();
        rpaScheme.id = scheme.getLong("id");
        rpaScheme.number = scheme.getString("number");
        rpaScheme.name = scheme.getString("name");
        rpaScheme.modelId = scheme.getLong("model.id");
        rpaScheme.rpaProcess = scheme.getString("rpaprocess");
        rpaScheme.rpaRobot = scheme.getString("rparobot");
        rpaScheme.fileType = scheme.getString("filetype");
        rpaScheme.status = scheme.getBoolean("status");
        return rpaScheme;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getRpaProcess() {
        return rpaProcess;
    }

    public String getRpaRobot() {
        return rpaRobot;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean isStatus() {
        return status;
    }
}
