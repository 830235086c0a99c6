/*
 * Writes a MultiAreaManager as one JSON object whose keys FixMulAreaManagerDeserializer reads
 * back. serialize stores the generator in a field that all the private write helpers share. It
 * then emits the range, start point, area index, page-view members, column and row partition data
 * with their headers, area data, the delete and update lists, floatOnWhere, cell properties and
 * two flags. The nested area sheet is written by an ESheetSerializer that receives its generator
 * and provider only through seteSheetSerializerInfo, so the sheet output goes wherever that
 * generator points.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetSerializer;

public class FixMultiAreaManagerSerializer extends JsonSerializer<MultiAreaManager>{
	
	/**
	 * Set on each serialize call and used by every helper, so one instance writes one object at a
	 * time.
	 */
	private JsonGenerator jsonGenerator;
	
	/**
	 * Kept across calls. serialize never hands it the generator; only seteSheetSerializerInfo
	 * does.
	 */
	private ESheetSerializer eSheetSerializer=new ESheetSerializer();

	/**
	 * 设置内层sheet序列化器使用的生成器和提供者
	 */
	public void seteSheetSerializerInfo(JsonGenerator jsonGenerator, SerializerProvider serializerProvider){
		eSheetSerializer.setJsonGenerator(jsonGenerator);
		eSheetSerializer.setSerializerProvider(serializerProvider);
	}
	
	@Override
	public void serialize(MultiAreaManager multiAreaManager, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
		this.jsonGenerator = jsonGenerator;

		jsonGenerator.writeStartObject();
		// 区域range
		writeAreaRange(multiAreaManager.getAreaRange());
		// A null start point or area index is written as the text null, and the deserializer reads
		// that text back unchanged.
		jsonGenerator.writeStringField("startpoint", multiAreaManager.getStartpoint() == null ? "null" : multiAreaManager.getStartpoint());
		jsonGenerator.writeStringField("areaIndex", multiAreaManager.getAreaIndex()==null?"null":multiAreaManager.getAreaIndex());
		// 底层的pageview维度信息
		writeAreaPageViewDimMembs(multiAreaManager.getAreaPageViewDims());
		// 区域列分割
		writePartitionDimMembs(multiAreaManager.getColpartitionDimMems(), false);
		// coldims
		writeStringCollection("coldims", multiAreaManager.getColpartitionDims());
		// colheaders
		if (multiAreaManager.getColHeaders() != null) {
			// Headers are JSON-encoded into a string value, which is why the reader parses the
			// text a second time. The key is omitted when the headers are null.
			jsonGenerator.writeStringField("colheaders",SerializationUtils.toJsonString(multiAreaManager.getColHeaders()));
		}
		// The row block is always written, even as an empty array, because writePartitionDimMembs
		// opens the field unconditionally.
		writePartitionDimMembs(multiAreaManager.getRowpartitionDimMems(), true);
		// rowdims
		writeStringCollection("rowdims", multiAreaManager.getRowpartitionDims());
		// rowheaders
		if (multiAreaManager.getRowHeaders() != null) {
			jsonGenerator.writeStringField("rowheaders",SerializationUtils.toJsonString(multiAreaManager.getRowHeaders()));
		}

		writeAreaData(multiAreaManager.getData());
		writeStringCollection("delData", multiAreaManager.getToDeleteData());
		writeStringCollection("uptData", multiAreaManager.getUpdatedData());
		// floatOnWhere
		jsonGenerator.writeNumberField("floatOnWhere",multiAreaManager.getFloatonWhere());
		//单元格属性
		String propertysJsonStr="";
		Map<String, List<PropertyObj>>  dimPropertys = multiAreaManager.getDimPropertys();
		if(dimPropertys != null && dimPropertys.size() > 0){
			propertysJsonStr=SerializationUtils.toJsonString(dimPropertys);
		}
		jsonGenerator.writeStringField("DimPropertys", propertysJsonStr);
		jsonGenerator.writeBooleanField("userStyle", multiAreaManager.isUserStyle());
		jsonGenerator.writeBooleanField("hasCellHyperLinkInfo", multiAreaManager.isHasCellHyperLinkInfo());

		jsonGenerator.writeEndObject();
	}

	
	/**
	 * A null range omits areaRange entirely, and the reader turns that back into a null
	 * RangeModel.
	 */
	private void writeAreaRange(RangeModel areaRange) throws IOException {

		if (areaRange != null) {
			jsonGenerator.writeObjectFieldStart("areaRange");
			jsonGenerator.writeNumberField("pos_sx", areaRange.getX_start());
			jsonGenerator.writeNumberField("pos_ex", areaRange.getX_end());
			jsonGenerator.writeNumberField("pos_sy", areaRange.getY_start());
			jsonGenerator.writeNumberField("pos_ey", areaRange.getY_end());
			jsonGenerator.writeEndObject();
		}

	}

	/**
	 * Writes nothing for a null or empty map. Otherwise each entry becomes a nested object, keyed
	 * by the map key, holding number and leaf, which is the layout readAPVDims expects.
	 */
	private void writeAreaPageViewDimMembs(Map<String, PageViewDimMember> pageViewDims) throws IOException {
		if(pageViewDims != null && !pageViewDims.isEmpty()) {
			jsonGenerator.writeObjectFieldStart("APVDimMembs");
			PageViewDimMember member = null;
			for(Map.Entry<String, PageViewDimMember> dimMemb : pageViewDims.entrySet()) {
				jsonGenerator.writeObjectFieldStart(dimMemb.getKey());
				member = dimMemb.getValue();
				jsonGenerator.writeStringField("number", member.getNumber());
				jsonGenerator.writeBooleanField("leaf", member.isIsleaf());
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndObject();
		}
	}

	/**
	 * Writes colMembs or rowMembs as an array of arrays, one inner array per partition line; a
	 * null or empty inner list becomes an empty array. A null member becomes {"number":""} to keep
	 * its position, and a null member number omits the key; the reader maps both cases back to
	 * null. The cast below requires that isMetric is true only for MetricCellDimMember instances.
	 */
	private void writePartitionDimMembs(List<List<CellDimMember>> partitionDimMembs, boolean isRow) throws IOException{
		if(!isRow) {
			jsonGenerator.writeArrayFieldStart("colMembs");
		}
		else {
			jsonGenerator.writeArrayFieldStart("rowMembs");
		}
		if(partitionDimMembs != null && !partitionDimMembs.isEmpty()) {
			for(List<CellDimMember> cellMembs : partitionDimMembs) {
				jsonGenerator.writeStartArray();
				if(cellMembs != null && !cellMembs.isEmpty()) {
					for(CellDimMember cellMemb : cellMembs) {
						jsonGenerator.writeStartObject();
						if(cellMemb != null) {
							jsonGenerator.writeBooleanField("leaf", cellMemb.isIsleaf());
							if(cellMemb.getDimMemberNumber() != null) {
								jsonGenerator.writeStringField("number", cellMemb.getDimMemberNumber());
							}
							jsonGenerator.writeBooleanField("isMetric", cellMemb.isMetric());
							jsonGenerator.writeBooleanField("isProperty", cellMemb.isProperty());
							if (cellMemb.isMetric()) {
								MetricCellDimMember metriccell = (MetricCellDimMember) cellMemb;
								if(metriccell.getDatatype() != null) {
									jsonGenerator.writeNumberField("datatype", metriccell.getDatatype());
								}
								if(metriccell.getDecimalnum() != null) {
									jsonGenerator.writeStringField("decimalnum", metriccell.getDecimalnum());
								}
								if(metriccell.getSign() != null) {
									jsonGenerator.writeStringField("sign", metriccell.getSign());
								}
							} 
						}
						else {
							jsonGenerator.writeStringField("number","");
						}
						jsonGenerator.writeEndObject();
					}
				}
				jsonGenerator.writeEndArray();
			}
		}
		jsonGenerator.writeEndArray();
	}
	
	
	/**
	 * Opens areaData as an object, lets the inner sheet serializer fill in its fields, then closes
	 * it.
	 */
	private void writeAreaData(MultiAreaManager.AreaDataInfo areaDataInfo) throws IOException {
		jsonGenerator.writeObjectFieldStart("areaData");
		eSheetSerializer.serialize(areaDataInfo.getDataSheet());
		jsonGenerator.writeEndObject();
	}

	/**
	 * Always writes the key, and a null collection gives an empty array. Output follows the
	 * collection's iteration order, so HashSet contents such as delData come out in no fixed
	 * order.
	 */
	private void writeStringCollection(String fieldKey, Collection<String> collection) throws IOException {
		jsonGenerator.writeArrayFieldStart(fieldKey);
		if(collection != null) {
			for(String str : collection) {
				jsonGenerator.writeString(str);
			}
		}
		jsonGenerator.writeEndArray();
	}


}
