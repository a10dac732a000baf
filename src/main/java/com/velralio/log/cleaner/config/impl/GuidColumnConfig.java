/*
 * A column that ignores the log line and returns a random UUID string. The UUID is created on the
 * first call and then cached on the instance. Its value type is always NONE.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;

import java.util.HashMap;
import java.util.UUID;

@JSONType(typeName = "guid")
public class GuidColumnConfig extends ColumnConfig {

	private static final long serialVersionUID = -151527418283421009L;
	/**
	 * Filled lazily by internalGetValue. Once set, the same value is returned for every later line
	 * and row handled by this instance, unless setGuidValue(null) clears it.
	 */
	private String guidValue = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.ColumnConfig#setGetValueType(com.velralio.log.cleaner.config.ColumnConfig.ColumnGetValueType)
	 */

	@Override
	public void setGetValueType(com.velralio.log.cleaner.config.ColumnConfig.ColumnGetValueType getValueType) {
		// Ignores the argument and always stores NONE.
		super.setGetValueType(ColumnGetValueType.NONE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.ColumnConfig#getGetValueType()
	 */

	@Override
	public ColumnGetValueType getGetValueType() {
		return ColumnGetValueType.NONE;
	}

	public String getGuidValue() {
		return guidValue;
	}

	public void setGuidValue(String guidValue) {
		this.guidValue = guidValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.ColumnConfig#internalGetValue(java.lang.String[],
	 * java.util.HashMap)
	 */

	@Override
	protected String internalGetValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects) {
		// Only the first call generates a UUID. Later calls return the stored one.
		if (getGuidValue() == null) {
			setGuidValue(UUID.randomUUID().toString());
		}
		return getGuidValue();
	}
}
