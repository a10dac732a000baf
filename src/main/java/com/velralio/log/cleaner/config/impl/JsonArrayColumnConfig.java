/*
 * A column that reads a JSON array from one field. From each element it collects the value at a
 * dotted property path and returns the distinct values as an Object[]. TableConfig.oneRow sends
 * JSONARRAY columns through the one-argument getValue, which reaches this class's
 * internalGetValue(String[]) and skips both the JSON cache and transforms. The two-argument path
 * always returns null. The ORC type is fixed at array<string>.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JSONType(typeName = "jsonArray")
public class JsonArrayColumnConfig extends ColumnConfig {
	private static final Logger logger = LoggerFactory.getLogger(JsonArrayColumnConfig.class);
	private static final long serialVersionUID = 1983732653095392101L;

	/**
	 * Ignores the argument and always stores JSONARRAY.
	 */
	@Override
	public void setGetValueType(com.velralio.log.cleaner.config.ColumnConfig.ColumnGetValueType getValueType) {
		super.setGetValueType(ColumnGetValueType.JSONARRAY);
	}

	@Override
	public ColumnGetValueType getGetValueType() {
		return ColumnGetValueType.JSONARRAY;
	}

	/**
	 * The json string index to extract the property value
	 */
	private int columnIndex;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * Dot-separated property path inside each array element.
	 */
	private String propertyName;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.ColumnConfig#getOrcType()
	 */

	@Override
	public String getOrcType() {
		// Fixed regardless of setOrcType, so the schema always declares this column as an array.
		return "array<string>";
	}

	@Override
	protected Object internalGetValue(String[] inputLineRecord) {
		// A null or blank path returns null before any parsing.
		if (null == this.propertyName || "".equals(this.propertyName.trim())) {
			return null;
		}

		// The index is not range-checked, so an index past the field count throws
		// ArrayIndexOutOfBoundsException.
		String jsonString = inputLineRecord[this.getColumnIndex()];
		JSONArray arrayJsonObj;
		try {
			// The field is parsed again on every call, because this path receives no cache.
			arrayJsonObj = JSONObject.parseArray(jsonString);

		} catch (Exception ex) {
			// A parse failure is logged at info level and the column becomes null.
			logger.info("parse json string fail. the column name is {}, the json string is {}. exception:{}", this.getColumnName(), jsonString, ex);
			return null;
		}

		// A null or empty array gives null, not an empty Object[].
		if (arrayJsonObj == null || arrayJsonObj.isEmpty())
			return null;

		// Example: "a.b.c" becomes ["a","b","c"]. The code steps through a and b, then reads c.
		String[] propertyHirarchy = this.propertyName.trim().split("\\.");
		Set<String> result = new HashSet<String>();

		for (int i = 0; i < arrayJsonObj.size(); i++) {

			// Each element is cast to JSONObject, so an element that is not an object, such as a
			// bare number, throws ClassCastException.
			JSONObject tmpJsonObj = (JSONObject) arrayJsonObj.get(i);
			String propName = null;
			int index = 0;
			// Stops at the first missing intermediate key. index then stays below length - 1.
			for (; index < propertyHirarchy.length - 1; index++) {
				propName = propertyHirarchy[index].trim();
				if (!tmpJsonObj.containsKey(propName)) {
					break;
				}
				tmpJsonObj = tmpJsonObj.getJSONObject(propName);
			}

			// Only elements whose whole parent path exists add a value. The others are skipped.
			if (index == propertyHirarchy.length - 1) {
				// getString gives null when the last key is absent, and the HashSet keeps at most
				// one null. Duplicates are merged.
				result.add(tmpJsonObj.getString(propertyHirarchy[propertyHirarchy.length - 1].trim()));
			}
		}

		// The values come out in hash order, not element order. Example: the elements
		// {"a":{"b":"x"}}, {"a":{"b":"x"}} and {"c":1} with path a.b give ["x"].
		return result.toArray();
	}

	@Override
	protected String internalGetValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects) {
		return null;
	}
}
