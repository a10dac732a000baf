/*
 * Sorts the comma-separated items of a value lexicographically and rejoins them with commas,
 * dropping empty items, so "b,,a,c" becomes "a,b,c"; null or empty input is returned unchanged.
 */
package com.velralio.log.cleaner.transforms.impl;

import com.velralio.log.cleaner.transforms.Transformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OrderTransform implements Transformation{

	@Override
	public String transform(String result) {
		if(StringUtils.isEmpty(result)){
			return result;
		}
		
		List<String> strItemList = Arrays.asList(StringUtils.split(result, ","));
		Collections.sort(strItemList);
		return StringUtils.join(strItemList.toArray(), ",");
	}

}
