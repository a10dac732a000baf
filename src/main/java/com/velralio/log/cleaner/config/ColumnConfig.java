/*
 * Defines one output column: how to pull a value out of a log line that has already been split
 * into fields, and how to run named transforms on that value. Each subclass implements
 * internalGetValue. The two-argument getValue passes in a JSON cache keyed by field index, which
 * all columns of the same line share, and then runs transform on the result. The one-argument
 * getValue returns a raw Object and applies no transform. Columns are ordered by their order
 * field, and every instance shares one static map of transform names.
 */
package com.velralio.log.cleaner.config;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.velralio.log.cleaner.config.impl.GenericColumnConfig;
import com.velralio.log.cleaner.config.impl.GuidColumnConfig;
import com.velralio.log.cleaner.config.impl.JsonArrayColumnConfig;
import com.velralio.log.cleaner.config.impl.JsonColumnConfig;
import com.velralio.log.cleaner.config.impl.OsColumnConfig;
import com.velralio.log.cleaner.config.impl.UidColumnConfig;
import com.velralio.log.cleaner.transforms.Transformation;
import com.velralio.log.cleaner.transforms.impl.OrderTransform;
import com.velralio.log.cleaner.transforms.impl.SplitTransform;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 列的getandtransforms
 *
 */

@JSONType(seeAlso = { GuidColumnConfig.class, GenericColumnConfig.class, JsonColumnConfig.class, UidColumnConfig.class, OsColumnConfig.class, JsonArrayColumnConfig.class })
public abstract class ColumnConfig implements Serializable, Comparable<ColumnConfig> {

	private static final Logger logger = LoggerFactory.getLogger(ColumnConfig.class);
	private static final long serialVersionUID = 8536463114366024532L;

	// The subclasses shown each fix their own type and ignore the setter argument.
	// TableConfig.oneRow checks for JSONARRAY to decide which getValue overload to call.
	public static enum ColumnGetValueType {
		COLUMN, JSON, SERVICE, JSONARRAY, NONE
	};

	private String columnName;
	private int order;
	private ColumnGetValueType getValueType;
	private String transformsString;
	// Defaults to "string" and is read by TableConfig.generateOrcSchema. JsonArrayColumnConfig
	// overrides the getter.
	private String orcType = "string";

	// A static registry shared by all columns. Any transform name that is not a key here is
	// skipped without notice.
	private static Map<String, Transformation> transformMap = new HashMap<String, Transformation>();
	static {
		if (!transformMap.containsKey("split")) {
			transformMap.put("split", new SplitTransform());
		}
		if (!transformMap.containsKey("order")) {
			transformMap.put("order", new OrderTransform());
		}
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public ColumnGetValueType getGetValueType() {
		return getValueType;
	}

	public void setGetValueType(ColumnGetValueType getValueType) {
		this.getValueType = getValueType;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getTransformsString() {
		return transformsString;
	}

	public void setTransformsString(String transformsString) {
		this.transformsString = transformsString;
	}

	public String getOrcType() {
		return orcType;
	}

	public void setOrcType(String orcType) {
		this.orcType = orcType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ColumnConfig sortItem) {
		// Sorting is by order only. Equal orders compare as 0, so Collections.sort, which is
		// stable, keeps such columns in their list order. A null argument gives 1, so non-null
		// items sort after it.
		if (this == sortItem) {
			return 0;
		} else if (sortItem == null) {
			return 1;
		} else {
			// Uses comparisons rather than subtraction, so extreme values such as
			// Integer.MIN_VALUE against 1 cannot overflow. Example: order 3 against order 5 gives
			// -1.
			return this.order == sortItem.order ? 0 : this.order < sortItem.order ? -1 : 1;
		}
	}

	/**
	 * @param inputLineRecord
	 *            输入原始行日志
	 * @return 取到的值，不做转换
	 */
	final public Object getValue(String[] inputLineRecord) {
		logger.debug("starting the method naming getValue.");
		// The base internalGetValue returns null. Only JsonArrayColumnConfig overrides it, and its
		// result is returned with no transforms applied.
		return this.internalGetValue(inputLineRecord);
	}

	/**
	 * @param inputLineRecord
	 *            输入原始行日志
	 * @param inputJsonObjects
	 *            Json对象的缓存，第一次要转换的时候，放这里，以免每次都要转换
	 * @return 取到并转换后的值
	 */
	final public String getValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects) {

		logger.debug("starting the method naming getValue.");
		String result = this.internalGetValue(inputLineRecord, inputJsonObjects);

		// The value can be null here and is still handed to every configured transform.
		return transform(result);
	}

	/**
	 * @param inputLineRecord
	 *            输入原始行日志
	 * @param inputJsonObjects
	 *            Json对象的缓存，第一次要转换的时候，放这里，以免每次都要转换
	 * @return 取到的值
	 */
	abstract protected String internalGetValue(String[] inputLineRecord, HashMap<Integer, JSONObject> inputJsonObjects);

	/**
	 * @param inputLineRecord
	 *            输入原始行日志
	 * @return 取到的值，默认为null
	 */
	protected Object internalGetValue(String[] inputLineRecord) {
		return null;
	}

	/**
	 * 数据转换
	 * 
	 * @param result
	 *            输入原始字串
	 * @return 按transformsString中的名称依次转换后的结果
	 */
	protected String transform(String result) {
		logger.debug("starting the method naming transform.");
		String transformResult = result;
		// A null or empty transformsString returns the input unchanged.
		if (StringUtils.isNotEmpty(getTransformsString())) {
			// StringUtils.split drops empty tokens, so "split,,order" yields two names. Tokens are
			// not trimmed, so " order" does not match a key and is skipped.
			String[] transforms = StringUtils.split(getTransformsString(), ",");
			for (String transform : transforms) {
				if (transformMap.containsKey(transform)) {
					// Each transform's output feeds the next, so the order in the string matters.
					// "split,order" runs split first.
					transformResult = transformMap.get(transform).transform(transformResult);
				}
			}
		}

		return transformResult;
	}

}
