package com.velralio.log.cleaner;

import com.alibaba.fastjson.JSON;
import com.velralio.log.cleaner.config.LogConfig;
import com.velralio.log.cleaner.utils.FileReadUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyFilterMapper extends Mapper<Object, Text, Text, ListOutputValue> {
  private static final Logger logger = LoggerFactory.getLogger(PropertyFilterMapper.class);

  private LogConfig logConfig = null;
  private String logDate = null;
  private String jsonConfigStr;
  private Text outputKey = new Text();
  private final ListOutputValue listOuptValue = new ListOutputValue();
  private HashMap<String, String> hotelProvinceMap = new HashMap<String, String>();
  private boolean unitTest = false;
  private boolean distributeDeploy = true;
  private int parseResultFlag = 0;
  private String hotelId = null;
  private int hotel2ProviceColumnCount;

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    super.setup(context);
    logger.debug("entering the PropertFilterMapper setup");
    unitTest = context.getConfiguration().getBoolean("elong.mapreduce.unitest", false);
    distributeDeploy =
        context.getConfiguration().getBoolean("hadoop.distribute.deploy", true);
    logDate = context.getConfiguration().get("elong.log.clean.filename");
    URI[] distributePaths = context.getCacheFiles();
    FileSystem fs = FileSystem.get(context.getConfiguration());
    if (!distributeDeploy) {
      // in local file system
      for (URI uri : distributePaths) {
        if (uri.getPath().contains("loginterpretedconfig")) {
          jsonConfigStr = FileReadUtils.localFileRead(uri);
          logConfig = JSON.parseObject(jsonConfigStr, LogConfig.class);
        } else if (uri.getPath().contains("hotel2area")) {
          FileReadUtils.distributeFileRead(fs, uri, hotelProvinceMap);
        }
      }
    } else {
      // in distribute file system
      for (URI uri : distributePaths) {
        if (uri.getPath().contains("loginterpretedconfig")) {
          jsonConfigStr = FileReadUtils.distributeFileRead(fs, uri);
          logConfig = JSON.parseObject(jsonConfigStr, LogConfig.class);
        } else if (uri.getPath().contains("hotel2area")) {
          FileReadUtils.distributeFileRead(fs, uri, hotelProvinceMap);
        }
      }
    }
    logger.debug("leaving the PropertFilterMapper setup");
    logger.debug("config info:{}", logConfig);
    logger.info("hotelProvinceMap's size:{}", hotelProvinceMap.size());

    Iterator<String> iterator = hotelProvinceMap.keySet().iterator();
    if(iterator.hasNext()){
      String key = iterator.next();
      String[] hotelValues = StringUtils.splitPreserveAllTokens(hotelProvinceMap.get(key), '\u0001');
      hotel2ProviceColumnCount = hotelValues.length;
    }
    context.getConfiguration()
        .setInt("mapreduce.job.reduces",
            context.getConfiguration().getInt("mapreduce.job.reduces.bak", 10));
  }

  @Override
  protected void map(Object key, Text value, Context context) throws IOException,
      InterruptedException {
    if (null != value && !"".equals(value.toString().trim())) {
      final String inputLogRecord = value.toString().trim();
      String[] logRecordItems = StringUtils.splitPreserveAllTokens(inputLogRecord, '\t');
      if (logRecordItems.length < 10) {
        context.getCounter("elong-hotel-revenue-stream", "errorRowCounter").increment(1);
        logger.error("row's column size : {}", logRecordItems.length);
        logger.error("the original log : {}", inputLogRecord);
        return;
      }
      String logId = null;
      if (unitTest) {
        logId = "8f0d1435-793c-492d-930b-d6f35fa3b4c5" + '\u0001' + 1;
      } else {
        logId = UUID.randomUUID().toString();
      }
      if (logConfig != null) {
        // bit 0x01: basic user info parsed
        // bit 0x02: hotel detail page parsed
        // bit 0x04: hotel list page parsed
        parseResultFlag = 0;
        try {
          logConfig.getBasicUserInfo().getValue(logRecordItems);
          parseResultFlag |= 1;
        } catch (Exception ex) {
          context.getCounter("elong-hotel-revenue-stream", "errorRowCounter").increment(1);
          logger.error("parse the base userinfo json string failed. {}", ex);
        }
        if (logRecordItems[1].equals("2")) {
          try {
            logConfig.getHotelDetails().getValue(logRecordItems);
            parseResultFlag |= 2;
          } catch (Exception ex) {
            context.getCounter("elong-hotel-revenue-stream", "errorRowCounter").increment(1);
            logger.error("parse the hotel detail page's json string failed. {}", ex);
          }
        } else {
          try {
            logConfig.getHotelList().getValue(logRecordItems);
            parseResultFlag |= 4;
          } catch (Exception ex) {
            context.getCounter("elong-hotel-revenue-stream", "errorRowCounter").increment(1);
            logger.error("parse the hotel list page's json string failed. {}", ex);
          }
        }
        try {
          if ((parseResultFlag & 0x01) == 0x01) {
            hotelId = null;
            if (hotelId == null) {
              if ((parseResultFlag & 0x02) == 0x02) {
                hotelId = logConfig.getHotelDetails().getHotelId();
              } else if ((parseResultFlag & 0x04) == 0x04) {
                hotelId = logConfig.getHotelList().getHotelId();
              }
            }
            if (hotelId == null) {
              logger.debug("hotel id is null,{}", inputLogRecord);
            }
            listOuptValue.add(logId);
            if (hotelProvinceMap.containsKey(hotelId)) {
              String[] hotelValues = StringUtils.splitPreserveAllTokens(hotelProvinceMap.get(hotelId), '\u0001');
              for (String hotelValue : hotelValues) {
                listOuptValue.add(hotelValue);
              }
            } else {
              for (int i = 0; i < hotel2ProviceColumnCount; i++) {
                listOuptValue.add(null);
              }
            }
            listOuptValue.addAll(logConfig.getBasicUserInfo().getRowsList());
            outputKey.set("1" +
                logConfig.getBasicUserInfo().getPartitionResults2Str(logDate));
            logger.debug("key:{}", outputKey);
            logger.debug("value:{}", listOuptValue);
            context.write(outputKey, listOuptValue);
          }
          listOuptValue.clear();
          if ((parseResultFlag & 0x02) == 0x02) {
            outputKey.set("3" +
                logConfig.getHotelDetails().getPartitionResults2Str(logDate));
            listOuptValue.add(logId);
            listOuptValue.addAll(logConfig.getHotelDetails().getRowsList());
            logger.debug("key:{}", outputKey);
            logger.debug("value:{}", listOuptValue);
            context.write(outputKey, listOuptValue);
            listOuptValue.clear();
          } else if ((parseResultFlag & 0x04) == 0x04) {
            outputKey.set("2" +
                logConfig.getHotelList().getPartitionResults2Str(logDate));
            listOuptValue.add(logId);
            listOuptValue.addAll(logConfig.getHotelList().getRowsList());
            logger.debug("key:{}", outputKey);
            logger.debug("value:{}", listOuptValue);
            context.write(outputKey, listOuptValue);
            listOuptValue.clear();
          }
        } catch (RuntimeException e) {
          context.getCounter("elong-hotel-revenue-stream", "errorRowCounter").increment(1);
          logger.error("write the parsed rows failed. {}", e);
          listOuptValue.clear();
        }
      }
    } else {
      logger.debug("value is null");
    }
  }
}
