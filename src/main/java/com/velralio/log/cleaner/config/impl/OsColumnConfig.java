/*
 * Derives the fixed "os" column of a cleaned record by classifying where a request came from,
 * using a JSON string held in one input column. internalGetValue first takes the parsed JSON for
 * columnIndex from the per-record map, or parses it and stores it there. Any other column config
 * keyed to the same index then reuses that one parse. It then reads four nested properties through
 * getPropertyValue and maps them through a decision tree on SearchFrom, channel, os and order_id.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;

import java.util.HashMap;

/**
 * Fastjson uses this type name to pick this class when a serialized column config names its type.
 */
@JSONType(typeName = "ostype")
public class OsColumnConfig extends ColumnConfig{

	private static final long serialVersionUID = 3157649576702713459L;
	private int columnIndex;

	private static final String[] searchFromPropertyHirarchy = { "caller_attr", "SearchFrom" };
	private static final String[] channelPropertyHirarchy = { "caller_attr", "channel" };
	private static final String[] orderIdPropertyHirarchy = { "customer_attr", "order_id" };
	private static final String[] osPropertyHirarchy = { "user_info", "os" };
	private static final String nbApiChannel = "NorthBound";

	public OsColumnConfig() {

	}

	@Override
	public void setColumnName(String columnName) {
		// The argument is ignored, so configuration cannot rename this column.
		super.setColumnName("os");
	}

	@Override
	public String getColumnName(){
		return "os";
	}

	@Override
	public void setGetValueType(ColumnGetValueType getValueType) {
		// The argument is ignored, because values always come from parsed JSON.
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
				// A malformed string is read like an empty one: every property is missing.
			}
			// A null from a failed parse is stored too. containsKey then succeeds for later
			// columns, so the string is not parsed again for this record.
			inputJsonObjects.put(getColumnIndex(), tmpJsonObj);
		}
		String searchFrom = getPropertyValue(tmpJsonObj, searchFromPropertyHirarchy);
		String channel = getPropertyValue(tmpJsonObj, channelPropertyHirarchy);
		String orderId = getPropertyValue(tmpJsonObj, orderIdPropertyHirarchy);
		String os = getPropertyValue(tmpJsonObj, osPropertyHirarchy);
		String result = null;
		// The comparisons are case-insensitive and null-safe, so a missing SearchFrom falls
		// through to "other".
		if ("0".equalsIgnoreCase(searchFrom)) {
			result = "mis";
		} else if ("1".equalsIgnoreCase(searchFrom)) {
			if (nbApiChannel.equalsIgnoreCase(channel)) {
				result = "nbapi";
			} else {
				result = "web";
			}
		} else if ("2".equalsIgnoreCase(searchFrom)) {
			// Example: SearchFrom "2", os "HTML5WAP" and order_id "6096" give "qqwallet"; any
			// other order_id gives "h5".
			if ("html5wap".equalsIgnoreCase(os)) {
				if ("60001".equalsIgnoreCase(orderId)) {
					result = "wechat";
				} else if ("6096".equalsIgnoreCase(orderId)) {
					result = "qqwallet";
				} else {
					result = "h5";
				}
			} else {
				if ("android".equalsIgnoreCase(os) || "androidpad".equalsIgnoreCase(os)) {
					result = "android";
				} else if ("ipad".equalsIgnoreCase(os) || "iphone".equalsIgnoreCase(os)) {
					result = "ios";
				} else {
					// An unrecognized non-empty os such as "winphone" passes through unchanged,
					// while null or empty gives "unknown".
					result=null!=os&&!"".equals(os)?os:"unknown";
				}
			}

		} else {
			result = "other";
		}
		return result;
	}

	private String getPropertyValue(JSONObject tmpJsonObj, String[] propertyHirarchy) {
		// Every name but the last is a nested object level. For {"user_info","os"} it descends
		// into user_info and then reads os as a string.
		for (int index = 0; index < propertyHirarchy.length - 1; index++) {
			String propName = propertyHirarchy[index].trim();
			// A missing level, or no object at all, makes the property missing.
			if (tmpJsonObj == null || !tmpJsonObj.containsKey(propName)) {
				return null;
			}
			tmpJsonObj = tmpJsonObj.getJSONObject(propName);
		}
		return tmpJsonObj.getString(propertyHirarchy[propertyHirarchy.length - 1]);
	}

}
