/*
 * Round-trips a ListOutputValue through its Writable write and readFields. It checks that a null,
 * a string and an array come back as null, Text and an OrcList with the same null slot.
 */
package com.velralio.log.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.apache.hadoop.io.Text;
import org.apache.orc.mapred.OrcList;
import org.junit.Test;

public class ListOutputValueTest {

  @Test
  public void nullStringAndArrayValuesSurviveTheWireAndBecomeOrcValues() throws Exception {
    ListOutputValue written = new ListOutputValue();
    written.add(null);
    written.add("value");
    written.add(new Object[] {"a", null});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    written.write(new DataOutputStream(bytes));

    ListOutputValue read = new ListOutputValue();
    // A leftover entry is added before reading, so the asserted size of 3 shows that readFields
    // replaces earlier contents instead of appending to them.
    read.add("left over");
    read.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

    assertEquals(3, read.size());
    assertNull(read.get(0));
    assertEquals(new Text("value"), read.get(1));
    OrcList<?> array = (OrcList<?>) read.get(2);
    assertEquals(2, array.size());
    assertEquals(new Text("a"), array.get(0));
    assertNull(array.get(1));
  }
}
