package com.velralio.log.cleaner.transforms;

/**
 * 字段变换转换接口定义
 */
public interface Transformation {
	
	/**
	 * 将字段值转换成指定值
	 * 
	 * @param str
	 * @return
	 */
	public String transform(String str);

}
