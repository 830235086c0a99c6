package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.shrek.service.impl.DynamicCalc;
import kd.epm.eb.common.shrek.service.impl.ShrekCube;
import kd.epm.eb.common.shrek.service.impl.ShrekDimension;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.impl.ShrekMetaData;
import kd.epm.eb.common.shrek.service.impl.StoredCalc;
import kd.epm.eb.common.shrek.service.interfaces.IDynamicCalc;
import kd.epm.eb.common.shrek.service.interfaces.IShrekCube;
import kd.epm.eb.common.shrek.service.interfaces.IShrekDimension;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;

/**
 * Shrek 服务工厂
 */
public class ShrekServiceFactory {

    /**
     * 动态计算服务
     */
    public static final IDynamicCalc DYNAMIC_CALC = new DynamicCalc();

    /**
     * 多维数据集服务类
     */
    public static final IShrekCube SHREK_CUBE = new ShrekCube();

    /**
     * 维服务类
     */
    public static final IShrekDimension SHREK_DIMENSION = new ShrekDimension();

    /**
     * 成员服务类
     */
    public static final IShrekMember SHREK_MEMBER = new ShrekMember();

    /**
     * 存储计算
     */
    public static final StoredCalc STOREDCALC = new StoredCalc();

    /**
     * 元数据服务
     */
    public static final ShrekMetaData SHREK_METADATA = new ShrekMetaData();

}
