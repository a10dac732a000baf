/*
 * A column whose value is one field of the split line, chosen by a zero-based index. Its value
 * type is always COLUMN, whatever the configuration passes to the setter.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;

import java.util.HashMap;

/**
 * 取值方式是COLUMN
 *
 */

@JSONType(typeName = "generic")
public class GenericColumnConfig extends ColumnConfig {
	private static final long serialVersionUID = 2159956574723004696L;

	/**
	 * Ignores the argument and always stores COLUMN.
	 */
	@Override
	public void setGetValueType(com.velralio.log.cleaner.config.ColumnConfig.ColumnGetValueType getValueType) {
		super.setGetValueType(ColumnGetValueType.COLUMN);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.ColumnConfig#getGetValueType()
	 */

	@Override
	public ColumnGetValueType getGetValueType() {
		return ColumnGetValueType.COLUMN;
	}

	/**
	 * A zero-based position in the split line. It defaults to 0.
	 */
	private int columnIndex;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.ColumnConfig#internalGetValue(java.lang.String[],
	 * java.util.HashMap)
	 */

	@Override
	protected String internalGetValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects) {

		// A null line or an index at or beyond the field count gives null instead of throwing. For
		// example, index 3 on a 3-field line gives null.
		return inputLineRecord != null && inputLineRecord.length > columnIndex ? inputLineRecord[columnIndex] : null;
	}
}
