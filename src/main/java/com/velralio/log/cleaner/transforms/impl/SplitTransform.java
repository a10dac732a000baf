/*
 * Splits on each of '[', ',' and ']' and rejoins with commas, so "[a,,b]" becomes "a,b"; null or
 * empty input is returned unchanged.
 */
package com.velralio.log.cleaner.transforms.impl;

import com.velralio.log.cleaner.transforms.Transformation;

import org.apache.commons.lang.StringUtils;

public class SplitTransform implements Transformation{

	private static final String separatorChars = "[,]";

	@Override
	public String transform(String result) {
		if(StringUtils.isEmpty(result)){
			return result;
		}
		
		return StringUtils.join(StringUtils.split(result,separatorChars),",");
	}

}
