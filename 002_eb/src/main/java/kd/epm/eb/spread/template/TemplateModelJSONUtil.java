/*
 * Serializes a template model into one string made of two marked parts: a JSON map from each
 * interface to the concrete class found for it while reflecting over the object graph, then the
 * model's own JSON. Each part is wrapped in literal markers so that two regexes can cut it back
 * out. Parsing reverses this. Both parts are extracted and the class names are resolved into an
 * ITemplateParseConfig that fastjson uses to pick implementations. If the input has no
 * classNameMap marker, it is passed to FixtemplateSerializerUtil instead. After parsing, missing
 * row and column headers are rebuilt from the area's dimensions.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.spring.PropertyPreFilters;
import com.alibaba.fastjson.util.IdentityHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.utils.DimPropertyHelper;

public class TemplateModelJSONUtil {

    @SuppressWarnings("all")
    // 缓存转存 对象类型key 对应的实现类 类型parse
    private static final Pattern CLASS_NAME_MAP_PATTERN =
            Pattern.compile("\"classNameMap\":\"(.+?)\"classNameMap");

    @SuppressWarnings("all")
    // 缓存转存 templateModel 封装类parse
    private static final Pattern ITEMPLATEMODEL_PATTERN =
            Pattern.compile("\"iTemplateModel\":\"(.+?)\"iTemplateModel");

    /**
     * fastjson's global deserializer registry; a class that already has an entry here is not
     * recorded as an implementation in getObjectClassType.
     */
    public static final IdentityHashMap<Type, ObjectDeserializer> IDENTITY_HASH_MAP = ParserConfig.getGlobalInstance()
            .getDerializers();

    /**
     * Produces `"classNameMap":"<map json>"classNameMap"iTemplateModel":"<model
     * json>"iTemplateModel`, the exact shape that the two patterns above and parseITemplateModel
     * expect.
     */
    public static String toJSONString(ITemplateModel iTemplateModel) {

        if (Objects.isNull(iTemplateModel)) {
            throw new NullPointerException("iTemplateModel is null");
        }

        // Key is an interface and value is the class that implements it; each value also marks a
        // class as already walked.
        HashMap<Class, Class> classNameMap = new HashMap<>(16);
        getObjectClassType(iTemplateModel, classNameMap);
        // 获取类型映射的json字符串
        String classNameMapJson = JSON.toJSONString(classNameMap);
        String classNameMapJsonString = "\"classNameMap\":\"" + classNameMapJson + "\"classNameMap";

        // 过滤传输到前端的部分字段
        PropertyPreFilters filters = new PropertyPreFilters();
        // These three properties are left out only by this overload; toJSONString(Object)
        // serializes every property.
        PropertyPreFilters.MySimplePropertyPreFilter excludefilter = filters.addFilter();
        excludefilter.addExcludes("quoteMembers", "quoteMembersWithScope", "mdxNumber");

        // json序列化，忽略空字段key-value
        String iTemplateModelJson = JSON.toJSONString(iTemplateModel, excludefilter, new SerializerFeature[0]);
        String iTemplateModelJsonString = "\"iTemplateModel\":\"" + iTemplateModelJson + "\"iTemplateModel";

        return classNameMapJsonString + iTemplateModelJsonString;
    }

    /**
     * Returns null for null or empty input; a classNameMap marker anywhere in the text selects the
     * marked format.
     */
    public static ITemplateModel parseITemplateModel(String jsonString) {

        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        ITemplateModel templateModel = null;
        if (jsonString.contains("classNameMap")) {
            // 获取类型映射的json字符串
            String classNameMapJson = getClassNameMapJsonString(jsonString);
            // 获取封装类的json字符串
            String iTemplateModelJson = getiTemplateModelJsonString(jsonString);

            // Keys and values here are class-name strings, resolved later by Class.forName.
            HashMap classNameMap = JSON.parseObject(classNameMapJson, HashMap.class);
            // These two fixed mappings replace any implementation recorded for these interfaces.
            classNameMap.put("kd.epm.eb.spread.template.dimension.IDimensionMember",
                    "kd.epm.eb.spread.template.dimension.DefaultDimMember");
            classNameMap.put("kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry",
                    "kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry");
            ITemplateParseConfig iTemplateParseConfig = initITemplateParseConfigClassNameMap(classNameMap);

            templateModel =
                    JSON.parseObject(iTemplateModelJson, ITemplateModel.class, iTemplateParseConfig,
                            JSON.DEFAULT_PARSER_FEATURE);

            // On a Proxy result, class names under kd.epm.eb.business.template are rewritten to
            // kd.epm.eb.spread.template and the model is parsed again; the new map is rebuilt from
            // the rewritten JSON, so the two fixed mappings added above are not in it.
            if (templateModel instanceof Proxy) {
                // 代理类要转换一次
                classNameMapJson = classNameMapJson.replaceAll("kd.epm.eb.business.template", "kd.epm.eb.spread.template");
                classNameMap = JSON.parseObject(classNameMapJson, HashMap.class);
                iTemplateParseConfig = initITemplateParseConfigClassNameMap(classNameMap);
                templateModel = JSON.parseObject(iTemplateModelJson, ITemplateModel.class, iTemplateParseConfig,
                        JSON.DEFAULT_PARSER_FEATURE);
            }

            // Runs on both parse paths of the marked format, so a model whose stored headers are
            // empty still gets headers.
            afterParseObject(templateModel);
        } else {
            // 转换前版本 模板格式
            templateModel = FixtemplateSerializerUtil.read(jsonString);
        }
        return templateModel;
    }

    /**
     * For row and column separately, fills headers only when they are null or empty and dimensions
     * exist. Each dimension adds one "Dimension" header, then one "Property" header per property
     * entry. Example: dims [Entity with P1, P2; Account] give Entity, P1, P2, Account.
     */
    private static void afterParseObject(ITemplateModel templateModel) {
        IAreaRangeEntry areaRangeEntry = templateModel == null ? null : templateModel.getAreaRangeEntry();
        if (areaRangeEntry == null) {
            return;
        }
        if ((areaRangeEntry.getRowHeaders() == null || areaRangeEntry.getRowHeaders().isEmpty()) && areaRangeEntry.getRowdimensions() != null) {
            List<IHeaderInfo> headerInfos = new ArrayList<>(16);
            // The empty list is handed to the setter first and filled afterwards by the forEach
            // below.
            areaRangeEntry.setRowHeaders(headerInfos);
            areaRangeEntry.getRowdimensions().forEach(d -> {
                headerInfos.add(new HeaderInfo("Dimension", d.getNumber()));
                if (d.getPropertyEntries() != null && d.getPropertyEntries().size() > 0) {
                    d.getPropertyEntries()
                            .forEach(p -> headerInfos.add(new HeaderInfo(p.getId(), p.getNumber(), p.getName(), "Property",
                                    d.getNumber(), DimPropertyHelper.getPropertySign(p.getNumber(), p.getDseq() + "", "t"))));
                }
            });
        }
        if ((areaRangeEntry.getColHeaders() == null || areaRangeEntry.getColHeaders().isEmpty()) && areaRangeEntry.getColdimensions() != null) {
            List<IHeaderInfo> headerInfos = new ArrayList<>(16);
            areaRangeEntry.setColHeaders(headerInfos);
            areaRangeEntry.getColdimensions().forEach(d -> {
                headerInfos.add(new HeaderInfo("Dimension", d.getNumber()));
                if (d.getPropertyEntries() != null && d.getPropertyEntries().size() > 0) {
                    d.getPropertyEntries()
                            .forEach(p -> headerInfos.add(new HeaderInfo(p.getId(), p.getNumber(), p.getName(), "Property",
                                    d.getNumber(), DimPropertyHelper.getPropertySign(p.getNumber(), p.getDseq() + "", "t"))));
                }
            });
        }
    }

    /**
     * Recursive walk that fills classNameMap. Scalars, strings, dates and enums stop the walk. For
     * a List or Set only the first element is inspected, while a Map has every key and value
     * inspected. Any other object records each directly implemented interface and then recurses
     * into its declared field values.
     */
    private static void getObjectClassType(Object obj, HashMap<Class, Class> classNameMap) {
        if (Objects.isNull(obj)) {
            return;
        }
        Class<?> aClass = obj.getClass();
        // A class that is already recorded has been walked before, so it is not walked again.
        for (Class clazz : classNameMap.values()) {
            if (aClass.equals(clazz)) {
                return;
            }
        }
        if (isPrimitive(aClass)) {
            // 判断父类是否是list，自定义的类不可能是这三种类型
            if (List.class.isAssignableFrom(aClass)) {
                List list = (List)obj;
                if (list.size() > 0) {
                    Object first = list.get(0);
                    getObjectClassType(first, classNameMap);
                }
            } else if (Set.class.isAssignableFrom(aClass)) {
                Set set = (Set)obj;
                if (set.size() > 0) {
                    Object first = set.iterator().next();
                    getObjectClassType(first, classNameMap);
                }
            } else if (Map.class.isAssignableFrom(aClass)) {
                Map map = (Map)obj;
                if (map.size() > 0) {
                    for (Object key : map.keySet()) {
                        getObjectClassType(key, classNameMap);
                    }
                    for (Object value : map.values()) {
                        getObjectClassType(value, classNameMap);
                    }
                }
            } else {
                // 自定义的类，遍历类装配的属性
                for (Class<?> anInterface : aClass.getInterfaces()) {
                    // The first class seen for an interface wins; a class with a registered
                    // fastjson deserializer records nothing.
                    if (Objects.isNull(classNameMap.get(anInterface)) && Objects.isNull(IDENTITY_HASH_MAP.get(aClass))) {
                        classNameMap.put(anInterface, aClass);
                    }
                }
                // Only declared fields are read, not inherited ones. Only classes recorded in the
                // map are guarded against being walked again.
                Field[] declaredFields = aClass.getDeclaredFields();
                for (Field declaredField : declaredFields) {
                    ReflectionUtils.makeAccessible(declaredField);
                    try {
                        Object fieldValue = declaredField.get(obj);
                        getObjectClassType(fieldValue, classNameMap);
                    } catch (IllegalAccessException ignored) {}
                }
            }
        }
    }

    /**
     * True means the object must be walked further. False is returned for primitives, their
     * wrappers, BigInteger, BigDecimal, String, the listed date and time classes, and enums.
     */
    private static boolean isPrimitive(Class<?> clazz) {
        // java中的包装对象与基础类型
        return !clazz.isPrimitive() && !(clazz == Boolean.class) && !(clazz == Character.class) && !(clazz == Byte.class)
                && !(clazz == Short.class) && !(clazz == Integer.class) && !(clazz == Long.class) && !(clazz == Float.class)
                && !(clazz == Double.class) && !(clazz == BigInteger.class) && !(clazz == BigDecimal.class)
                && !(clazz == String.class) && !(clazz == Date.class) && !(clazz == java.sql.Date.class)
                && !(clazz == Time.class) && !(clazz == Timestamp.class) && !clazz.isEnum();
    }

    /**
     * The reluctant group captures the text from just after the opening marker up to the first
     * following `"classNameMap`. A missing marker raises NullPointerException with a localized
     * message rather than returning null.
     */
    private static String getClassNameMapJsonString(String jsonString) {
        Matcher classNameMapMatcher = CLASS_NAME_MAP_PATTERN.matcher(jsonString);
        if (classNameMapMatcher.find()) {
            return classNameMapMatcher.group(1);
        }
        throw new NullPointerException(ResManager.loadKDString("jsonString格式有误，无法找到classNameMap格式串", "TemplateModelJSONUtil_0",
                "epm-eb-business", new Object[0]));
    }

    private static String getiTemplateModelJsonString(String jsonString) {
        Matcher iTemplateModelMatcher = ITEMPLATEMODEL_PATTERN.matcher(jsonString);
        if (iTemplateModelMatcher.find()) {
            return iTemplateModelMatcher.group(1);
        }
        throw new NullPointerException(ResManager.loadKDString("jsonString格式有误，无法找到iTemplateModel格式串", "TemplateModelJSONUtil_1",
                "epm-eb-business", new Object[0]));
    }

    /**
     * Names that Class.forName cannot load are dropped, so their interfaces fall back to
     * fastjson's default handling.
     */
    private static ITemplateParseConfig initITemplateParseConfigClassNameMap(HashMap classNameMap) {
        ITemplateParseConfig iTemplateParseConfig = new ITemplateParseConfig();
        for (Object entry : classNameMap.entrySet()) {
            try {
                Class<?> keyClass = Class.forName((String)((Map.Entry)entry).getKey());
                Class<?> valueClass = Class.forName((String)((Map.Entry)entry).getValue());
                iTemplateParseConfig.getClassNameMap().put(keyClass, valueClass);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return iTemplateParseConfig;
    }

    /**
     * 对象序列化
     */
    public static String toJSONString(Object obj) {
        if (Objects.isNull(obj)) {
            throw new NullPointerException("iTemplateModel is null");
        }
        HashMap<Class, Class> classNameMap = new HashMap<>(16);
        getObjectClassType(obj, classNameMap);
        // 获取类型映射的json字符串
        String classNameMapJson = JSON.toJSONString(classNameMap);
        String classNameMapJsonString = "\"classNameMap\":\"" + classNameMapJson + "\"classNameMap";

        // json序列化，忽略空字段key-value
        String iTemplateModelJson = JSON.toJSONString(obj);
        String iTemplateModelJsonString = "\"iTemplateModel\":\"" + iTemplateModelJson + "\"iTemplateModel";

        return classNameMapJsonString + iTemplateModelJsonString;
    }

}
