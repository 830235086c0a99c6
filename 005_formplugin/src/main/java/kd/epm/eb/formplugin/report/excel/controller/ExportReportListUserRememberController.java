/*
 * Stores and reads back the export dialog choices each user last made, through the shared user
 * remember service. Every item key is the current user id joined directly to an item name, so one
 * keyGroup holds separate values per user. For example, user 1001 saving the divide-cell choice
 * gets the key 1001isDivideCell. Booleans are saved as the strings true or false, and naming
 * formats are saved as given.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 报表导出界面记住的用户选择：是否拆分单元格、是否包含页面维、文件名与页签名的命名规则。
 * 按 当前用户 + 项 保存，分组为界面标识（如 bgm_reportexport）。
 */
public class ExportReportListUserRememberController {

    private static final String IS_DIVIDE_CELL = "isDivideCell";
    private static final String IS_INCLUDE_PAGE_DIM = "isIncludePageDim";
    private static final String FILE_NAME = "fileNameFormat";
    private static final String SHEET_NAME = "sheetNameFormat";

    /**
     * The singleton holds no state: every call reads the current user afresh, so one instance
     * serves all users.
     */
    private static final ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();

    private ExportReportListUserRememberController() {
    }

    public static ExportReportListUserRememberController getInstance() {
        return INSTANCE;
    }

    /**
     * No separator is added between the id and the item name.
     */
    private String userKey(String item) {
        return UserUtils.getUserId() + item;
    }

    public UserRememberEntity getIsDivideCell(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(userKey(IS_DIVIDE_CELL), keyGroup);
    }

    public UserRememberEntity getIsIncludePageDim(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(userKey(IS_INCLUDE_PAGE_DIM), keyGroup);
    }

    public UserRememberEntity getFileNameRemember(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(userKey(FILE_NAME), keyGroup);
    }

    public UserRememberEntity getSheetNameRemember(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(userKey(SHEET_NAME), keyGroup);
    }

    public void saveIsDivideCell(boolean divideCell, String keyGroup) {
        UserRememberService.getInstance().saveRemember(userKey(IS_DIVIDE_CELL), String.valueOf(divideCell), keyGroup);
    }

    public void saveIsIncludePageDim(boolean includePageDim, String keyGroup) {
        UserRememberService.getInstance().saveRemember(userKey(IS_INCLUDE_PAGE_DIM), String.valueOf(includePageDim), keyGroup);
    }

    /**
     * @param fileNameFormat 命名规则（base64 序列化的 Map）
     */
    public void saveFileNameRemember(String fileNameFormat, String keyGroup) {
        // The format string is stored unchanged; encoding and decoding are left to the caller.
        UserRememberService.getInstance().saveRemember(userKey(FILE_NAME), fileNameFormat, keyGroup);
    }

    public void saveSheetNameRemember(String sheetNameFormat, String keyGroup) {
        UserRememberService.getInstance().saveRemember(userKey(SHEET_NAME), sheetNameFormat, keyGroup);
    }
}
