/*
 * A table in which one field holds a JSON array and each element of that array produces one row.
 * For each element, the JSON cache is seeded with the element under that field's index. JSON
 * columns with the same index then read the element rather than the whole field. Each row is
 * prefixed in rowsList with the element's position. Partition values are computed once per line
 * from the raw fields.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;
import com.velralio.log.cleaner.config.TableConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSONARRAY列
 *
 */
@JSONType(typeName = "JsonArrayTable")
public class JsonArrayTableConfig extends TableConfig {
	private static final Logger logger = LoggerFactory.getLogger(JsonArrayTableConfig.class);
	private static final long serialVersionUID = -654240720817444716L;
	/**
	 * -1 means not set. In that case no rows are produced, but partitions are still filled.
	 */
	private int columnIndex = -1;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.log.cleaner.config.TableConfig#getValue(java.lang.String[])
	 */

	@Override
	public void getValue(String[] inputLineRecord) {
		// Clears the previous line's rows, partitions, cache and hotel id before parsing.
		getRowsList().clear();
		getPartitionResults().clear();
		inputJsonObjects.clear();
		setHotelId(null);

		// 没有ColumnConfig就不处理
		if (getColumnConfigList() == null || getColumnConfigList().size() == 0)
			return;

		if (getColumnIndex() != -1) {
			JSONArray rows = null;
			try {
				rows = JSON.parseArray(inputLineRecord[getColumnIndex()]);
			} catch (Exception ex) {
				// A parse failure is logged at error level and rows stays null, so the line yields
				// no rows.
				logger.error("the column index is {}, the json string is {}, failed reason is {}.", getColumnIndex(), inputLineRecord[getColumnIndex()], ex);
			}

			if (rows != null && rows.size() > 0) {
				int index = 0;
				for (Object row : rows) {
					// Clearing drops any object cached while handling the previous element,
					// including objects from other fields, so those fields are parsed again for
					// each row.
					inputJsonObjects.clear();
					// An element that is not a JSON object makes this cast throw.
					inputJsonObjects.put(getColumnIndex(), (JSONObject) row);
					// For two elements and three columns, rowsList becomes "0", c1, c2, c3, "1",
					// c1, c2, c3.
					getRowsList().add(String.valueOf(index++)); // 数组元素的序号
					// hotelId is not reset between elements, so the first element that yields an
					// id keeps it.
					oneRow(inputLineRecord);
				}
			}
		}

		// Cleared so that partition columns parse the raw line fields instead of reading the last
		// array element.
		inputJsonObjects.clear();
		if (getPartitionConfigList() != null) {
			for (ColumnConfig partitionColumnConfig : getPartitionConfigList()) {
				this.getPartitionResults().put(partitionColumnConfig.getColumnName(), partitionColumnConfig.getValue(inputLineRecord, inputJsonObjects));
			}
		}
	}
}
