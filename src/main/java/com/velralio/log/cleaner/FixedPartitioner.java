/*
 * Chooses a reduce partition for each map output key from fixed tables. The key's first character
 * and the os= marker it contains pick a base partition and a width, and a random offset within
 * that width spreads the keys over a block of reducers. A key whose second character is not "0",
 * or that matches no os marker, goes to partition 78.
 */
package com.velralio.log.cleaner;

import java.util.Random;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class FixedPartitioner extends Partitioner<Text, ListOutputValue> {
  @Override
  public int getPartition(Text key, ListOutputValue value, int numPartitions) {
    int basePartitionIndex = 78;
    int deltaPartitionNum = 1;
    // Seeded from the clock on every call, so one key can land in different partitions of its
    // block. Only blocks wider than one use it.
    Random rand = new Random(System.currentTimeMillis());
    // substring(1, 2) needs a key of at least two characters, or it throws
    // StringIndexOutOfBoundsException.
    if (key.toString().substring(1, 2).equals("0")) {
      if (key.toString().startsWith("2")) {
        if (key.toString().contains("os=h5")) {
          basePartitionIndex = 0;
          deltaPartitionNum = 1;
        } else if (key.toString().contains("os=android")) {
          basePartitionIndex = 0;
          deltaPartitionNum = 1;
        } else if (key.toString().contains("os=web")) {
          basePartitionIndex = 1;
          deltaPartitionNum = 2;
        } else if (key.toString().contains("os=ios")) {
          basePartitionIndex = 3;
          deltaPartitionNum = 1;
        } else if (key.toString().contains("os=wechat")) {
          basePartitionIndex = 4;
          deltaPartitionNum = 1;
        }
      } else if (key.toString().startsWith("3")) {
        // Markers are tested in this order and the first match wins.
        if (key.toString().contains("os=android")) {
          basePartitionIndex = 5;
          // Example: a key starting with "3" that contains os=android yields 5 + nextInt(30), a
          // partition from 5 to 34.
          deltaPartitionNum = 30;
        } else if (key.toString().contains("os=h5")) {
          basePartitionIndex = 35;
          deltaPartitionNum = 6;
        } else if (key.toString().contains("os=ios")) {
          basePartitionIndex = 41;
          deltaPartitionNum = 2;
        } else if (key.toString().contains("os=wechat")) {
          basePartitionIndex = 43;
          deltaPartitionNum = 1;
        } else if (key.toString().contains("os=web")) {
          basePartitionIndex = 44;
          deltaPartitionNum = 16;
        }
      } else {
        if (key.toString().contains("os=android")) {
          basePartitionIndex = 60;
          deltaPartitionNum = 8;
        } else if (key.toString().contains("os=ios")) {
          basePartitionIndex = 68;
          deltaPartitionNum = 1;
        } else if (key.toString().contains("os=wechat")) {
          basePartitionIndex = 69;
          deltaPartitionNum = 1;
        } else if (key.toString().contains("os=h5")) {
          basePartitionIndex = 70;
          deltaPartitionNum = 2;
        } else if (key.toString().contains("os=web")) {
          basePartitionIndex = 72;
          deltaPartitionNum = 6;
        }
      }
    }
    // A width of 1 returns the base itself. Otherwise the result is the base plus a value from 0
    // to width-1.
    return basePartitionIndex + ((deltaPartitionNum <= 1) ? 0 : rand.nextInt(deltaPartitionNum));
  }

}
