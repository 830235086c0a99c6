/*
 * Shared keys for the member F7 selector: page-cache keys, form control keys, query field names,
 * fixed ids, slot positions and type codes, plus two dimension-number sets filled once at class
 * load. F7TreeUtils and MemberF7Utils read the display and filter-field constants, so changing a
 * value changes the fields they read and filter on.
 */
package kd.epm.eb.common.member.f7;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 成员F7通用常量
 */
public class F7Constant {

    /**
     * Each cache key here is a distinct string; two constants with the same value would address
     * the same entry wherever both are used as keys.
     */
    public static final String F7_PARAMETER = "Member_F7_Param";
    public static final String F7_CACHE = "Member_F7_Cache";
    public static final String F7_CACHE_VERSION = "Member_F7_Cache_Version";

    /**
     * 层级树 缓存key
     */
    public static final String NODE_CACHE_SELECT = "NODE_MEMBER_CACHE_SELECT";

    /**
     * 列表区域  缓存key
     */
    public static final String LIST_CACHE_SELECT = "LIST_MEMBER_CACHE_SELECT";

    /**
     * 层级树搜索 缓存key
     */
    public static final String TREE_CACHE_SEARCH = "TREE_CACHE_SEARCH";

    /**
     * 属性树搜索 缓存key
     */
    public static final String PROPERTY_CACHE_SEARCH = "PROPERTY_CACHE_SEARCH";

    /**
     * 视图
     */
    public static final String F7_VIEW = "view";
    /**
     * Groups the view key with its panel key in one array.
     */
    public static final String[] F7_VIEW_SHOW = {"view", "viewpanel"};

    /**
     * 层级树
     */
    public static final String LEAF_TREE = "lefttree";

    /**
     * 属性树
     */
    public static final String LEAF_TREE_PROPERTY = "treeproperty";
    /**
     * Tab key that goes with the property tree key above.
     */
    public static final String LEAF_TREE_PROPERTY_AP = "tabproperty";

    /**
     * 显示禁用
     */
    public static final String CHECKBOX_SHOW_DISABLE = "cbshowdisable";
    /**
     * 包含下级
     */
    public static final String CHECKBOX_CHILDREN = "cbchildren";
    /**
     * 显示类型
     */
    public static final String COMBO_SHOW_TYPE = "showtype";

    /**
     * Combo keys for display scope and level, beside COMBO_SHOW_TYPE.
     */
    public static final String COMBO_SHOW_SCOPE = "showscope";

    public static final String COMBO_SHOW_LEVEL = "level";
    /**
     * 排除成员
     */
    public static final String CHECKBOX_EXCLUDE = "exclude";

    /**
     * 搜索列表
     */
    public static final String SEARCH_LIST = "searchlist";
    /**
     * 搜索列表上和下
     */
    public static final String SEARCH_LIST_UP = "listup";
    public static final String SEARCH_LIST_DOWN = "listdown";

    /**
     * 基础成员  列表区域
     */
    public static final String ENTRY_LIST = "billlistap";

    /**
     * 视图列表
     */
    public static final String ENTRY_VIEW_LIST = "viewmembers";

    /**
     * VAR_LIST and RANGE_LIST share the value entryentity, so both name the same entry key and
     * cannot be told apart by value.
     */
    public static final String VAR_LIST = "entryentity";


    public static final String RANGE_LIST = "entryentity";

    /**
     * 选择区域
     */
    public static final String RIGHT_F7SELECT = "rightselect";

    /**
     * 成员搜索
     */
    public static final String SEARCH_TREE = "treesearch";
    /**
     * Up and down button keys for the tree search; SEARCH_LIST and the property search each have
     * their own pair.
     */
    public static final String BTN_TREE_SEARCH_UP = "treeup";
    public static final String BTN_TREE_SEARCH_DOWN = "treedown";

    /**
     * 属性搜索
     */
    public static final String SEARCH_PROPERTY = "propertysearch";
    public static final String BTN_PROPERTY_SEARCH_UP = "propertyup";
    public static final String BTN_PROPERTY_SEARCH_DOWN = "propretydown";

    /**
     * PARENT_MEMBER is also the parent field that MemberF7Utils compares against in its
     * direct-child and sibling range filters.
     */
    public static final String BTN_SUBMIT = "btn_sure";
    public static final String BTN_CANCEL = "btncancel";
    public static final String BTN_MOVE_UP = "btn_moveup";
    public static final String BTN_MOVE_DOWN = "btn_movedown";
    public static final String BTN_REMOVE = "btn_remove";
    public static final String BTN_CLEAR_SELECTED = "btn_clearselected";
    public static final String PARENT_MEMBER = "parent";
    public static final String CHECK_BOX_FLOAT = "chkfloat";
    public static final String CHECK_BOX_ADDNEW = "chkaddnew";

    public static final String BTN_DISABLE = "btn_disable";
    public static final String BTN_ENABLE = "btn_enable";

    /**
     * 节点缓存 缓存key
     */
    public static final String CACHE_TREE_MEMBER_NODE_DATA = "CACHE_F7_TREE_MEMBER_NODE_DATA";
    /**
     * One node-cache key per tree kind, so several trees can be cached on one page without
     * overwriting each other; a key like these is what F7TreeUtils takes as cacheKey.
     */
    public static final String CACHE_TREE_VAR_NODE_DATA = "CACHE_F7_TREE_VAR_NODE_DATA";
    public static final String CACHE_TREE_PROPERTY_NODE_DATA = "CACHE_TREE_PROPERTY_NODE_DATA";

    /**
     * 层级树 所有数据
     */
    public static final String CACHE_TREE_ALL = "CACHE_TREE_ALL";

    /**
     * 层级树 已选节点
     */
    public static final String CACHE_TREE_SELECTED = "CACHE_TREE_SELECTED";

    /**
     * 列表行缓存
     */
    public static final String CACHE_LIST_ROW_INDEX = "CACHE_LIST_ROW_INDEX";

    /**
     * 维度html查询字段
     */
    public static final String DIMENSION_FIELDS = "id,name,number,membermodel,shortnumber";
    /**
     * 维度成员解决借助的id
     */
    public static final String DEFAULT_FIELD_ID = "id";
    /**
     * Alternate id field name, beside id.
     */
    public static final String DEFAULT_FIELD_M_ID = "mid";

    public static final String DEFAULT_FIELD_NUMBER = "number";

    public static final String DEFAULT_FIELD_NAME = "name";
    public static final String DEFAULT_FIELD_MEMBER_ID = "memberid";

    public static final String DEFAULT_FIELD_PARENT_ID = "pid";
    /**
     * pid is a flat field name, while parent.id reads the id through the parent reference;
     * MemberF7Utils reads parent.id from a member to build the sibling filter.
     */
    public static final String DEFAULT_FIELD_PARENT = "parent.id";

    public static final String DEFAULT_FIELD_SCOPE = "scope";
    public static final String DEFAULT_FIELD_SCOPE_LEVEL = "scopelevel";
    public static final String DEFAULT_FIELD_VIEW_ID = "viewid";

    public static final String DEFAULT_FIELD_TYPE = "type";
    public static final String DEFAULT_FIELD_USE = "use";

    public static final String DEFAULT_SOURCE_FIELD = "membersource";
    /**
     * Compared with the string 1 for detail members and 0 for non-detail members in the range
     * filters.
     */
    public static final String DEFAULT_LEAF_FIELD = "isleaf";

    /**
     * MemberF7Utils appends !% to this value in a like filter, so for longnumber A!B the pattern
     * A!B!% matches every member below B but not B itself.
     */
    public static final String DEFAULT_FIELD_LONG_NUMBER = "longnumber";

    /**
     * 属性树的属性属性
     */
    public static final String DEFAULT_FIELD_PROP_ID = "propid";
    public static final String DEFAULT_FIELD_PROP_NUMBER = "propnumber";
    public static final String DEFAULT_FIELD_PROP_NAME = "propname";
    public static final String DEFAULT_FIELD_HAS_AGG = "isagg";

    public static final String DEFAULT_FIELD_EXCLUDE = "exclude";

    public static final String DEFAULT_CAN_CHECKED = "chk";

    /**
     * 前端 长名称拼接
     */
    public static final String DEFAULT_LONG_NAME = "lna";


    /**
     * 默认的展示字段
     */
    public static final String[] DEFAULT_SHOW_FIELDS = new String[]{F7Constant.DEFAULT_FIELD_NUMBER, F7Constant.DEFAULT_FIELD_NAME};
    /**
     * Single-field variants of DEFAULT_SHOW_FIELDS; F7TreeUtils.nodeShowType picks one of the
     * three arrays by show type and reads those keys from the node data.
     */
    public static final String[] SHOW_NUMBER = new String[]{F7Constant.DEFAULT_FIELD_NUMBER};
    public static final String[] SHOW_NAME = new String[]{F7Constant.DEFAULT_FIELD_NAME};

    /**
     * 变量维度id
     */
    public static final Long VAR_TYPE_ID = 1111222233334444555L;

    /**
     * These ids are boxed Long constants, so compare them with equals; == on two Long objects
     * outside the small cached range compares references.
     */
    public static final Long MULTI_VAR_ID = 1111222233334444666L;

    public static final Long SINGLE_VAR_ID = 1111222233334444777L;
    /**
     * 属性key前缀，节点id为 property_属性id
     */
    public static final String PROPERTY_KEY = "property_";

    /**
     * Eight consecutive positions, 0 through 7, one per named field, with no value repeated.
     */
    public static final int ID_INDEX = 0;
    public static final int NUMBER_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int SCOPE_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int LONGNUMBER_INDEX = 5;
    public static final int LEVEL_INDEX = 6;
    public static final int EXCLUDE_INDEX = 7;

    /**
     * One-letter type codes, each distinct.
     */
    public static final String TYPE_INDEX_MEMBER = "A";
    public static final String TYPE_INDEX_VAR = "B";
    public static final String TYPE_INDEX_PROPERTY = "C";

    /**
     * 只展示简单number的维度
     */
    public static final Set<String> SHOW_SIMPLE_NAME_DIMS = new HashSet<>();

    static {
        // Filled once by this static initializer when the class loads; the set holds dimension
        // numbers, not ids.
        SHOW_SIMPLE_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
        SHOW_SIMPLE_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
    }

    /**
     * Starts with the same two dimension numbers as SHOW_SIMPLE_NAME_DIMS but is a separate set,
     * so adding to one does not change the other.
     */
    public static final Set<String> SHOW_NAME_DIMS = new HashSet<>();

    static {
        SHOW_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
        SHOW_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
    }
}
