package com.velralio.log.cleaner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velralio.log.cleaner.config.ColumnConfig;
import com.velralio.log.cleaner.config.TableConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvinceCityReadMapper extends Mapper<Object, Text, Text, Text> {
    private final static Logger logger = LoggerFactory.getLogger(ProvinceCityReadMapper.class);

    private TableConfig provinceCityConfig = null;


    private boolean distributeDeploy = true;

    private Text outputKey = new Text();

    private Text outputValue = new Text();

    private String mhotelId = null;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);

        BufferedReader br = null;
        String line = null;
        StringBuilder jsonConfigStr = new StringBuilder();

        distributeDeploy = context.getConfiguration().getBoolean("hadoop.distribute.deploy", true);

        //Get all cache file's paths from hadoop.
        URI[] distributePaths = context.getCacheFiles();

        if (!distributeDeploy) {
            //read all data as string in one time.
            for (URI uri : distributePaths) {
                // Only the first matching cache file is read. Its lines are joined without
                // separators, so the JSON must not depend on line breaks.
                if (uri.getPath().contains("provincecityconfig")) {
                    try {
                        br = new BufferedReader(new FileReader(uri.getPath()));
                        while (null != (line = br.readLine())) {
                            jsonConfigStr.append(line);
                        }
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                    }
                    break;
                }
            }
        } else {
            //the distributed file system is used.
            for (URI uri : distributePaths) {
                if (uri.getPath().contains("provincecityconfig")) {
                    FileSystem fs = FileSystem.get(context.getConfiguration());
                    FSDataInputStream fileStream = null;
                    DataInputStream readStream = null;
                    try {
                        fileStream = fs.open(new Path(uri.getPath()));
                        readStream = new DataInputStream(fileStream);
                        br = new BufferedReader(new InputStreamReader(readStream));
                        while (null != (line = br.readLine())) {
                            jsonConfigStr.append(line);
                        }
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                        if (readStream != null) {
                            readStream.close();
                        }
                        if (fileStream != null) {
                            fileStream.close();
                        }
                    }
                    break;
                }
            }
        }

        // parse the configuration.
        provinceCityConfig = JSON.parseObject(jsonConfigStr.toString(), TableConfig.class);
    }


    /**
     * One record line process.
     *
     * @param value   One line, 找省市
     * @param context Union context.
     */
    @Override
    protected void map(Object key, Text value, Context context) throws
            IOException, InterruptedException {

        //For every line, split the line into cell according to the delimiter.
        if (null != value && !"".equals(value.toString().trim())) {
            //get the line as string.
            String inputLogRecord = value.toString().trim();

            // Empty tokens are kept, so column positions still line up when adjacent delimiters
            // leave a field empty.
            String[] logRecordItems = StringUtils.splitPreserveAllTokens(inputLogRecord, '\u0001');

            logger.debug("The length of array:{}", logRecordItems.length);

            try {
                //获取酒店ID
                mhotelId = extractionHotelId(provinceCityConfig, logRecordItems);
                // Lines whose config has no m_hotel_id column are dropped.
                if (mhotelId == null) {
                    return;
                }
                outputKey.set(mhotelId);
                // Applies the config to this record before its rows list is joined into the output
                // value.
                provinceCityConfig.getValue(logRecordItems);
                outputValue.set(StringUtils.join(provinceCityConfig.getRowsList(), '\u0001'));
                logger.debug("key:{}", outputKey);
                logger.debug("value:{}", outputValue);
                context.write(outputKey, outputValue);
            } catch (Exception ex) {
                //skip this line.
                logger.error("parse the province and city failed. {}", ex);
            }
        }
    }

    /**
     * 从日志行中获取酒店ID
     */
    private String extractionHotelId(TableConfig tableConfig, String[] inputLineRecord) {
        // Returns the value of the first column named m_hotel_id, or null if the config has no
        // such column.
        if ((tableConfig != null) && (tableConfig.getColumnConfigList() != null) && (tableConfig.getColumnConfigList().size() > 0)) {
            for (ColumnConfig columnConfig : tableConfig.getColumnConfigList()) {
                if (columnConfig.getColumnName().equals("m_hotel_id")) {
                    return columnConfig.getValue(inputLineRecord, new HashMap<Integer, JSONObject>());
                }
            }
        }
        return null;
    }
}
