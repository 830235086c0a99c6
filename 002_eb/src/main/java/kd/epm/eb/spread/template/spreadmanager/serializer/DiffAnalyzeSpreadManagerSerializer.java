/*
 * Writes a difference-analysis spread manager as one JSON object: scalar model settings, then
 * dimension views, the row, column and common dimensions, the row and column cell dimension
 * members, and last the book of sheets. Jackson calls serialize, which stores the generator in a
 * field and hands the same generator and provider to the sheet serializer. Every private writer
 * depends on serialize having run first, and all output goes into one stream. Because the
 * generator sits in an instance field, one instance writes one document at a time.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class DiffAnalyzeSpreadManagerSerializer extends JsonSerializer<DiffAnalyzeSpreadManager> {

	/**
	 * Set at the start of each serialize call and read by every write helper.
	 */
	private JsonGenerator jsonGenerator;

	private ESheetSerializer eSheetSerializer;

	public DiffAnalyzeSpreadManagerSerializer() {
		eSheetSerializer = new DiffESheetSerializer();
	}

	@Override
	public void serialize(DiffAnalyzeSpreadManager spreadManager, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
		this.jsonGenerator = jsonGenerator;
		this.eSheetSerializer.setJsonGenerator(jsonGenerator);
		this.eSheetSerializer.setSerializerProvider(serializerProvider);
		jsonGenerator.writeStartObject();
		jsonGenerator.writeNumberField("modelid", spreadManager.getModelid());
		jsonGenerator.writeNumberField("datasetid", spreadManager.getDatasetid());

		jsonGenerator.writeNumberField("busmodelid", spreadManager.getBusmodelid());
		jsonGenerator.writeBooleanField("hideemptyrows", spreadManager.isHideEmptyRows());
		jsonGenerator.writeNumberField("memberDisplayType", spreadManager.getMemberDisplayType());
		// A null data unit leaves the dataunit field out instead of writing JSON null.
		if (spreadManager.getDataUnit() != null) {
			jsonGenerator.writeStringField("dataunit", spreadManager.getDataUnit());
		}
		writeDimensionViews(spreadManager.getDimemsionViews());

		writeOneDimension(spreadManager.getRowDimension(), "rowDim");
		writeOneDimension(spreadManager.getColDimension(), "colDim");
		writeCommonDimension(spreadManager.getCommonDimension());
		// A null list omits its field, while an empty list still writes an empty array.
		writeCellDimMembers(spreadManager.getRowCellDimMembers(), true);
		writeCellDimMembers(spreadManager.getColCellDimMembers(), false);

		writeBook(spreadManager.getEbook());

		jsonGenerator.writeEndObject();

	}

	private void writeCommonDimension(List<Dimension> commonDimension) throws IOException {
		// A null or empty list writes no commonDim field; otherwise each dimension becomes an
		// unnamed object inside the array.
		if (commonDimension == null || commonDimension.size() <= 0) {
			return;
		}
		jsonGenerator.writeArrayFieldStart("commonDim");
		for (Dimension dimension : commonDimension) {
			this.writeOneDimension(dimension, null);
		}
		jsonGenerator.writeEndArray();
		return;
	}

	/**
	 * Given a field name, the dimension is written as a named object such as "rowDim": {...};
	 * given null, it is written as a bare object, which is how writeCommonDimension fills its
	 * array. Null string properties are left out, while seq is always written.
	 */
	private void writeOneDimension(Dimension dimension, String dimTypeString) throws IOException {
		if (dimension == null) {
			return;
		}

		List<Member> members = dimension.getMembers();

		if (dimTypeString != null) {
			jsonGenerator.writeObjectFieldStart(dimTypeString);
		} else {
			jsonGenerator.writeStartObject();
		}
		if (dimension.getNumber() != null) {
			jsonGenerator.writeStringField("number", dimension.getNumber());

		}
		if (dimension.getName() != null) {
			jsonGenerator.writeStringField("name", dimension.getName());
		}

		if (dimension.getShortNumber() != null) {
			jsonGenerator.writeStringField("shortnum", dimension.getShortNumber());
		}

		if (dimension.getMemberModel() != null) {
			jsonGenerator.writeStringField("memmodel", dimension.getMemberModel());
		}
		jsonGenerator.writeNumberField("seq", dimension.getSeq());
		// There is no mems array when there are no members. Null entries are skipped by
		// writeOneDimensionMember, so the array can be shorter than the list.
		if (members != null && members.size() > 0) {
			jsonGenerator.writeArrayFieldStart("mems");

			for (Member m : members) {
				this.writeOneDimensionMember(m);
			}
			jsonGenerator.writeEndArray();
		}

		jsonGenerator.writeEndObject();
		return;
	}

	private void writeOneDimensionMember(Member m) throws IOException {
		if (m == null) {
			return;
		}
		jsonGenerator.writeStartObject();
		if (m.getNumber() != null) {
			jsonGenerator.writeStringField("number", m.getNumber());
		}

		if (m.getLongNumber() != null) {
			jsonGenerator.writeStringField("longnum", m.getLongNumber());
		}

		if (m.getName() != null) {
			jsonGenerator.writeStringField("name", m.getName());
		}
		jsonGenerator.writeNumberField("level", m.getLevel());
		jsonGenerator.writeBooleanField("isLeaf", m.isLeaf());

		jsonGenerator.writeEndObject();
		return;
	}

	private void writeCellDimMembers(List<DiffCellDimMember> cellDimMembers, boolean isRow) throws IOException {
		if (cellDimMembers == null) {
			return;
		}

		if (isRow) {
			jsonGenerator.writeArrayFieldStart("rowCellDimMem");
		} else {
			jsonGenerator.writeArrayFieldStart("colCellDimMem");
		}
		// A null entry is kept as JSON null, so each array position still matches its index in the
		// list.
		for (DiffCellDimMember cellMemb : cellDimMembers) {
			if (cellMemb != null) {
				this.writeOneRowCellDimMember(cellMemb, false);
			} else {
				jsonGenerator.writeNull();
			}
		}

		jsonGenerator.writeEndArray();

	}

	/**
	 * isParent says whether the caller has already opened the object. The list writer passes
	 * false, so this method opens it; the parent branch opens it with writeObjectFieldStart and
	 * passes true. Either way, the final writeEndObject closes exactly one object.
	 */
	private void writeOneRowCellDimMember(DiffCellDimMember cellMemb, boolean isParent) throws IOException {
		if (cellMemb == null) {
			return;
		}
		if (!isParent) {
			jsonGenerator.writeStartObject();
		}
		if (cellMemb.getDimNumber() != null) {
			jsonGenerator.writeStringField("dimNum", cellMemb.getDimNumber());
		}

		if (cellMemb.getMemNumber() != null) {
			jsonGenerator.writeStringField("memNum", cellMemb.getMemNumber());
		}

		jsonGenerator.writeNumberField("level", cellMemb.getLevel());

		jsonGenerator.writeNumberField("gnt", cellMemb.getGroupNodeType());

		jsonGenerator.writeNumberField("drill", cellMemb.getDrill());
		jsonGenerator.writeNumberField("ti", cellMemb.getTi());

		jsonGenerator.writeBooleanField("isLeaf", cellMemb.isIsleaf());
		jsonGenerator.writeBooleanField("refreshed", cellMemb.isRefreshed());

		// Parents nest recursively: a member whose parent has its own parent yields
		// {"dimNum":...,"parent":{...,"parent":{...}}}, and each inner object is closed by its
		// recursive call.
		if (cellMemb.getParent() != null) {
			jsonGenerator.writeObjectFieldStart("parent");
			writeOneRowCellDimMember(cellMemb.getParent(), true);
		}

		jsonGenerator.writeEndObject();
	}

	private void writeDimensionViews(Map<String, Long> dimensionViews) throws IOException {
		if (dimensionViews == null || dimensionViews.isEmpty()) {
			return;
		}
		jsonGenerator.writeObjectFieldStart("dimemsionViews");
		for (Map.Entry<String, Long> dimView : dimensionViews.entrySet()) {
			// Entries with a null key or value are dropped, and each Long is written as a string,
			// so 42L becomes "42".
			if (dimView.getKey() != null && dimView.getValue() != null) {
				this.jsonGenerator.writeStringField(dimView.getKey(), String.valueOf(dimView.getValue()));
			}
		}
		jsonGenerator.writeEndObject();
	}

	private void writeBook(IEBook ebook) throws IOException {
		// Each sheet becomes one object in the book array, and the sheet serializer writes its
		// fields between the start and end written here.
		jsonGenerator.writeArrayFieldStart("book");

		for (int i = 0, sheetCount = ebook.getSheetCount(); i < sheetCount; i++) {
			jsonGenerator.writeStartObject();

			eSheetSerializer.serialize(ebook.getSheet(i));
			jsonGenerator.writeEndObject();
		}

		jsonGenerator.writeEndArray();
	}

}
