package kd.epm.eb.common.utils.obj;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 对象过滤工具类
 *
 */
public class ObjectUtils {

    /**
     * 过滤对象数据
     *
     * @param model 对象
     * @param filters 过滤规则集合
     * @param createNew true=复制一个新的对象实例进行处理；false=直接使用对象进行处理。
     * @return 修改后的业务对象数据
     */
    public static DynamicObject filterObject(DynamicObject model, QFilter[] filters,
            boolean createNew) {
        // A new filter per call, since ObjectFilter keeps per-call property state.
        ObjectFilter filter = new ObjectFilter();
        return filter.filterObject(model, filters, createNew);
    }

    /**
     * 将对象转为map列表
     *
     * @param model 对象
     * @param props 指定要转换到的字段列表
     * @return 带赋值的map
     */
    public static List<Map<String, Object>> toMap(DynamicObject model, String[] props) {
        // A new converter per call, since ObjectValueToMap keeps per-call state and error
        // messages.
        ObjectValueToMap obj2Map = new ObjectValueToMap();
        return obj2Map.execute(model, props);
    }
}
