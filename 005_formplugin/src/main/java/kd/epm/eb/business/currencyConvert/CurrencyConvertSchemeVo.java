/*
 * Holds one currency conversion scheme read from a DynamicObject and turns a stored exchange
 * parity into the multiplier used for conversion. The static factory copies every field once, the
 * getters expose them read-only, and toRate applies the scheme's precision and inversion settings.
 */
package kd.epm.eb.business.currencyConvert;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 货币折算方案（eb_currencyconvertschem）.
 */
public class CurrencyConvertSchemeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Long modelId;

    /**
     * 源币种编码.
     */
    private String currencyRaw;

    /**
     * 目标币种编码.
     */
    private String currencyRate;

    private Date beginDate;

    private Date endDate;

    private int paritiesPrecision;

    private boolean paritiesOverturn;

    /**
     * Reads the currency references through their number sub-property, so currencyRaw and
     * currencyRate hold currency codes, not ids. It expects the given object to carry all ten
     * properties loaded.
     */
    public static CurrencyConvertSchemeVo of(DynamicObject scheme) {
        CurrencyConvertSchemeVo vo = new CurrencyConvertSchemeVo();
        vo.id = scheme.getLong("id");
        vo.number = scheme.getString("number");
        vo.name = scheme.getString("name");
        vo.modelId = scheme.getLong("model");
        vo.currencyRaw = scheme.getString("currencyraw.number");
        vo.currencyRate = scheme.getString("currencyrate.number");
        vo.beginDate = scheme.getDate("begindate");
        vo.endDate = scheme.getDate("enddate");
        vo.paritiesPrecision = scheme.getInt("paritiesprecision");
        vo.paritiesOverturn = scheme.getBoolean("paritiesoverturn");
        return vo;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getCurrencyRaw() {
        return currencyRaw;
    }

    public String getCurrencyRate() {
        return currencyRate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getParitiesPrecision() {
        return paritiesPrecision;
    }

    public boolean isParitiesOverturn() {
        return paritiesOverturn;
    }

    /**
     * 按精度换算汇率；翻转比例时取倒数.
     */
    public BigDecimal toRate(BigDecimal parities) {
        // A null or zero parity yields zero rather than failing, which also keeps the inversion
        // below from dividing by zero.
        if (parities == null || parities.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // A precision of zero or less falls back to ten decimal places.
        int scale = paritiesPrecision > 0 ? paritiesPrecision : 10;
        // Example: parity 8 with inversion gives 1/8 = 0.1250000000 at the default scale, and
        // parity 7.12345 with precision 2 and no inversion gives 7.12.
        if (paritiesOverturn) {
            return BigDecimal.ONE.divide(parities, scale, BigDecimal.ROUND_HALF_UP);
        }
        return parities.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }
}
