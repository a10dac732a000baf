/*
 * Builds column and table configs from JSON with fastjson, which picks the class by @type, and
 * checks their extraction rules against hand-made fields. The rules cover os classification, uid
 * choice, named transforms, distinct values from a JSON array, and the rows, hotel id and
 * partition string of the two table kinds.
 */
package com.velralio.log.cleaner.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ConfigRulesTest {

  /**
   * Each call parses a new config and passes a new empty map, so nothing carries over between
   * assertions.
   */
  private static String columnValue(String columnJson, String... line) {
    return JSON.parseObject(columnJson, ColumnConfig.class).getValue(line, new HashMap<Integer, JSONObject>());
  }

  private static String os(String request) {
    return columnValue("{\"@type\":\"ostype\",\"columnIndex\":0}", request);
  }

  @Test
  public void osColumnFollowsSearchFromChannelOsAndOrderId() {
    // SearchFrom 0 gives mis, and 1 gives web unless the channel is NorthBound, which gives nbapi.
    // With SearchFrom 2 the result follows user_info.os, or unknown if that is absent. Without
    // SearchFrom the result is other.
    assertEquals("mis", os("{\"caller_attr\":{\"SearchFrom\":0}}"));
    assertEquals("web", os("{\"caller_attr\":{\"SearchFrom\":1,\"channel\":\"pc\"}}"));
    assertEquals("nbapi", os("{\"caller_attr\":{\"SearchFrom\":1,\"channel\":\"NorthBound\"}}"));
    // The same html5wap request is classified by its order_id: the assertions expect wechat,
    // qqwallet and h5 for the three ids.
    String h5 = "{\"caller_attr\":{\"SearchFrom\":2},\"user_info\":{\"os\":\"html5wap\"},\"customer_attr\":{\"order_id\":\"%s\"}}";
    assertEquals("wechat", os(String.format(h5, "60001")));
    assertEquals("qqwallet", os(String.format(h5, "6096")));
    assertEquals("h5", os(String.format(h5, "1")));
    assertEquals("android", os("{\"caller_attr\":{\"SearchFrom\":2},\"user_info\":{\"os\":\"android\"}}"));
    assertEquals("ios", os("{\"caller_attr\":{\"SearchFrom\":2},\"user_info\":{\"os\":\"iphone\"}}"));
    assertEquals("symbian", os("{\"caller_attr\":{\"SearchFrom\":2},\"user_info\":{\"os\":\"symbian\"}}"));
    assertEquals("unknown", os("{\"caller_attr\":{\"SearchFrom\":2}}"));
    assertEquals("other", os("{\"user_info\":{\"os\":\"iphone\"}}"));
  }

  @Test
  public void uidColumnTakesTheDeviceFieldOnlyForMobileSearches() {
    String uid = "{\"@type\":\"uid\",\"columnIndex\":0}";
    String cookie = ",\"user_info\":{\"cookie_id\":\"cookie\"}}";
    // With SearchFrom 2 the uid is field 3, the device; with 1 it is cookie_id; without
    // caller_attr it is null.
    assertEquals("device", columnValue(uid, "{\"caller_attr\":{\"SearchFrom\":2}" + cookie, "-", "-", "device"));
    assertEquals("cookie", columnValue(uid, "{\"caller_attr\":{\"SearchFrom\":1}" + cookie, "-", "-", "device"));
    assertNull(columnValue(uid, "{\"x\":1" + cookie, "-", "-", "device"));
  }

  @Test
  public void columnValuesAreTransformedInTheNamedOrder() {
    // Transforms run left to right: split breaks "[3,1,2]" into elements, order sorts them, and
    // they are joined with commas. An unknown name leaves the split order as it is.
    assertEquals("1,2,3", columnValue("{\"@type\":\"generic\",\"transformsString\":\"split,order\"}", "[3,1,2]"));
    assertEquals("3,1,2", columnValue("{\"@type\":\"generic\",\"transformsString\":\"split,unknown\"}", "[3,1,2]"));
  }

  @Test
  public void jsonArrayColumnGivesTheDistinctPropertyValues() {
    // propertyName a.b is followed as a path; the duplicate y is returned once and the element
    // without a adds nothing. Because the order is not fixed, the values are sorted before
    // comparing.
    Object[] values = (Object[]) JSON.parseObject("{\"@type\":\"jsonArray\",\"columnIndex\":0,\"propertyName\":\"a.b\"}",
        ColumnConfig.class).getValue(new String[] {"[{\"a\":{\"b\":\"y\"}},{\"a\":{\"b\":\"x\"}},{\"a\":{\"b\":\"y\"}},{\"c\":1}]"});
    Arrays.sort(values);
    assertArrayEquals(new Object[] {"x", "y"}, values);
  }

  @Test
  public void jsonArrayTableGivesARowPerElementWithItsPositionAndThePaddedHotelId() {
    // The array in field 1 is expanded into one row per element. Columns follow their order value,
    // not their list position, so mhotelId (order 1) comes before price (order 2).
    TableConfig table = JSON.parseObject("{\"@type\":\"JsonArrayTable\",\"columnIndex\":1,\"columnConfigList\":["
        + "{\"@type\":\"json\",\"columnName\":\"price\",\"order\":2,\"columnIndex\":1,\"propertyName\":\"price\"},"
        + "{\"@type\":\"json\",\"columnName\":\"mhotelId\",\"order\":1,\"columnIndex\":1,\"propertyName\":\"mhotelId\"}],"
        + "\"partitionConfigList\":[{\"@type\":\"generic\",\"columnName\":\"executetime\",\"columnIndex\":0}]}",
        TableConfig.class);
    table.getValue(new String[] {"2020-01-05 10:00:00",
        "[{\"mhotelId\":\"1470122\",\"price\":\"399\"},{\"mhotelId\":\"90001\",\"price\":\"120\"}]"});
    // getRowsList is flat: position, mhotelId and price for each element in turn.
    assertEquals("[0, 1470122, 399, 1, 90001, 120]", table.getRowsList().toString());
    // The hotel id is the first element's mhotelId, left-padded with zeros to 8 digits.
    assertEquals("01470122", table.getHotelId());
    // The prefix is 0 when the executetime day equals the given run day and 1 otherwise, followed
    // by dt=yyyy-MM-dd/.
    assertEquals("0dt=2020-01-05/", table.getPartitionResults2Str("20200105"));
    assertEquals("1dt=2020-01-05/", table.getPartitionResults2Str("20200106"));
  }

  @Test
  public void hotelIdsListGivesItsFirstIdPadded() {
    TableConfig table = JSON.parseObject("{\"@type\":\"JsonStrTable\",\"columnConfigList\":["
        + "{\"@type\":\"json\",\"columnName\":\"mhotel_ids\",\"columnIndex\":0,\"propertyName\":\"mhotel_ids\"}],"
        + "\"partitionConfigList\":[{\"@type\":\"ostype\",\"columnIndex\":0}]}", TableConfig.class);
    // The first id in mhotel_ids, 90001, becomes 00090001, and the os partition string has no day
    // prefix.
    table.getValue(new String[] {"{\"mhotel_ids\":[90001,1470122],\"caller_attr\":{\"SearchFrom\":0}}"});
    assertEquals("00090001", table.getHotelId());
    assertEquals("os=mis/", table.getPartitionResults2Str("20200105"));
    // A second getValue replaces the previous hotel id, and an empty id list gives null.
    table.getValue(new String[] {"{\"mhotel_ids\":[]}"});
    assertNull(table.getHotelId());
  }
}
