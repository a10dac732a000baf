/*
 * Carries one output row between map and reduce as a Hadoop Writable, as an ordered list whose
 * entries are null, a String or an Object[] of strings. write and readFields encode each entry
 * behind a one-character type tag, so both sides must agree on tags '1', '2' and '3'. get converts
 * an entry into the Text or OrcList<Text> form that ORC writers take. Callers fill the instance
 * with add or addAll, emit it, then clear it for reuse.
 */
package com.velralio.log.cleaner;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.orc.TypeDescription;
import org.apache.orc.mapred.OrcList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListOutputValue implements Writable {
  private static final Logger logger = LoggerFactory.getLogger(ListOutputValue.class);
  private List<Object> columnValueList = new LinkedList<Object>();
  /**
   * Sentinel written in place of null array items, because writeUTF cannot take null. readFields
   * turns it back into null, so a real item equal to this string also comes back as null.
   */
  public static final String nullStr = "$$!!-NULL-!!$$";
  private OrcList<Text> orcStrArray = null;

  public List<Object> getColumnValueList() {
    return columnValueList;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(columnValueList.size());
    for (Object columnValue : columnValueList) {
      if (null == columnValue) {
        out.writeChar('1');
      } else if (String.class.isInstance(columnValue)) {
        out.writeChar('2');
        out.writeUTF((String) columnValue);
      } else if (columnValue.getClass().getSimpleName().equalsIgnoreCase("object[]")) {
        out.writeChar('3');
        Object[] values = (Object[]) columnValue;
        out.writeInt(values.length);
        for (Object value : values) {
          // Items must be Strings or null. writeUTF throws UTFDataFormatException for a string
          // whose encoded form exceeds 65535 bytes.
          out.writeUTF(value == null ? nullStr : (String) value);
        }
      } else {
        logger.info("type parse failed,{}", columnValue);
      }
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    int size = in.readInt();
    // Clearing first lets Hadoop reuse one instance across records without carrying over old
    // columns.
    this.columnValueList.clear();
    for (int index = 0; index < size; index++) {
      char columnValueType = in.readChar();
      switch (columnValueType) {
        case '1':
          columnValueList.add(null);
          break;
        case '2':
          columnValueList.add(in.readUTF());
          break;
        case '3':
          int arrayLen = in.readInt();
          Object[] arrayStr = new Object[arrayLen];
          for (int jndex = 0; jndex < arrayLen; jndex++) {
            String arrayItemStr = in.readUTF();
            arrayStr[jndex] = nullStr.equals(arrayItemStr) ? null : arrayItemStr;
          }
          columnValueList.add(arrayStr);
          break;
        default:
          break;

      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Object columnValue : columnValueList) {
      if (null == columnValue) {
        sb.append("null\t");
      } else if (String.class.isInstance(columnValue)) {
        sb.append(columnValue);
      } else if (columnValue.getClass().getSimpleName().equalsIgnoreCase("object[]")) {
        Object[] values = (Object[]) columnValue;
        sb.append(StringUtils.join(values, "\t"));
      }
    }
    return sb.toString();
  }

  public void clear() {
    this.getColumnValueList().clear();
  }

  public void add(Object item) {
    this.getColumnValueList().add(item);
  }

  public void addAll(Collection<Object> items) {
    this.getColumnValueList().addAll(items);
  }

  public int size() {
    return this.getColumnValueList().size();
  }

  public WritableComparable get(int index) {
    Object value = this.getColumnValueList().get(index);
    if (value == null) {
      return null;
    } else if (String.class.isInstance(value)) {
      return new Text((String) value);
    } else if (value.getClass().getSimpleName().equalsIgnoreCase("object[]")) {
      // The OrcList is created once and then cleared and refilled, so each array get overwrites
      // the list returned by the one before. Use the result before calling get again.
      if (orcStrArray == null) {
        orcStrArray = new OrcList<Text>(TypeDescription.createList(TypeDescription.createString()));
      } else {
        orcStrArray.clear();
      }
      Object[] values = (Object[]) value;
      for (Object str : values) {
        if (null == str) {
          orcStrArray.add(null);
        } else {
          orcStrArray.add(new Text((String) str));
        }
      }
      return orcStrArray;
    } else {
      logger.info("type parse failed, {}", value);
    }
    return null;
  }


}
