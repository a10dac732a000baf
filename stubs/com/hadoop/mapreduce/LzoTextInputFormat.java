/*
 * Stand-in for hadoop-lzo's LzoTextInputFormat, which Maven Central does not serve: a
 * TextInputFormat that keeps only the input files whose names end in .lzo. Decompression is left
 * to the codec that io.compression.codecs registers (io.airlift.compress.lzo.LzopCodec reads files
 * made by the lzop command).
 */
package com.hadoop.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class LzoTextInputFormat extends TextInputFormat {

  @Override
  protected List<FileStatus> listStatus(JobContext job) throws IOException {
    List<FileStatus> lzoFiles = new ArrayList<FileStatus>();
    for (FileStatus file : super.listStatus(job)) {
      if (file.getPath().getName().endsWith(".lzo")) {
        lzoFiles.add(file);
      }
    }
    return lzoFiles;
  }
}
