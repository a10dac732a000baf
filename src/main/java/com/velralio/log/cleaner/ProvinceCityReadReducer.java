package com.velralio.log.cleaner;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 酒店ID去重: the area table may list a hotel more than once, so each hotel id is written once with
 * its first value. Used as the combiner too, which gives the same result.
 */
public class ProvinceCityReadReducer extends Reducer<Text, Text, Text, Text> {

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
            throws IOException, InterruptedException {
        Iterator<Text> iterator = values.iterator();
        // An empty group writes nothing. Otherwise only the first value is kept, and Hadoop
        // decides which of several differing values comes first.
        if (iterator.hasNext()) {
            context.write(key, iterator.next());
        }
    }
}
