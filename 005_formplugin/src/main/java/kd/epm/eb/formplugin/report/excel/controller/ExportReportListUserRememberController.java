package kd.epm.eb.formplugin.report.excel.controller;

import kd.epm.eb.business.userremember.entity.UserRememberEntity;

public class ExportReportListUserRememberController {

    public static ExportReportListUserRememberController getInstance() {
        // GAP: body to write
        return null;
    }

    public UserRememberEntity getIsDivideCell(String key) {
        // GAP: body to write
        return null;
    }

    public UserRememberEntity getIsIncludePageDim(String key) {
        // GAP: body to write
        return null;
    }

    public UserRememberEntity getFileNameRemember(String key) {
        // GAP: body to write
        return null;
    }

    public UserRememberEntity getSheetNameRemember(String key) {
        // GAP: body to write
        return null;
    }

    public void saveIsDivideCell(boolean divideCell, String value) {
        // GAP: body to write
    }

    public void saveIsIncludePageDim(boolean includePageDim, String value) {
        // GAP: body to write
    }

    public void saveFileNameRemember(String value, String value2) {
        // GAP: body to write
    }

    public void saveSheetNameRemember(String value, String value2) {
        // GAP: body to write
    }
}
