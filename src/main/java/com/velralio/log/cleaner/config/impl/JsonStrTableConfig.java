/*
 * A table that produces exactly one row per log line. The previous line's state is cleared, oneRow
 * fills rowsList once, and then each partition column adds its value to partitionResults. Row and
 * partition columns share the same JSON cache.
 */
package com.velralio.log.cleaner.config.impl;

import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.ColumnConfig;
import com.velralio.log.cleaner.config.TableConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON列
 *
 */
@JSONType(typeName = "JsonStrTable")
public class JsonStrTableConfig extends TableConfig {
	private static final Logger logger = LoggerFactory.getLogger(JsonStrTableConfig.class);
	private static final long serialVersionUID = -6401457336666711673L;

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

		// Produces the single row for this line.
		oneRow(inputLineRecord);

		// The cache is not cleared at this point, so partition JSON columns reuse the objects
		// parsed for the row columns.
		if (getPartitionConfigList() != null) {
			for (ColumnConfig partitionColumnConfig : getPartitionConfigList()) {
				logger.debug("columnName:{},Order:{}", partitionColumnConfig.getColumnName(), partitionColumnConfig.getOrder());
				this.getPartitionResults().put(partitionColumnConfig.getColumnName(), partitionColumnConfig.getValue(inputLineRecord, inputJsonObjects));
			}
		}
	}
}
