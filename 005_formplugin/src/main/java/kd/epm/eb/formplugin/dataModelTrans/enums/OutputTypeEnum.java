/*
 * Each constant fixes its code and three flags when it is declared. The flags are read
 * independently, so MAINSUB_PARTIAL has both the main/sub and the partial behavior. In every
 * constant, specialFilter has the same value as mainSubModel.
 */
package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * 模型传输（导出）的类型。code 为传给 {@link kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum} 的传输类型：
 * 主子模型类型只传输标为主子模型的表单；部分导出只导出选中的对象；特殊过滤类型对主子模型的数据加额外过滤。
 */
public enum OutputTypeEnum {
    /** 整个体系导出 */
    DEFAULT(0, false, false, false),
    /** 主子模型（子模型创建、同步） */
    MAINSUB(1, true, false, true),
    /** 部分导出 */
    PARTIAL(2, false, true, false),
    /** 主子模型部分导出 */
    MAINSUB_PARTIAL(3, true, true, true);

    /**
     * Lookup goes by this field, not by ordinal, so reordering the constants does not change their
     * codes.
     */
    private final int code;
    private final boolean mainSubModel;
    private final boolean partial;
    private final boolean specialFilter;

    OutputTypeEnum(int code, boolean mainSubModel, boolean partial, boolean specialFilter) {
        this.code = code;
        this.mainSubModel = mainSubModel;
        this.partial = partial;
        this.specialFilter = specialFilter;
    }

    public int getCode() {
        return code;
    }

    public boolean isMainSubModel() {
        return mainSubModel;
    }

    public boolean isPartial() {
        return partial;
    }

    public boolean isSpecialFilter() {
        return specialFilter;
    }

    /**
     * 按 code 找类型，找不到时为整个体系导出
     */
    public static OutputTypeEnum values(int code) {
        // Scans the four constants in order; code 3 returns MAINSUB_PARTIAL, while a code such as
        // 7 or -1 matches none and falls through.
        for (OutputTypeEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return DEFAULT;
    }
}
