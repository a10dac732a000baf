/*
 * A plain serializable holder for the table configurations of three log sections, registered with
 * fastjson under the type name "log". It has no logic of its own; each TableConfig does its own
 * line parsing.
 */
package com.velralio.log.cleaner.config;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;

/**
 * 日志中各表的配置
 *
 */

@JSONType(typeName = "log")
public class LogConfig implements Serializable {
	private static final long serialVersionUID = 682690335503638812L;
	private TableConfig basicUserInfo;
	private TableConfig hotelList;
	private TableConfig hotelDetails;

	public TableConfig getBasicUserInfo() {
		return basicUserInfo;
	}

	public void setBasicUserInfo(TableConfig basicUserInfo) {
		this.basicUserInfo = basicUserInfo;
	}

	public TableConfig getHotelList() {
		return hotelList;
	}

	public void setHotelList(TableConfig hotelList) {
		this.hotelList = hotelList;
	}

	public TableConfig getHotelDetails() {
		return hotelDetails;
	}

	public void setHotelDetails(TableConfig hotelDetails) {
		this.hotelDetails = hotelDetails;
	}

}
