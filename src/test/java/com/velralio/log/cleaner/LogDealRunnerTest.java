/*
 * Runs the whole cleaning tool end to end on the local filesystem. A day of lzop-compressed,
 * tab-separated search logs and an area table are written to temporary folders, and LogDealRunner
 * is started through ToolRunner with 79 reducers and an output root. The ORC tables under that
 * root are then read back with readTable. The assertions check the area job's hotel dedup, the
 * dt/os partition directories of the three tables and the row contents. Each row's generated log
 * id is removed by dropLogId or dropLogIds, because its value is only known from the output.
 */
package com.velralio.log.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.airlift.compress.lzo.LzopCodec;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.hadoop.util.ToolRunner;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDealRunnerTest {
  /**
   * TemporaryFolder gives each test a fresh directory and removes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A request with SearchFrom 2 and os iphone, which the os column classifies as ios; replacing
   * iphone with android moves a row into the android partition.
   */
  private static final String REQUEST_IOS =
      "{\"caller_attr\":{\"SearchFrom\":2},\"user_info\":{\"os\":\"iphone\",\"cookie_id\":\"c1\"}}";

  @Test
  public void cleansADayOfLogsIntoTheThreeTables() throws Exception {
    File logDir = tmp.newFolder("logs", "20200105");
    // Fields are execute time, a kind, a session, a device, the request JSON, the result array and
    // four placeholders. Kind 1 rows reach the hotel list table and kind 2 rows reach the details
    // table. The truncated s4 line at the end must produce no row at all.
    String log = String.join("\n",
        // a bad execute time fails this line alone
        "-\t1\ts5\tdev5\t" + REQUEST_IOS + "\t[{\"mhotelId\":\"1470122\",\"price\":\"100\"}]\t-\t-\t-\t-",
        "2020-01-05 10:00:00\t1\ts1\tdev1\t" + REQUEST_IOS
            + "\t[{\"mhotelId\":\"1470122\",\"price\":\"399\"},{\"mhotelId\":\"90001\",\"price\":\"120\"}]\t-\t-\t-\t-",
        "2020-01-05 11:00:00\t2\ts2\tdev2\t{\"caller_attr\":{\"SearchFrom\":1},\"user_info\":{\"cookie_id\":\"c2\"},"
            + "\"mhotel_ids\":[90001]}\t[{\"room_id\":\"r1\",\"price\":\"300\"},{\"room_id\":\"r2\",\"price\":\"350\"}]\t-\t-\t-\t-",
        "2020-01-04 23:59:00\t1\ts3\tdev3\t" + REQUEST_IOS.replace("iphone", "android")
            + "\t[{\"mhotelId\":\"1470122\",\"price\":\"401\"}]\t-\t-\t-\t-",
        // an empty or malformed request gives os=other and null columns
        "2020-01-05 13:00:00\t2\ts7\tdev7\t\t[{\"room_id\":\"r3\",\"price\":\"200\"}]\t-\t-\t-\t-",
        "2020-01-05 14:00:00\t1\ts8\tdev8\t{bad\t[{\"mhotelId\":\"90001\",\"price\":\"99\"}]\t-\t-\t-\t-",
        "2020-01-05 12:00:00\t1\ts4") + "\n";
    // The file must be lzop-compressed and end in .lzo; the -D below registers the same codec so
    // the job can read it.
    try (OutputStream out = new LzopCodec().createOutputStream(
        Files.newOutputStream(new File(logDir, "log.lzo").toPath()))) {
      out.write(log.getBytes(StandardCharsets.UTF_8));
    }
    File areaDir = tmp.newFolder("area");
    // Area lines are a padded hotel id, a province and a city separated by \001. Hotel 01470122
    // appears twice, so the area job's dedup can be checked on the work output.
    Files.write(new File(areaDir, "area.txt").toPath(),
        ("01470122\001Jiangsu\001Nanjing\n00090001\001Beijing\001Beijing\n01470122\001Jiangsu\001Nanjing\n")
            .getBytes(StandardCharsets.UTF_8));
    File hive = new File(tmp.getRoot(), "hive");
    File work = new File(tmp.getRoot(), "work");

    // -files ships the two JSON configs from conf/ to the tasks. The positional arguments are the
    // log folder, the area folder and a work folder, where the area job writes hotel2area; the
    // tables go under the output root given by elong.log.clean.output.
    int exitCode = ToolRunner.run(new LogDealRunner(), new String[] {
        "-files", new File("conf/loginterpretedconfig.json").getAbsolutePath() + ","
            + new File("conf/provincecityconfig.json").getAbsolutePath(),
        "-D", "io.compression.codecs=io.airlift.compress.lzo.LzopCodec",
        "-D", "mapreduce.job.reduces=79",
        "-D", "elong.log.clean.output=" + hive.getAbsolutePath(),
        logDir.getAbsolutePath(), areaDir.getAbsolutePath(), work.getAbsolutePath()});

    assertEquals(0, exitCode);
    // the area job keeps one line per hotel
    assertEquals(2, Files.readAllLines(new File(work, "hotel2area/part-r-00000").toPath()).size());

    Map<String, List<String>> users = readTable(new File(hive, "hotel_revenue_search_log_base_userinfo_data"));
    // s3's execute time of 2020-01-04 gets its own dt directory even though the logs sit in
    // 20200105, and the bad s5 line adds no partition.
    assertEquals("[dt=2020-01-04/os=android, dt=2020-01-05/os=ios, dt=2020-01-05/os=other, dt=2020-01-05/os=web]",
        users.keySet().toString());
    // The log id is read from the ios user row so the hotel list rows below can be checked to
    // carry the same id.
    String iosUser = users.get("dt=2020-01-05/os=ios").get(0);
    String iosLogId = iosUser.substring(0, iosUser.indexOf('|'));
    // User columns are log id, padded hotel id, province, city, uid and session; since SearchFrom
    // is 2, the uid is the device dev1.
    assertEquals(iosLogId + "|01470122|Jiangsu|Nanjing|dev1|s1", iosUser);
    // SearchFrom 1 yields os web and takes the uid from cookie_id c2, and the hotel comes from
    // mhotel_ids, with 90001 padded to 00090001.
    assertEquals("|00090001|Beijing|Beijing|c2|s2", dropLogId(users.get("dt=2020-01-05/os=web").get(0)));
    assertEquals("[|01470122|Jiangsu|Nanjing|dev3|s3]", dropLogIds(users.get("dt=2020-01-04/os=android")));
    // s8's unparsable request still takes its area from the first hotel of its result list but has
    // a null uid, while s7 has no hotel, so its area columns are null as well.
    assertEquals("[|00090001|Beijing|Beijing|null|s8, |null|null|null|null|s7]",
        dropLogIds(users.get("dt=2020-01-05/os=other")));

    Map<String, List<String>> lists = readTable(new File(hive, "hotel_revenue_search_log_hotel_list_data"));
    // List rows are log id, position in the result array, unpadded hotel id and price; s1's two
    // hotels give positions 0 and 1.
    assertEquals("[" + iosLogId + "|0|1470122|399, " + iosLogId + "|1|90001|120]",
        lists.get("dt=2020-01-05/os=ios").toString());
    assertEquals("[|0|1470122|401]", dropLogIds(lists.get("dt=2020-01-04/os=android")));
    assertEquals("[|0|90001|99]", dropLogIds(lists.get("dt=2020-01-05/os=other")));
    // Only three partitions appear here, because the web and s7 rows are kind 2 and go to details.
    assertEquals(3, lists.size());

    Map<String, List<String>> details = readTable(new File(hive, "hotel_revenue_search_log_hotel_details_data"));
    // Detail rows are position, the request's mhotel_ids as array text, room and price; s7 has no
    // request, so its ids are null.
    assertEquals("[|0|[90001]|r1|300, |1|[90001]|r2|350]", dropLogIds(details.get("dt=2020-01-05/os=web")));
    assertEquals("[|0|null|r3|200]", dropLogIds(details.get("dt=2020-01-05/os=other")));
    assertEquals(2, details.size());
    assertFalse(users.toString().contains("s4"));
  }

  /**
   * The leading '|' is kept, so the expected strings begin with an empty spot where the id was.
   */
  private static String dropLogId(String row) {
    return row.substring(row.indexOf('|'));
  }

  /**
   * Sorting makes the comparison independent of the order in which files and rows are read.
   */
  private static String dropLogIds(List<String> rows) {
    List<String> result = new ArrayList<String>();
    for (String row : rows) {
      result.add(dropLogId(row));
    }
    Collections.sort(result);
    return result.toString();
  }

  /** Rows of every ORC file under a table, "|"-joined, by their dt=…/os=… directory. */
  private static Map<String, List<String>> readTable(File table) throws Exception {
    // A TreeMap makes keySet print the partitions in sorted order, as asserted against users.
    Map<String, List<String>> rows = new TreeMap<String, List<String>>();
    for (File dt : table.listFiles()) {
      for (File os : dt.listFiles()) {
        for (File orc : os.listFiles((dir, name) -> name.endsWith(".orc"))) {
          Reader reader = OrcFile.createReader(new Path(orc.getPath()), OrcFile.readerOptions(new Configuration()));
          RecordReader records = reader.rows();
          VectorizedRowBatch batch = reader.getSchema().createRowBatch();
          while (records.nextBatch(batch)) {
            for (int row = 0; row < batch.size; row++) {
              StringJoiner line = new StringJoiner("|");
              for (ColumnVector column : batch.cols) {
                // Every column is cast to BytesColumnVector, so only all-string tables can be
                // read; null cells appear as the word null in the joined line.
                line.add(((BytesColumnVector) column).toString(row));
              }
              rows.computeIfAbsent(dt.getName() + "/" + os.getName(), k -> new ArrayList<String>()).add(line.toString());
            }
          }
          records.close();
        }
      }
    }
    return rows;
  }
}
