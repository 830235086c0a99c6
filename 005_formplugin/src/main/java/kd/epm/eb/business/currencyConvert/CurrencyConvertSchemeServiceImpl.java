/*
 * Loads currency conversion schemes by id in one query and turns each row into a
 * CurrencyConvertSchemeVo.
 */
package kd.epm.eb.business.currencyConvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 货币折算方案查询服务.
 */
public class CurrencyConvertSchemeServiceImpl {

    public static final String SCHEME_ENTITY = "eb_currencyconvertschem";

    /**
     * Fields selected for each scheme, with currencyraw and currencyrate read as the number of the
     * referenced record; CurrencyConvertSchemeVo.of receives rows holding these fields.
     */
    public static final String SCHEME_FIELDS = "id,number,name,model,currencyraw.number,currencyrate.number,begindate,enddate,paritiesprecision,paritiesoverturn";

    private static final CurrencyConvertSchemeServiceImpl INSTANCE = new CurrencyConvertSchemeServiceImpl();

    private CurrencyConvertSchemeServiceImpl() {
    }

    public static CurrencyConvertSchemeServiceImpl getInstance() {
        return INSTANCE;
    }

    public List<CurrencyConvertSchemeVo> getSchemeVoByIds(Collection<String> schemeIds) {
        List<CurrencyConvertSchemeVo> result = new ArrayList<>(16);
        // A null or empty id collection returns an empty list without querying.
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(schemeIds.size());
        for (String schemeId : schemeIds) {
            // Ids arrive as strings and are converted with IDUtils.toLong for the in filter.
            ids.add(IDUtils.toLong(schemeId));
        }
        // A single in query fetches all schemes. An id with no scheme yields no entry, and the
        // result follows the order of the returned rows rather than that of schemeIds.
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME_ENTITY, SCHEME_FIELDS,
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject scheme : schemes) {
            result.add(CurrencyConvertSchemeVo.of(scheme));
        }
        return result;
    }
}
