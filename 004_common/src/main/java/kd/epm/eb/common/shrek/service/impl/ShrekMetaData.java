/*
 * Sends metadata lookups to the OLAP store as named function commands on the given connection.
 * Each public method first checks the connection and cube name with the default checks inherited
 * from IShrekVerify. It then packs its arguments as string entries in a PropertyBag, wraps them in
 * a FunctionCommandInfo and runs that through OlapCommand.executeFunction. getProperties builds on
 * getMetaData: it reads the "children" entry of the returned bag and splits it into a set of
 * non-blank names. No state is kept between calls, so the methods can be called in any order.
 */
package kd.epm.eb.common.shrek.service.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.shrek.service.interfaces.IShrekVerify;
import kd.epm.eb.common.utils.StringUtils;

public class ShrekMetaData implements IShrekVerify {

    /**
     *
     * @param cubeName 立方体名称
     * @param children 结构体关系
     * @return
     */
    public PropertyBag exitCube(OlapConnection conn, String cubeName, boolean children) {
        // verify throws NullPointerException for a null connection and verifyCube throws for a
        // blank cube name, so no command is built from bad input.
        verify(conn);
        verifyCube(cubeName);
        PropertyBag property = new PropertyBag();
        // The cube name itself is sent as the "path" and no "cubeName" entry is set, unlike
        // getMetaData, so the lookup starts at the cube.
        property.set("path", cubeName);
        // The flag travels as the text "true" or "false", like every other entry placed in the bag
        // here.
        property.set("children", String.valueOf(children));
        FunctionCommandInfo fc = new FunctionCommandInfo("getMetadataNames", property);
        OlapCommand command = new OlapCommand(conn, fc);
        return command.executeFunction();
    }

    /**
     * 获取元数据名称
     * @param conn
     * @param cubeName
     * @param path
     * @param children
     * @return
     */
    public PropertyBag getMetaData(OlapConnection conn, String cubeName, String path, boolean children) {
        verify(conn);
        verifyCube(cubeName);
        PropertyBag property = new PropertyBag();
        property.set("cubeName", cubeName);
        // A null or empty path is sent as "", so the command always carries a "path" entry.
        if(StringUtils.isNotEmpty(path)) {
            property.set("path", path);
        }else {
            property.set("path", "");
        }

        property.set("children", String.valueOf(children));
        FunctionCommandInfo fc = new FunctionCommandInfo("getMetadataNames", property);
        OlapCommand command = new OlapCommand(conn, fc);
        return command.executeFunction();
    }

    /**
     * 获取元数据属性信息
     * @param conn
     * @param cubeName
     * @param path 维度@成员@属性组   1. 维度@成员   返回属性组  2. 维度@成员@属性组  返回属性 3.维度   返回成员
     * @param children 是否包含子级
     * @return
     */
    public Set<String> getProperties(OlapConnection conn, String cubeName, String path, boolean children) {
        verify(conn);
        verifyCube(cubeName);
        // Only a null path is rejected; an empty path passes and is sent as "" by getMetaData.
        verifyPath(path);
        String metas;
        PropertyBag metaData = getMetaData(conn, cubeName, path, children);
        metas = metaData.get("children");
        String[] split;
        // The platform separator is tried first, with a fallback to "\n". For example, on Windows
        // a reply "a\nb" contains no "\r\n", so it is split on "\n" into "a" and "b".
        if (metas.contains(System.lineSeparator())) {
            split = metas.split(System.lineSeparator());
        } else {
            split = metas.split("\n");
        }
        // Blank pieces such as the empty string after a trailing line break are dropped, and
        // repeated names collapse into one entry of the set.
        return Arrays.stream(split).filter(org.apache.commons.lang3.StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    /**
     * 获取因子信息
     * 如果存在因子信息则存在多条数据，以@分割，需要客户端框架进行二次筛选及排序
     * @param conn 立方体连接对象
     * @param cubeName 模型编码
     * @param dimNumber 维度编码
     * @param memberNumber 成员编码
     * @return
     */
    public PropertyBag getFactors(OlapConnection conn, String cubeName, String dimNumber, String memberNumber){
        verify(conn);
        verifyCube(cubeName);
        PropertyBag property = new PropertyBag();
        property.set("cubeName", cubeName);
        // The member is addressed as dimension and member joined by "@"; for example "Account" and
        // "A1" give the path "Account@A1".
        property.set("path", dimNumber+"@"+memberNumber);
        FunctionCommandInfo fc = new FunctionCommandInfo("getFactors", property);
        OlapCommand command = new OlapCommand(conn, fc);
        return command.executeFunction();
    }

}
