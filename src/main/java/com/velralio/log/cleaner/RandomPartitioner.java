/*
 * Spreads map output over reducers by splitting the partition range into three consecutive blocks,
 * for the hotel list, basic user info and hotel details tracks. Each block is then split by the
 * operating system found in the key. Block sizes are recomputed whenever the partition count
 * differs from the cached one, which refills six maps of per-OS reducer counts and starting
 * offsets. getPartition picks the block by the key's first character, and calPartitionNum picks a
 * random reducer inside the matching OS range.
 */
package com.velralio.log.cleaner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class RandomPartitioner extends Partitioner<Text, ListOutputValue> {

    /**
     * Denominators for the proportional splits: OS shares are out of 36 points and track shares
     * out of 28.
     */
    private final static int totalOsPoint = 36;
    private final static int totalLogtypePoint = 28;

    private int totalReducers;

    //the number of reducers supporting the track of user info.
    private int userReducers;

    //the number of reducers supporting the track of hotel list.
    private int listReducers;

    //the number of reducers supporting the track of hotel detail.
    private int detailReducers;

    //the os map.
    private HashMap<String, Integer> osUserReducerMap = new LinkedHashMap<>();
    private HashMap<String, Integer> osUserBaseMap = new LinkedHashMap<>();

    private HashMap<String, Integer> osListReducerMap = new LinkedHashMap<>();
    private HashMap<String, Integer> osListBaseMap = new LinkedHashMap<>();

    private HashMap<String, Integer> osDetailReducerMap = new LinkedHashMap<>();
    private HashMap<String, Integer> osDetailBaseMap = new LinkedHashMap<>();

    @Override
    public int getPartition(Text key, ListOutputValue value, int numPartitions) {
        if (totalReducers != numPartitions) {
            totalReducers = numPartitions;
            // Example with 28 partitions: list gets 2, user 3 and details 28-(3+2)=23, so list
            // covers 0-1, user 2-4 and details 5-27. If list rounds down to 0, one partition is
            // still set aside for it, so user starts at 1.
            listReducers = totalReducers * 2 / totalLogtypePoint;
            userReducers = totalReducers * 3 / totalLogtypePoint;
            detailReducers = totalReducers - (userReducers + (listReducers == 0 ? 1 : listReducers));

            System.out.println("ListRedcuer:" + listReducers);
            System.out.println("UserRedcuer:" + userReducers);
            System.out.println("DetailsRedcuer:" + detailReducers);

            calOsProportion(osListReducerMap, listReducers, osListBaseMap, 0);
            calOsProportion(osUserReducerMap, userReducers, osUserBaseMap, (listReducers == 0 ? 1 : listReducers));
            calOsProportion(osDetailReducerMap, detailReducers, osDetailBaseMap,
                    (listReducers == 0 ? 1 : listReducers) + userReducers);
        }
        if (key.toString().startsWith("2")) {
            return calPartitionNum(key.toString(), value, osListReducerMap, osListBaseMap);
        } else if (key.toString().startsWith("3")) {
            return calPartitionNum(key.toString(), value, osDetailReducerMap, osDetailBaseMap);
        } else {
            return calPartitionNum(key.toString(), value, osUserReducerMap, osUserBaseMap);
        }
    }

    private int calPartitionNum(String key, ListOutputValue value, HashMap<String, Integer> osReducerMap,
                                HashMap<String, Integer> osBaseMap) {
        // Seeded from the clock on every call, so calls within the same millisecond pick the same
        // reducer.
        Random rand = new Random(System.currentTimeMillis());
        int reducerNum;
        int baseNum;
        // Substrings are checked against the whole key in this order, and a key matching none of
        // them falls into other.
        if (key.toString().contains("os=android")) {
            reducerNum = osReducerMap.get("android");
            baseNum = osBaseMap.get("android");

        } else if (key.toString().contains("os=web")) {
            reducerNum = osReducerMap.get("web");
            baseNum = osBaseMap.get("web");

        } else if (key.toString().contains("os=h5")) {
            reducerNum = osReducerMap.get("h5");
            baseNum = osBaseMap.get("h5");

        } else if (key.toString().contains("os=ios")) {
            reducerNum = osReducerMap.get("ios");
            baseNum = osBaseMap.get("ios");

        } else {
            reducerNum = osReducerMap.get("other");
            baseNum = osBaseMap.get("other");
        }

        // An OS with 0 or 1 reducers always gets its base partition; with 0, that base is where
        // the following range starts.
        return baseNum + (reducerNum <= 1 ? 0 : rand.nextInt(reducerNum));
    }

    /**
     * Divides reducerNum over 36 points: other 2, ios 3, h5 6, web 12, and android takes the
     * remainder. Example with 36: 2, 3, 6, 12, and android gets 36-12-6-3-2 = 13. Small counts
     * round shares down to 0.
     */
    private void calOsProportion(HashMap<String, Integer> osPropMap, int reducerNum, HashMap<String, Integer> osBaseMap, int baseNum) {
        int otherReducer = reducerNum * 2 / totalOsPoint;
        osPropMap.put("other", otherReducer);
        // Bases are running sums of the preceding shares, starting at baseNum, in the order other,
        // ios, h5, web, android. Example with 8 reducers at base 2: shares 0, 0, 1, 2 and 5 give
        // bases 2, 2, 2, 3 and 5.
        osBaseMap.put("other", baseNum);

        int iosReducer = reducerNum * 3 / totalOsPoint;
        osPropMap.put("ios", iosReducer);
        osBaseMap.put("ios", baseNum + otherReducer);

        int h5Reducer = reducerNum * 6 / totalOsPoint;
        osPropMap.put("h5", h5Reducer);
        osBaseMap.put("h5", baseNum + otherReducer + iosReducer);

        int webReducer = reducerNum * 12 / totalOsPoint;
        osPropMap.put("web", webReducer);
        osBaseMap.put("web", baseNum + otherReducer + iosReducer + h5Reducer);

        int androidReducer = reducerNum - webReducer - h5Reducer - otherReducer - iosReducer;
        osPropMap.put("android", androidReducer);
        osBaseMap.put("android", baseNum + otherReducer + iosReducer + h5Reducer + webReducer);
    }
}
