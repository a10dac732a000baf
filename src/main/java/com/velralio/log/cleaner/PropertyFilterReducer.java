/*
 * Turns grouped rows into ORC records split across three tables, chosen by the first character of
 * the reduce key. setup loads JSON configs from the job's cache files and builds one reusable
 * OrcStruct per table through generateOrcSchema. It then discards the configs, so only the struct
 * templates and column counts remain. reduce picks the table from the key and publishes that
 * table's schema to the configuration. It unpacks each ListOutputValue into rows of the template
 * and writes them through a MultipleOutputs that is opened and closed within the same call.
 */
package com.velralio.log.cleaner;

import com.alibaba.fastjson.JSON;
import com.velralio.log.cleaner.config.LogConfig;
import com.velralio.log.cleaner.config.TableConfig;
import com.velralio.log.cleaner.utils.FileReadUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.orc.OrcConf;
import org.apache.orc.TypeDescription;
import org.apache.orc.mapred.OrcStruct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyFilterReducer extends Reducer<Text, ListOutputValue, NullWritable, OrcStruct> {

    private final static Logger logger = LoggerFactory.getLogger(PropertyFilterReducer.class);

    /**
     * Chooses how cache files are read: true, the default, reads them through the Hadoop
     * FileSystem, and false reads them as local files.
     */
    private boolean distributeDeploy = true;

    /**
     * Created anew at the start of each reduce call and closed in its finally block, so no writer
     * outlives one key.
     */
    private MultipleOutputs<NullWritable, OrcStruct> mos;

    /**
     * Appended as-is to every output path; if the property is unset this stays null and string
     * concatenation puts the text null at the end of the path.
     */
    private String fileName = null;

    private LogConfig logConfig = null;

    private TableConfig hotelProviceCityConfig = null;

    private String jsonConfigStr;

    private OrcStruct baseUserInfoOutput;
    private OrcStruct hotelListOutput;
    private OrcStruct hotelDetailsOutput;

    /**
     * Number of configured columns plus one, which is also the index of the template's last field,
     * since log_id and list_pos come before the configured columns.
     */
    private int hotelListColumnCount;
    private int hotelDetailsColumnCount;


    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);

        //get the targeted sub-folder of the log file.
        fileName = context.getConfiguration().get("elong.log.clean.filename");

        //Indicate that whether the job is deployed in a distribute env.
        distributeDeploy = context.getConfiguration().getBoolean("hadoop.distribute.deploy", true);

        //Get all cache file's paths from hadoop.
        URI[] distributePaths = context.getCacheFiles();
        FileSystem fs = FileSystem.get(context.getConfiguration());

        // Cache files are matched by a substring of their path, and if several match the same name
        // the one read last wins. A loginterpretedconfig file must be among them, because
        // generateOrcSchema dereferences logConfig without a null check, whereas
        // provincecityconfig may be absent.
        if (!distributeDeploy) {
            //read all data as string and load it into memory.
            for (URI uri : distributePaths) {
                if (uri.getPath().contains("loginterpretedconfig")) {
                    jsonConfigStr = FileReadUtils.localFileRead(uri);
                    logConfig = JSON.parseObject(jsonConfigStr, LogConfig.class);
                } else if (uri.getPath().contains("provincecityconfig")) {
                    jsonConfigStr = FileReadUtils.localFileRead(uri);
                    hotelProviceCityConfig = JSON.parseObject(jsonConfigStr, TableConfig.class);
                }
            }
        } else {
            for (URI uri : distributePaths) {
                if (uri.getPath().contains("loginterpretedconfig")) {
                    jsonConfigStr = FileReadUtils.distributeFileRead(fs, uri);
                    logConfig = JSON.parseObject(jsonConfigStr, LogConfig.class);
                } else if (uri.getPath().contains("provincecityconfig")) {
                    jsonConfigStr = FileReadUtils.distributeFileRead(fs, uri);
                    hotelProviceCityConfig = JSON.parseObject(jsonConfigStr, TableConfig.class);
                }
            }
        }

        //generate the orc schema.
        generateOrcSchema();

        //clear resources.
        hotelProviceCityConfig = null;
        // The configs are needed only to build the templates; reduce uses just the structs and the
        // column counts.
        logConfig = null;
        jsonConfigStr = null;
    }


    @Override
    protected void reduce(Text key, Iterable<ListOutputValue> values, Context context)
            throws IOException, InterruptedException {

        logger.debug("key is : {}", key);

        mos = new MultipleOutputs<>(context);

        try {
            int setIndex = 0;
            // Keys starting with 2 go to the hotel list table, keys starting with 3 to hotel
            // details, and anything else to basic user info, matching the prefixes
            // RandomPartitioner routes on.
            if (key.toString().startsWith("2")) {
                // The schema is written into the job configuration on each call so that it
                // describes the table this key writes to.
                OrcConf.MAPRED_OUTPUT_SCHEMA.setString(context.getConfiguration(), hotelListOutput.getSchema().toString());
                logger.debug("schema:{}", hotelListOutput.getSchema());
                String mosKey = "TableHotelList";
                // Drops the first two characters of the key and keeps the rest as the sub-path
                // placed before fileName.
                String mosPath = "hotel_revenue_search_log_hotel_list_data/" + key.toString().substring(2) + fileName;
                for (ListOutputValue value : values) {
                    for (int index = 0; index < value.size(); index++) {
                        // The cells form one flat list: cell 0 is log_id, then each row takes
                        // hotelListColumnCount cells for fields 1 up to hotelListColumnCount. With
                        // a count of 3, cells 0 to 6 yield rows [c0,c1,c2,c3] and [c0,c4,c5,c6],
                        // and a row is written each time a nonzero index divisible by the count
                        // fills the last field.
                        setIndex = index % hotelListColumnCount;
                        if (setIndex == 0 && index != 0) {
                            hotelListOutput.setFieldValue(hotelListColumnCount, value.get(index));
                            mos.write(mosKey, NullWritable.get(), hotelListOutput, mosPath);
                            // Puts cell 0 of this value, the shared log_id, back into field 0 for
                            // the next row.
                            hotelListOutput.setFieldValue(setIndex, value.get(0));
                        } else {
                            hotelListOutput.setFieldValue(setIndex, value.get(index));
                        }
                    }
                }
            } else if (key.toString().startsWith("3")) {
                OrcConf.MAPRED_OUTPUT_SCHEMA.setString(context.getConfiguration(), hotelDetailsOutput.getSchema().toString());
                logger.debug("schema:{}", hotelDetailsOutput.getSchema());
                String mosKey = "TableHotelDetails";
                String mosPath = "hotel_revenue_search_log_hotel_details_data/" + key.toString().substring(2) + fileName;
                for (ListOutputValue value : values) {
                    for (int index = 0; index < value.size(); index++) {
                        // Same flat layout and row trace as the hotel list branch, using the
                        // details column count.
                        setIndex = index % hotelDetailsColumnCount;
                        if (setIndex == 0 && index != 0) {
                            hotelDetailsOutput.setFieldValue(hotelDetailsColumnCount, value.get(index));
                            mos.write(mosKey, NullWritable.get(), hotelDetailsOutput, mosPath);
                            hotelDetailsOutput.setFieldValue(setIndex, value.get(0));
                        } else {
                            hotelDetailsOutput.setFieldValue(setIndex, value.get(index));
                        }
                    }
                }
            }
            else {
                OrcConf.MAPRED_OUTPUT_SCHEMA.setString(context.getConfiguration(), baseUserInfoOutput.getSchema().toString());
                logger.debug("schema:{}", baseUserInfoOutput.getSchema());
                String mosKey = "BasicUserInfo";
                String mosPath = "hotel_revenue_search_log_base_userinfo_data/" + key.toString().substring(2) + fileName;

                // Each value is exactly one row: cell i goes to field i, so cells must follow the
                // template order of log_id, the optional province and city columns, then the basic
                // user columns.
                for (ListOutputValue value : values) {
                    for (int index = 0; index < value.size(); index++) {
                        // The same struct is reused for every row, so a field not set by the
                        // current value keeps what an earlier value put there.
                        baseUserInfoOutput.setFieldValue(index, value.get(index));
                    }
                    mos.write(mosKey, NullWritable.get(), baseUserInfoOutput, mosPath);
                }
            }
        } finally {
            // Closing flushes and closes the named outputs opened for this key.
            mos.close();
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        super.cleanup(context);
    }


    /**
     * Generate the struct schema from output column's configuration.
     */
    private void generateOrcSchema() {
        String columnNamesStr = logConfig.getBasicUserInfo().generateOrcSchema();
        String hotel2ProviceColumns = "";
        // Province and city columns appear in the basic user table only when their config was
        // found among the cache files, and they sit between log_id and the basic columns.
        if (hotelProviceCityConfig != null) {
            hotel2ProviceColumns = hotelProviceCityConfig.generateOrcSchema() + ",";
        }
        String schema = "struct<log_id:string," + hotel2ProviceColumns
                + columnNamesStr + ">";
        baseUserInfoOutput = (OrcStruct) OrcStruct.createValue(TypeDescription.fromString(schema));

        columnNamesStr = logConfig.getHotelList().generateOrcSchema();
        // The +1 accounts for list_pos; the reduce loops use this count to map cells to fields.
        hotelListColumnCount = logConfig.getHotelList().getColumnConfigList().size() + 1;
        schema = "struct<log_id:string,list_pos:string," + columnNamesStr + ">";
        hotelListOutput = (OrcStruct) OrcStruct.createValue(TypeDescription.fromString(schema));

        columnNamesStr = logConfig.getHotelDetails().generateOrcSchema();
        hotelDetailsColumnCount = logConfig.getHotelDetails().getColumnConfigList().size() + 1;
        schema = "struct<log_id:string,list_pos:string," + columnNamesStr + ">";
        hotelDetailsOutput = (OrcStruct) OrcStruct.createValue(TypeDescription.fromString(schema));
    }

}
