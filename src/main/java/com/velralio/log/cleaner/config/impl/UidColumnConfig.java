/*
 * Derives the fixed "uid" column and shares the per-record parse cache with OsColumnConfig, keyed
 * by column index. When caller_attr.SearchFrom is 2, the uid is field index 3 of the raw record.
 * Otherwise it is user_info.cookie_id from the JSON. A missing caller_attr or unparsable JSON
 * makes the column null.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;

import java.util.HashMap;

@JSONType(typeName = "uid")
public class UidColumnConfig extends ColumnConfig{

	private static final long serialVersionUID = -2306202940932234214L;
	private int columnIndex;

	
	private static final String[] conditionPropertyHirarchy = { "caller_attr", "SearchFrom" };
	private static final String[] webPropertyHirarchy = { "user_info", "cookie_id" };

	public UidColumnConfig() {

	}

	@Override
	public void setColumnName(String columnName) {
		super.setColumnName("uid");
	}

	@Override
	public String getColumnName(){
		return "uid";
	}

	@Override
	public void setGetValueType(ColumnGetValueType getValueType) {
		super.setGetValueType(ColumnGetValueType.JSON);
	}

	@Override
	public ColumnGetValueType getGetValueType(){
		return ColumnGetValueType.JSON;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	@Override
	protected String internalGetValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects) {
		JSONObject tmpJsonObj = null;
		if (inputJsonObjects.containsKey(getColumnIndex())) {
			tmpJsonObj = inputJsonObjects.get(getColumnIndex());
		} else {
			String jsonString = inputLineRecord[getColumnIndex()];
			try {
				tmpJsonObj = JSONObject.parseObject(jsonString);
			} catch (Exception ex) {
				// A malformed string is read like an empty one: the column is null.
			}
			// Storing the null result of a failed parse marks this column as already parsed for
			// the record.
			inputJsonObjects.put(getColumnIndex(), tmpJsonObj);
		}
		String propName = null;
		for (int index = 0; index < conditionPropertyHirarchy.length - 1; index++) {//取caller_attr:SearchFrom的值，若不存在null
			propName = conditionPropertyHirarchy[index].trim();
			if (tmpJsonObj == null || !tmpJsonObj.containsKey(propName)) {
				// A missing caller_attr, or no object at all, yields null for the whole column.
				return null;
			}
			tmpJsonObj = tmpJsonObj.getJSONObject(propName);
		}
		// getIntValue reads a missing or null SearchFrom as 0, which takes the cookie_id branch.
		int searchFrom = tmpJsonObj.getIntValue(conditionPropertyHirarchy[conditionPropertyHirarchy.length - 1]);
		// The loop above left tmpJsonObj at caller_attr, so the lookup restarts from the root
		// object. The root is non-null here, because a null root already returned.
		tmpJsonObj = inputJsonObjects.get(getColumnIndex());
		String[] resultPropertyHirarchy = null;
		if (searchFrom == 2) {
			// For SearchFrom 2 the value is field index 3 of the raw record, not anything from the
			// JSON.
			return inputLineRecord[3];
		} else {
			resultPropertyHirarchy = webPropertyHirarchy;
		}

		for (int index = 0; index < resultPropertyHirarchy.length - 1; index++) {
			propName = resultPropertyHirarchy[index].trim();
			if (!tmpJsonObj.containsKey(propName)) {
				return null;
			}
			tmpJsonObj = tmpJsonObj.getJSONObject(propName);
		}
		return tmpJsonObj.getString(resultPropertyHirarchy[resultPropertyHirarchy.length - 1].trim());
	}

}
