package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertSchemeVo {
}
