/*
 * A column that reads one value at a dotted property path inside a JSON object held in a field of
 * the line. The parsed object is stored in the shared cache under the field index. Later columns
 * of the same line can then reuse it, as can array elements seeded by JsonArrayTableConfig. The
 * value type is always JSON.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JSONType(typeName = "json")
public class JsonColumnConfig extends ColumnConfig {
	private static final Logger logger = LoggerFactory.getLogger(JsonColumnConfig.class);
	private static final long serialVersionUID = 2537066819258644802L;

	/**
	 * Ignores the argument and always stores JSON.
	 */
	@Override
	public void setGetValueType(com.velralio.log.cleaner.config.ColumnConfig.ColumnGetValueType getValueType) {
		super.setGetValueType(ColumnGetValueType.JSON);
	}

	@Override
	public ColumnGetValueType getGetValueType() {
		return ColumnGetValueType.JSON;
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
	 * Dot-separated property path inside the json object.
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
	 * @see com.velralio.log.cleaner.config.ColumnConfig#internalGetValue(java.lang.String[],
	 * java.util.HashMap)
	 */

	@Override
	protected String internalGetValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects) {
		// A null or blank path returns null without touching the cache.
		if (null == this.propertyName || "".equals(this.propertyName.trim())) {
			return null;
		}

		JSONObject tmpJsonObj = null;
		// A cache hit is used as is, including a cached null, which ends in null below.
		if (inputJsonObjects.containsKey(this.getColumnIndex())) {
			tmpJsonObj = inputJsonObjects.get(this.getColumnIndex());

		} else {
			// The index is not range-checked, so an index past the field count throws
			// ArrayIndexOutOfBoundsException.
			String jsonString = inputLineRecord[this.getColumnIndex()];
			try {
				tmpJsonObj = JSONObject.parseObject(jsonString);
				// A null or empty string parses to null and is cached as such; the column is then
				// null.
				inputJsonObjects.put(this.getColumnIndex(), tmpJsonObj);

			} catch (Exception ex) {
				// A failed parse is not cached, so any other column on the same field parses it
				// again.
				logger.info("parse json string fail. the column name is {}, the json string is {}. exception:{}", this.getColumnName(), jsonString, ex);
				return null;
			}
		}
		if (tmpJsonObj == null) {
			return null;
		}

		// The path is split on dots, and each segment is trimmed when it is used.
		String[] propertyHirarchy = this.propertyName.trim().split("\\.");

		String propName = null;
		// Walks down to the parent object. A missing segment returns null right away.
		for (int index = 0; index < propertyHirarchy.length - 1; index++) {
			propName = propertyHirarchy[index].trim();
			if (!tmpJsonObj.containsKey(propName)) {
				return null;
			}
			tmpJsonObj = tmpJsonObj.getJSONObject(propName);
		}

		// Reads the last segment as a string, which is null when absent. Example: path "user.id"
		// on {"user":{"id":5}} gives "5".
		return tmpJsonObj.getString(propertyHirarchy[propertyHirarchy.length - 1].trim());
	}

}
