/*
 * Checks that the random partitioner gives each os a contiguous slice of reducers, with the slices
 * following one another, and picks a reducer inside its slice.
 */
package com.velralio.log.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.Text;
import org.junit.Test;

public class RandomPartitionerTest {

  @Test
  public void osSlicesFollowOneAnother() throws Exception {
    // With 14 and 10 reducers the result is asserted exactly, so it must not vary with the clock.
    assertEquals(2, new RandomPartitioner().getPartition(new Text("30dt=2020-01-05/os=ios/"), null, 14));
    assertEquals(1, new RandomPartitioner().getPartition(new Text("10dt=2020-01-05/os=android/"), null, 10));
    RandomPartitioner partitioner = new RandomPartitioner();
    String[] oses = {"mis", "ios", "h5", "web", "android"};
    // firsts holds each os slice's first reducer, in the order of oses, with 79 closing the last
    // slice; for example, ios must land in 16 to 20.
    int[] firsts = {13, 16, 21, 32, 54, 79};
    // the pick inside a slice is seeded by the clock, so each slice is tried over some milliseconds
    for (int tries = 0; tries < 20; tries++) {
      for (int os = 0; os < oses.length; os++) {
        int partition = partitioner.getPartition(new Text("30dt=2020-01-05/os=" + oses[os] + "/"), null, 79);
        assertTrue(oses[os] + " -> " + partition, partition >= firsts[os] && partition < firsts[os + 1]);
      }
      Thread.sleep(1);
    }
  }
}
