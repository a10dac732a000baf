/*
 * Drives a two-stage MapReduce run as a Hadoop Tool. The first job turns the area table into a
 * hotel2area text output with one reducer. The second job reads LZO log files through
 * PropertyFilterMapper and PropertyFilterReducer, routes keys with FixedPartitioner and writes
 * three ORC named outputs. JobControl starts the second job only after the first succeeds, because
 * the second loads the first job's output from the distributed cache. Afterward the etl output is
 * merged into the root path and the error-row counter is logged.
 */
package com.velralio.log.cleaner;

import com.velralio.log.cleaner.utils.FileReadUtils;
import com.hadoop.mapreduce.LzoTextInputFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.orc.mapred.OrcStruct;
import org.apache.orc.mapreduce.OrcOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogDealRunner extends Configured implements Tool {
  private static final Logger logger = LoggerFactory.getLogger(LogDealRunner.class);

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    // Expects the input log path, the area table path and the working output path, in that order.
    if (args.length < 3) {
      System.err.println("Error!");
      System.exit(1);
    }
    // split drops empty tokens, so for /logs/day1/ the last item is day1. The mapper reads this
    // value back as its log date.
    String[] inputPathItems = StringUtils.split(args[0], "/");
    conf.set("elong.log.clean.filename", inputPathItems[inputPathItems.length - 1]);
    String rootPath = conf.get("elong.log.clean.output", "/data/hive/");
    logger.info("elong.log.clean.output:{}", rootPath);

    int reduceNums = getConf().getInt("mapreduce.job.reduces", 1);
    // Saved under a .bak key, which the mapper's setup reads back into mapreduce.job.reduces.
    getConf().setInt("mapreduce.job.reduces.bak", reduceNums);
    logger.info("mapreduce.job.reduces:{}", reduceNums);
    for (String arg : args) {
      logger.info("The input arg:{}", arg);
    }

    Path provinceCityTablePath = new Path(args[1]);
    Path out = new Path(args[2]);
    logger.debug("The area table's path:{}", provinceCityTablePath);
    logger.debug("The output path:{}", out);
    // The working directory is wiped recursively first, because FileOutputFormat refuses to write
    // into an existing output directory.
    out.getFileSystem(conf).delete(out, true);

    Job areaJob = Job.getInstance(conf, "etl.user_gethotel2provicejob");
    areaJob.setJarByClass(LogDealRunner.class);
    areaJob.setMapperClass(ProvinceCityReadMapper.class);
    areaJob.setReducerClass(ProvinceCityReadReducer.class);
    // Using the reducer as combiner requires that its reduce step can be applied repeatedly to
    // partial results.
    areaJob.setCombinerClass(ProvinceCityReadReducer.class);
    areaJob.setMapOutputKeyClass(Text.class);
    areaJob.setMapOutputValueClass(Text.class);
    areaJob.setOutputKeyClass(Text.class);
    areaJob.setOutputValueClass(Text.class);
    // A single reducer yields exactly one file, part-r-00000, which is the only name the cache
    // loop below registers.
    areaJob.setNumReduceTasks(1);
    FileInputFormat.setInputPaths(areaJob, new Path[] {provinceCityTablePath});
    Path areaOutputPath = new Path(args[2], "hotel2area");
    FileOutputFormat.setOutputPath(areaJob, areaOutputPath);

    Job job = Job.getInstance(conf, "etl.user_etlclientstglogs");
    job.setJarByClass(LogDealRunner.class);
    job.setMapperClass(PropertyFilterMapper.class);
    job.setReducerClass(PropertyFilterReducer.class);
    job.setPartitionerClass(FixedPartitioner.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(ListOutputValue.class);

    Path outputPath = new Path(args[2], "etl");
    FileOutputFormat.setOutputPath(job, outputPath);
    MultipleInputs.addInputPath(job, new Path(args[0]), LzoTextInputFormat.class);
    MultipleOutputs.addNamedOutput(job, "TableHotelList",
        OrcOutputFormat.class, NullWritable.class, OrcStruct.class);
    MultipleOutputs.addNamedOutput(job, "TableHotelDetails",
        OrcOutputFormat.class, NullWritable.class, OrcStruct.class);
    MultipleOutputs.addNamedOutput(job, "BasicUserInfo",
        OrcOutputFormat.class, NullWritable.class, OrcStruct.class);
    MultipleOutputs.setCountersEnabled(job, true);

    // Runs once, matching the single reducer of the area job. The index is padded to five digits,
    // as in part-r-00000.
    for (int fileIndex = 0; fileIndex < 1; ++fileIndex) {
      Path cachePath =
          new Path(areaOutputPath,
              "part-r-" + StringUtils.leftPad(String.valueOf(fileIndex), 5, '0'));
      logger.debug("first job cache file:{}", cachePath);
      job.addCacheFile(cachePath.toUri());
    }
    
    ControlledJob jobFirst = new ControlledJob(conf);
    jobFirst.setJob(areaJob);
    ControlledJob jobSecond = new ControlledJob(conf);
    jobSecond.setJob(job);
    jobSecond.addDependingJob(jobFirst);
    JobControl jobControl = new JobControl("ClientLogCleaner");
    jobControl.addJob(jobFirst);
    jobControl.addJob(jobSecond);
    // JobControl's run loop submits each job once its dependencies finish. It runs on its own
    // thread because run blocks.
    Thread t = new Thread(jobControl);
    t.start();

    logger.debug("started");
    // Spins without sleeping until both jobs have succeeded or failed.
    while (!jobControl.allFinished()) {
    }

    System.out.println(jobControl.getSuccessfulJobList());
    jobControl.stop();
      // The etl output is merged into the root path, then the working directory is marked for
      // deletion when the FileSystem closes.
      FileReadUtils.mergeDirs(out.getFileSystem(conf), outputPath, rootPath);
      out.getFileSystem(conf).deleteOnExit(out);

      Counters counters = job.getCounters();
      Counter counter = counters.findCounter("elong-hotel-revenue-stream", "errorRowCounter");
      logger.info("this time has {} rows failed to parse.",
          counter == null ? 0 : counter.getValue());

      // Exit status is 1 if either job failed, otherwise 0.
      return jobControl.getFailedJobList().size() > 0 ? 1 : 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new LogDealRunner(), args);
    System.exit(res);
  }

}
