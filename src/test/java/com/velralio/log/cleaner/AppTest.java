/*
 * Checks that the program's entry point prints exactly one line, "Hello World!" plus the platform
 * line separator, by capturing System.out in memory during the call.
 */
package com.velralio.log.cleaner;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

  @Test
  public void printsHelloWorld() {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      App.main(new String[0]);
    } finally {
      // Restoring the console in finally keeps later tests printing normally even if main throws.
      System.setOut(console);
    }
    assertEquals("Hello World!" + System.lineSeparator(), printed.toString());
  }
}
