/*
 * Turns one split log line into table row values and partition values. Each subclass's getValue
 * clears the per-line state held in fields and then calls oneRow. oneRow walks the columns sorted
 * by order and appends each value to rowsList. Partition columns fill partitionResults, and
 * columns share the inputJsonObjects cache during that line. Because the results live in fields,
 * each call overwrites the previous line's output. getPartitionResults2Str and generateOrcSchema
 * format that output.
 */
package com.velralio.log.cleaner.config;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.impl.JsonArrayTableConfig;
import com.velralio.log.cleaner.config.impl.JsonStrTableConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从日志行中解析出表的行数据与分区.
 * 
 */

@JSONType(seeAlso = { JsonStrTableConfig.class, JsonArrayTableConfig.class })
public abstract class TableConfig implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(TableConfig.class);
	private static final long serialVersionUID = 2161017199106771942L;

	private String tableName;
	// Taken from the first mhotel_ids or mhotelId column that yields a value on the current line
	// and left-padded to 8 digits. The subclasses reset it to null at the start of each line.
	private String hotelId = null;
	private LinkedList<ColumnConfig> columnConfigList;
	private LinkedList<ColumnConfig> partitionConfigList;

	// Parsed JSON objects keyed by field index. Subclasses clear it per line, and
	// JsonArrayTableConfig seeds it with each array element.
	protected HashMap<Integer, JSONObject> inputJsonObjects = new HashMap<Integer, JSONObject>();

	// A flat list that holds the values of every row produced from the line.
	private List<Object> rowsList = new LinkedList<Object>();

	// A LinkedHashMap, so partition path segments follow insertion order, which is the partition
	// column order.
	private Map<String, String> partitionResults = new LinkedHashMap<String, String>();
	// Holds the column currently being processed by oneRow. It is overwritten on each iteration.
	private ColumnConfig columnConfig = null;

	// The \001 field separator and newline terminator, made available to subclasses.
	protected static final String DELIMTER = "\001";
	protected static final String LINE_TAG = "\n";

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getHotelId() {
		return hotelId;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public LinkedList<ColumnConfig> getColumnConfigList() {
		// Sorts the stored list in place by order on every call, so the field itself is reordered.
		if (columnConfigList != null) {
			Collections.sort(columnConfigList);
		}
		return columnConfigList;
	}

	public void setColumnConfigList(LinkedList<ColumnConfig> columnConfigList) {
		this.columnConfigList = columnConfigList;
	}

	public LinkedList<ColumnConfig> getPartitionConfigList() {
		if (partitionConfigList != null) {
			Collections.sort(partitionConfigList);
		}
		return partitionConfigList;
	}

	public void setPartitionConfigList(LinkedList<ColumnConfig> partitionConfigList) {
		this.partitionConfigList = partitionConfigList;
	}

	public Map<String, String> getPartitionResults() {
		return partitionResults;
	}

	public String getPartitionResults2Str(String logDate) {
		StringBuilder partitionStr = new StringBuilder();
		// The executetime key is matched case-sensitively here. Its first 10 characters become the
		// date, and a value shorter than that makes substring throw. If that date with hyphens
		// removed equals logDate, the prefix is "0", otherwise "1". This gives a string such as
		// "0dt=<date>/".
		if (getPartitionResults().containsKey("executetime")) {
			String executeDate = getPartitionResults().get("executetime").substring(0, 10);
			if (executeDate.replace("-", "").equals(logDate)) {
				partitionStr.append("0");
			} else {
				partitionStr.append("1");
			}
			partitionStr.append("dt=");
			partitionStr.append(executeDate);
			partitionStr.append("/");
		}

		// The other entries are appended as key=value/ in insertion order, and executetime is
		// skipped here regardless of case. The trailing "/" is kept, and an empty map gives "".
		for (Map.Entry<String, String> entry : getPartitionResults().entrySet()) {
			if (entry.getKey().equalsIgnoreCase("executetime")) {
				continue;
			}
			partitionStr.append(entry.getKey());
			partitionStr.append("=");
			partitionStr.append(entry.getValue());
			partitionStr.append("/");
		}
		return partitionStr.toString();
	}

	public void setPartitionResults(Map<String, String> partitionResults) {
		this.partitionResults = partitionResults;
	}

	public List<Object> getRowsList() {
		return rowsList;
	}

	public void setRowsList(List<Object> rowsList) {
		this.rowsList = rowsList;
	}

	/**
	 * 生成OrcSchema
	 * 
	 * @return 生成的OrcSchema
	 */
	public String generateOrcSchema() {
		StringBuilder orcSchema = new StringBuilder();
		// Builds "name:type," for each column in order, for example "a:string,b:array<string>,".
		for (ColumnConfig columnConfig : getColumnConfigList()) {

			orcSchema.append(columnConfig.getColumnName());
			orcSchema.append(":");
			orcSchema.append(columnConfig.getOrcType());
			orcSchema.append(",");
		}
		// Drops the trailing comma. This needs at least one column: with an empty list,
		// setLength(-1) throws.
		orcSchema.setLength(orcSchema.length() - 1);
		return orcSchema.toString();
	}

	/**
	 * 解析一行日志，结果放入rowsList与partitionResults
	 * 
	 * @param inputLineRecord
	 *            输入原始行日志
	 */
	public abstract void getValue(String[] inputLineRecord);

	protected void oneRow(String[] inputLineRecord) {
		String result = null;
		// Visits the columns in order so that row values line up with the schema from
		// generateOrcSchema.
		for (int index = 0; index < getColumnConfigList().size(); index++) {
			columnConfig = getColumnConfigList().get(index);
			logger.debug("columnName:{},Order:{}", columnConfig.getColumnName(), columnConfig.getOrder());
			// JSONARRAY columns take the one-argument path. They add an Object[] without
			// transforms and without using the cache.
			if (columnConfig.getGetValueType() == ColumnConfig.ColumnGetValueType.JSONARRAY) {
				rowsList.add(columnConfig.getValue(inputLineRecord));
			} else {
				// 取第一个MHOTELID作为hotelId
				result = columnConfig.getValue(inputLineRecord, inputJsonObjects);
				// The getHotelId() == null check lets only the first matching column with a value
				// set the id.
				if ((columnConfig.getColumnName().equals("mhotel_ids") || columnConfig.getColumnName().equals("mhotelId")) && getHotelId() == null) {
					if (columnConfig.getColumnName().equals("mhotel_ids")) {
						if (result != null) {
							// result形如[1470122]
							String[] mhotelIdList = result.split("\\[|,|\\]");
							setHotelId(mhotelIdList.length > 1 ? StringUtils.leftPad(mhotelIdList[1], 8, '0') : null);
						}
					} else if (columnConfig.getColumnName().equals("mhotelId")) {
						if (result != null) {
							// leftPad adds zeros up to 8 characters and leaves longer values
							// unchanged.
							setHotelId(StringUtils.leftPad(result, 8, '0'));
						}
					}
				}

				// Null values are appended too, so each position stays tied to its column.
				rowsList.add(result);
			}
		}
	}
}
