/*
 * Holds the control, cache and field keys for a form that assigns templates to users, user groups
 * and entities, plus the column lists for its grid. Each column key list pairs by position with a
 * header name list. The name lists are built once at class initialization by calling the six
 * getters at the bottom. Each getter builds a MultiLangEnumBridge from a default text, a resource
 * key and the epm-eb-common group, then returns its loadKDString result.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public class TempUserPermConstant {

    /**
     * These values are control and page-cache keys, not display text. Display text comes only from
     * the getters.
     */
    public static final String SHOW_ENTITY = "entity_allocate";
    public static final String SELECT_SHOW_WAY = "select_showway";
    public static final String SHOW_WAY_CACHE = "showWay";
    public static final String QUERY_SHOW_WAY = "queryShowWay";
    public static final String TREE_TEMPLATE = "tree_template";
    public static final String MODEL = "model";
    public static final String MODEL_ID = "modelid";

    public static final String BTN_ALLOCATE_CANCEL = "btn_allocate_cancel";
    public static final String ALLOCATE_CANCEL_KEY = "handleCancelAllocate";
    public static final String BTN_ALLOCATE = "btn_allocate";
    public static final String BTN_SELECT_USERGROUP = "btn_select_usergroup";
    public static final String BTN_SELECT_USER = "btn_select_user";
    public static final String BTN_REMOVE_USER = "btn_remove_user";
    public static final String BTN_SELECT_ENTITY = "btn_select_entity";
    public static final String BTN_REMOVE_ENTITY = "btn_remove_entity";
    public static final String ENTITY_USER = "entity_user";
    public static final String ENTITY_ENTITY = "entity_entity";
    public static final String TOOLBARAP = "toolbarap";
    public static final String SEARCHBEFORE = "searchbefore";
    public static final String SEARCHNEXT = "searchnext";
    public static final int MAX_LEVEL = 20;
    public static final String TEMPLATECACHEIDS = "templatecacheids";
    public static final String CACHE_SELECTTEMPLATE_KEY = "selecttemplate_key";
    public static final String TREE_NODE_MAP_CACHE = "treeNodeMapCache";
    public static final String HIT_NODES = "hitNodes";
    public static final String SEARCH_RESULT = "search_result";

    public static final String SELECT_ENTITY = "select_entity";

    public static final String ADD_BASE_USER = "addBaseUser";
    public static final String ADD_BASE_USER_GROUP = "addBaseUserGroup";

    public static final String SEARCH_AP = "searchap";
    /**
     * This is one comma-separated string holding three values: new, edit and view.
     */
    public static final String FIELD_ALL_LOCK = "new,edit,view";


    //用户维度模板关系表头
    public static final String BTN_EXIST = "btn_exit";
    public static final String BTN_QUERY = "btn_query";

    //用户维度模板关系报表
    public static final String FORM_USER_PERM_REPORT = "eb_usertemplatereport";

    public static final String ROW_ENTITY_TYPE = "entitytype";
    public static final String ROW_SELECT_ENTITY = "selectentity";
    public static final String ROW_SELECT_ENTITY_RANGE = "selectentityrange";
    public static final String ROW_SELECT_USER = "selectuser";

    public static final String TEMPLATE = "templateid";
    public static final String APPLY_TEMPLATE = "applytemplate";
    public static final String USER_ID = "userid";
    public static final String ENTITY_ID = "entityid";

    /**
     * The names are separated by a comma and a space. They match TEMPLATE, USER_ID, USER_TYPE,
     * MODEL_ID, APPLY_TEMPLATE, TEMPLATE_TYPE, ENTITY_ID, ENTITY_RANGE and ENTITY_TYPE, so
     * changing one of those values means editing this string as well.
     */
    public static final String QUERY_SELECT_FIELD = "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype";
    public static final String BASE_QUERY_SELECT_FIELD = "id, name, number";


    public static final String TEMPLATE_TYPE = "templatetype";
    public static final String USER_TYPE = "usertype";
    public static final String ENTITY_TYPE = "entitytype";
    public static final String ENTITY_RANGE = "entity_range";

    /**
     * The value differs from ENTITY_TYPE as well: "entity_type" here versus "entitytype" there.
     */
    public static final String ENTITY_TYPE_ = "entity_type";
    public static final String TEMP_TYPE = "temp_type";
    public static final String TEMP_NUMBER = "temp_number";
    public static final String TEMP_NAME = "temp_name";
    public static final String USER_NAME = "user_name";
    public static final String ENTITY = "entity";
    public static final String ALLOCATE_ID = "allocate_id";

    public static final String SIGN_KEY = "sign_key";
    public static final String TEMP_KEY = "template";


    public static final String TYPE = "type";
    public static final String FLAG = "flag";

    /**
     * 表头
     */
    public static final String TEMPLATE_CATALOG = "templatecatalog";

    /**
     * Keys and header names pair by index: 0 is TEMP_NUMBER with getTempNumber(), 1 is TEMP_NAME
     * with getTempName(), and 2 is TEMP_TYPE with getTempType(). Reordering one list without the
     * other would put the wrong header on a column. Arrays.asList gives a fixed-size list, so add
     * throws while set writes through.
     */
    public static final List<String> TEMPLATE_SHOW_COLS = Arrays.asList(TEMP_NUMBER, TEMP_NAME, TEMP_TYPE);
    /**
     * This list is filled once at class initialization with whatever the getters return then.
     * Later getter calls load the text again, but this list keeps its first result.
     */
    public static final List<String> TEMPLATE_SHOW_COLS_NAMES = Arrays.asList(getTempNumber(), getTempName(), getTempType());
    public static final List<String> USER_SHOW_COLS = Collections.singletonList(USER_NAME);

    /**
     * Collections.singletonList is immutable, so any change throws UnsupportedOperationException.
     */
    public static final List<String> USER_SHOW_COLS_NAMES = Collections.singletonList(getUserName());
    public static final List<String> ENTITY_SHOW_COLS = Arrays.asList(ENTITY, ENTITY_RANGE);
    /**
     * This list pairs ENTITY with getEntity() and ENTITY_RANGE with getEntityRange(), in that
     * order.
     */
    public static final List<String> ENTITY_SHOW_COLS_NAMES = Arrays.asList(getEntity(), getEntityRange());
    public static final List<String> HIDE_COLS = Collections.singletonList(ALLOCATE_ID);

    /**
     * 其余
     */
    public static final String FIELD_TEMPLATE = "templateid";
    /**
     * Together with FIELD_TEMPLATE above, these repeat the values of TEMPLATE, APPLY_TEMPLATE and
     * ENTITY_ID.
     */
    public static final String FIELD_APPLY_TEMPLATE = "applytemplate";
    public static final String FIELD_ENTITY = "entityid";


    /**
     * 编码
     */
    public static String getTempNumber() {
        // Each call builds a new bridge from the default text, key TempUserPermConstant_0 and the
        // epm-eb-common group, and returns its loadKDString result. The six getters use keys _0 to
        // _5, one each.
        return new MultiLangEnumBridge("编码", "TempUserPermConstant_0", "epm-eb-common").loadKDString();
    }

    /**
     * 模板
     */
    public static String getTempName() {
        // This getter follows the same pattern with key TempUserPermConstant_1, and its result
        // fills index 1 of TEMPLATE_SHOW_COLS_NAMES.
        return new MultiLangEnumBridge("模板", "TempUserPermConstant_1", "epm-eb-common").loadKDString();
    }

    /**
     * 模板类型
     */
    public static String getTempType() {
        // This getter uses key TempUserPermConstant_2, and its result fills index 2 of
        // TEMPLATE_SHOW_COLS_NAMES, the header for TEMP_TYPE.
        return new MultiLangEnumBridge("模板类型", "TempUserPermConstant_2", "epm-eb-common").loadKDString();
    }

    /**
     * 用户组/用户
     */
    public static String getUserName() {
        // This getter uses key TempUserPermConstant_3. Its result is the only entry of
        // USER_SHOW_COLS_NAMES, the header for USER_NAME.
        return new MultiLangEnumBridge("用户组/用户", "TempUserPermConstant_3", "epm-eb-common").loadKDString();
    }

    /**
     * 组织
     */
    public static String getEntity() {
        // This getter uses key TempUserPermConstant_4, and its result heads the ENTITY column at
        // index 0 of ENTITY_SHOW_COLS_NAMES.
        return new MultiLangEnumBridge("组织", "TempUserPermConstant_4", "epm-eb-common").loadKDString();
    }

    /**
     * 组织范围
     */
    public static String getEntityRange() {
        // This getter uses key TempUserPermConstant_5, and its result heads the ENTITY_RANGE
        // column at index 1 of ENTITY_SHOW_COLS_NAMES.
        return new MultiLangEnumBridge("组织范围", "TempUserPermConstant_5", "epm-eb-common").loadKDString();
    }

}
