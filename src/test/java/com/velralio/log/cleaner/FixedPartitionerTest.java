/*
 * Drives the fixed partitioner with table-prefixed keys over 79 reducers and asserts that each
 * table and os pair falls inside its own reducer range. The second character of the key is 0 for
 * the run's own day. A key with 1 there, as produced for another day, must land on reducer 78.
 */
package com.velralio.log.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.Text;
import org.junit.Test;

public class FixedPartitionerTest {

  @Test
  public void eachTableAndOsLandsInItsRangeAndOtherDaysGoTo78() {
    // key prefix, os, first partition, last partition
    Object[][] ranges = {
        {"2", "h5", 0, 0}, {"2", "android", 0, 0}, {"2", "web", 1, 2}, {"2", "ios", 3, 3}, {"2", "wechat", 4, 4},
        {"3", "android", 5, 34}, {"3", "h5", 35, 40}, {"3", "ios", 41, 42}, {"3", "wechat", 43, 43}, {"3", "web", 44, 59},
        {"1", "android", 60, 67}, {"1", "ios", 68, 68}, {"1", "wechat", 69, 69}, {"1", "h5", 70, 71}, {"1", "web", 72, 77},
        {"1", "mis", 78, 78}};
    FixedPartitioner partitioner = new FixedPartitioner();
    for (Object[] range : ranges) {
      // Keys are the table digit, the day flag, then the dt and os directories; for example,
      // 30dt=2020-01-05/os=h5/ must fall in 35 to 40.
      Text key = new Text(range[0] + "0dt=2020-01-05/os=" + range[1] + "/");
      // The value is passed as null, so the partition may depend only on the key and the reducer
      // count.
      int partition = partitioner.getPartition(key, null, 79);
      assertTrue(key + " -> " + partition, partition >= (Integer) range[2] && partition <= (Integer) range[3]);
    }
    assertEquals(78, partitioner.getPartition(new Text("31dt=2020-01-04/os=android/"), null, 79));
  }
}
