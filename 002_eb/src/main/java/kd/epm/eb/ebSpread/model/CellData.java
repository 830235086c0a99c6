/*
 * Wraps one cell's value as a Variant, with custom deserialization and a JSON rendering of the raw
 * value.
 */
package kd.epm.eb.ebSpread.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.util.JSonUtils;

public class CellData implements Serializable{

	private static final long serialVersionUID = 1L;
	private Variant value;// 单元格值
	
	public CellData()
	{
		this.value = new Variant();
	}
	
	public CellData(Variant value)
	{
		this.value = value;
	}
	
	public Variant getData() {
		return value;
	}

	public void setData(Variant value) {
		this.value = value;
	}
	
	/**
	 * Reads one object and wraps it in a new Variant when it is not already one, so a stream
	 * holding a plain value still loads.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		Object val = in.readObject();
		if(!(val instanceof Variant))
		{
			this.value = new Variant(val);
		}
		else
		{
			this.value = (Variant)val;
		}
	}
	
	public String toJSon()
	{
		StringBuilder json = new StringBuilder();
		json.append(JSonUtils.toJSON("value", this.value.getValue())).append("");
		return json.toString();
	}
	
	public String toString()
	{
		return "value="+value;
	}

}
