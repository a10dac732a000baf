/*
 * Exercises FileReadUtils.mergeDirs on the local filesystem, moving a job's output tree from an
 * etl folder into a hive folder. The first test checks that a table absent from hive is moved
 * whole, and that an existing table gains new dt/os directories and files beside its old ones. It
 * also checks that loose files at the etl root are not carried over. The second test checks that a
 * filesystem failure reaches the caller as an IOException.
 */
package com.velralio.log.cleaner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReadUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates missing parent folders and writes distinct content, so a moved file can be recognised
   * by its bytes.
   */
  private File file(String path, String content) throws Exception {
    File file = new File(tmp.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void mergeMovesNewTablesWholeAndMergesExistingOnesLevelByLevel() throws Exception {
    String users = "hotel_revenue_search_log_base_userinfo_data/";
    String lists = "hotel_revenue_search_log_hotel_list_data/";
    file("etl/" + lists + "dt=2020-01-05/os=ios/20200105-r-00003.orc", "list");
    file("etl/" + users + "dt=2020-01-05/os=ios/20200105-r-00068.orc", "new user");
    file("etl/" + users + "dt=2020-01-04/os=android/20200105-r-00078.orc", "other day");
    file("etl/part-r-00000", "");
    file("hive/" + users + "dt=2020-01-05/os=ios/20200104-r-00068.orc", "old user");
    file("hive/" + users + "dt=2020-01-03/os=web/20200103-r-00072.orc", "older user");

    FileReadUtils.mergeDirs(FileSystem.getLocal(new Configuration()),
        new Path(new File(tmp.getRoot(), "etl").getPath()), new File(tmp.getRoot(), "hive").getPath());

    File hive = new File(tmp.getRoot(), "hive");
    assertEquals("list", new String(Files.readAllBytes(
        new File(hive, lists + "dt=2020-01-05/os=ios/20200105-r-00003.orc").toPath()), "UTF-8"));
    // The list table did not exist in hive, so it moves whole and leaves nothing under etl.
    assertFalse(new File(tmp.getRoot(), "etl/" + lists).exists());
    // The old and new files share one os directory, so merging goes level by level instead of
    // replacing the directory.
    assertTrue(new File(hive, users + "dt=2020-01-05/os=ios/20200104-r-00068.orc").exists());
    assertTrue(new File(hive, users + "dt=2020-01-05/os=ios/20200105-r-00068.orc").exists());
    assertTrue(new File(hive, users + "dt=2020-01-04/os=android/20200105-r-00078.orc").exists());
    assertTrue(new File(hive, users + "dt=2020-01-03/os=web/20200103-r-00072.orc").exists());
    // part-r-00000 sits at the etl root, outside any table, and must not be moved.
    assertFalse(new File(hive, "part-r-00000").exists());
  }

  @Test(expected = IOException.class)
  public void mergeFailureReachesTheCaller() throws Exception {
    file("etl/hotel_revenue_search_log_hotel_list_data/dt=2020-01-05/os=ios/20200105-r-00003.orc", "list");
    // hive is a regular file, so the target hive/root cannot be created under it.
    file("hive", "a file, not a directory");

    FileReadUtils.mergeDirs(FileSystem.getLocal(new Configuration()),
        new Path(new File(tmp.getRoot(), "etl").getPath()), new File(tmp.getRoot(), "hive/root").getPath());
  }
}
