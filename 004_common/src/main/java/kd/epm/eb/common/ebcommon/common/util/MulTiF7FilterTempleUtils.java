/*
 * Builds modal FormShowParameter objects that open member-selection dialogs for a model's
 * dimension. The dimension row is read from epm_dimension by model ID and dimension number. Both
 * builders store the model ID in the caller's page cache under KEY_MODEL_ID before returning, and
 * pass the dimension's dseq to the dialog as the "dimension" custom parameter.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

import org.apache.commons.lang3.StringUtils;

public class MulTiF7FilterTempleUtils {

	/**
	 * Returns null when no dimension matches. The intercompany dimension is recognised by a
	 * case-insensitive number match and gets its own form plus a "sign" parameter. A blank caption
	 * defaults to the dimension name, and non-system dimensions get a localized prefix.
	 */
	public static FormShowParameter createMulTiF7ShowParameter(IPageCache pageCache, long model, String number, String caption){
		DynamicObject dim = getMsgByNumber(model, number);
		if(ObjectUtils.isEmpty(dim)){
			return null;
		}
		else{
			FormShowParameter para = new FormShowParameter();
			Map<String, Object> params = new HashMap<>();
			if(DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dim.getString("number"))){
				para.setFormId("eb_mulmemberf7_tem_ic");
				params.put("sign","epm_icmembertree");
			}else{
				para.setFormId("eb_mulmemberf7base_tem");
			}
			pageCache.put("KEY_MODEL_ID",String.valueOf(model));//增加模型ID
			para.getOpenStyle().setShowType(ShowType.Modal);
			params.put("dimension",dim.getString("dseq"));
			para.setCustomParams(params);

			if(StringUtils.isEmpty(caption)){
				caption = (dim.getBoolean("issysdimension")?"":ResManager.loadKDString("自定义维度_","MulTiF7FilterTempleUtils_0","epm-eb-common"))+dim.getString("name");
			}
			para.setCaption(caption);
			return para;
		}
	}

	/**
	 * Variant that opens a filter dialog. The filter map is Base64-serialized into a custom
	 * parameter next to the message and dimension number, and dseq is passed as the string form of
	 * its int value.
	 */
	public static FormShowParameter createMulTiF7FilterShowParameter(IPageCache pageCache, long model, String number, String caption, Map<String, Object> filters,String message){
		QFilter fmodelid = new QFilter("model", "=", model);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "dseq,issysdimension",new QFilter[]{fmodelid,fmodelid2});
		FormShowParameter para = new FormShowParameter();
		Map<String, Object> params = new HashMap<>();
		params.put("dimension",String.valueOf(dim.getInt("dseq")));
		pageCache.put("KEY_MODEL_ID",(model+""));//增加模型ID
		params.put("Multiple_filters", SerializationUtils.serializeToBase64(filters));
		params.put("Multiple_filters_Message",message);
		params.put("dimensionNum",number);
		para.setCustomParams(params);
		para.setFormId("bcm_mulmemberf7_filter");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCaption(caption);
		return para;
	}
	
	/**
	 * Loads the dimension fields both builders rely on. It returns the single row for the given
	 * model and number, queried by exact match on both.
	 */
	public static DynamicObject getMsgByNumber(long modelId,String number){
		String selectFields = "dseq,membermodel,id,name,number,fieldmapped,issysdimension";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = { fmodelid,fmodelid2 };
		return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
	}
}
