/*
 * Drives OXMLTableUDTF the way Hive runs a GenericUDTF. table sets a collector, initializes with
 * one inspector per argument taken from the first row, processes every row and closes, then
 * returns the collected rows as strings in order. A plain string argument gets a string inspector.
 * A struct(...) pair from XQueryUDFTest carries its own inspector at index 0 and its value at
 * index 1. The tests cover path and XQuery row generators, namespace bindings, dynamic errors and
 * argument checks.
 */
package oracle.hadoop.xquery.hive;

import static oracle.hadoop.xquery.hive.XQueryUDFTest.struct;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaIntObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaStringObjectInspector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.udf.generic.Collector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.junit.Test;

/** Job 4: xml_table, called as Hive calls a GenericUDTF. */
public class XMLTableUDTFTest {

  /** Runs xml_table over rows of arguments; each argument is a STRING or a struct(...). */
  static List<String> table(Object[]... rows) throws Exception {
    // out is final because the anonymous collector adds to it.
    final List<String> out = new ArrayList<String>();
    OXMLTableUDTF udtf = new OXMLTableUDTF();
    udtf.setCollector(new Collector() {
      public void collect(Object row) {
        // Each forwarded row is an Object[] of column values, printed like "[a, b]".
        out.add(Arrays.toString((Object[]) row));
      }
    });
    // Inspectors come only from the first row, so every row must have the same argument shape.
    ObjectInspector[] inspectors = new ObjectInspector[rows[0].length];
    for (int i = 0; i < inspectors.length; i++) {
      inspectors[i] = rows[0][i] instanceof Object[] ? (ObjectInspector) ((Object[]) rows[0][i])[0]
                      : javaStringObjectInspector;
    }
    udtf.initialize(inspectors);
    for (Object[] row : rows) {
      Object[] values = new Object[row.length];
      for (int i = 0; i < row.length; i++) {
        values[i] = row[i] instanceof Object[] ? ((Object[]) row[i])[1] : row[i];
      }
      // Struct arguments pass only their value list, matching the inspector chosen above.
      udtf.process(values);
    }
    // out is returned only after close, which Hive calls once after the last row.
    udtf.close();
    return out;
  }

  /**
   * The first comment has no like children; the others have two and one.
   */
  static final String[] COMMENTS = {
    "<comment id=\"12345\" user=\"john\" text=\"It is raining :( \"/>",
    "<comment id=\"56789\" user=\"kelly\" text=\"I won the lottery!\"><like user=\"john\"/><like user=\"mike\"/></comment>",
    "<comment id=\"54321\" user=\"mike\" text=\"Happy New Year!\"><like user=\"laura\"/></comment>" };

  static List<String> overComments(String query, Object[] columns) throws Exception {
    Object[][] rows = new Object[COMMENTS.length][];
    for (int i = 0; i < rows.length; i++) {
      // Each row keeps the same query and columns, and only the XML changes.
      rows[i] = new Object[] { query, COMMENTS[i], columns };
    }
    return table(rows);
  }

  @Test
  public void oneRowPerItemWithTheFirstItemOfEachColumn() throws Exception {
    // x/y yields two y items and so two rows. Columns ./z and ./w give a, b and c, null, since the
    // second y has no w.
    assertEquals(Arrays.asList("[a, b]", "[c, null]"), table(new Object[] { "x/y",
        "<x>\n <y>\n <z>a</z>\n <w>b</w>\n </y>\n <y>\n <z>c</z>\n </y>\n </x>\n", struct("./z", "./w") }));
    // With no column struct there is one column, each item's string value.
    assertEquals(Arrays.asList("[hello]", "[world]"),
        table(new Object[] { "x/y", "<x><y>hello</y><y>world</y></x>" }));
    // A leading struct binds prefix ns. Counting z under each y gives 1 and 2.
    assertEquals(Arrays.asList("[1]", "[2]"), table(new Object[] { struct("ns", "http://example.org"),
        "ns:x/ns:y", "<x xmlns='http://example.org'><y><z/></y><y><z/><z/></y></x>", struct("count(./ns:z)") }));
  }

  @Test
  public void lateralViewOverRowsOfXml() throws Exception {
    assertEquals(Arrays.asList("[12345, john, 0]", "[56789, kelly, 2]", "[54321, mike, 1]"),
        overComments("comment", struct("./@id", "./@user", "fn:count(./like)")));
    // %s fills the for clause. With it empty, the comment without likes returns no r and no row.
    // With "allowing empty", it yields one r whose like is empty, shown as "[12345, john, ]".
    String likes = "let $comment := ./comment\n for $like %s in $comment/like\n return\n <r>\n"
        + " <id>{$comment/@id/data()}</id>\n <user>{$comment/@user/data()}</user>\n"
        + " <like>{$like/@user/data()}</like>\n </r>\n";
    Object[] columns = struct("./id", "./user", "./like");
    assertEquals(Arrays.asList("[56789, kelly, john]", "[56789, kelly, mike]", "[54321, mike, laura]"),
        overComments(String.format(likes, ""), columns));
    assertEquals(Arrays.asList("[12345, john, ]", "[56789, kelly, john]", "[56789, kelly, mike]",
        "[54321, mike, laura]"), overComments(String.format(likes, "allowing empty"), columns));
  }

  @Test
  public void dynamicErrorsLeaveOutTheRowOrTheColumn() throws Exception {
    // The failing xs:int cast nulls only its column; string(.) still gives foo.
    assertEquals(Arrays.asList("[null, foo]"),
        table(new Object[] { "x", "<x>foo</x>", struct("xs:int(.)", "string(.)") }));
    // The malformed first row is dropped, and the run goes on to yield [2] from the second.
    assertEquals(Arrays.asList("[2]"), table(new Object[] { "x", "<x></invalid" },
                                             new Object[] { "x", "<x>2</x>" }));
  }

  @Test
  public void wrongArgumentsAreRefused() throws Exception {
    ObjectInspector s = javaStringObjectInspector;
    ObjectInspector pair = (ObjectInspector) struct("p", "u")[0];
    // Each argument list must be refused by initialize with the id in brackets, for example a lone
    // string or five arguments.
    assertRefused("OXHV0001", s);
    assertRefused("OXHV0001", pair, s, s, s, s);
    assertRefused("OXHV0001", pair, s);
    assertRefused("OXHV0009", s, s, s, s);
    assertRefused("OXHV0009", (ObjectInspector) struct("p")[0], s, s);
    assertRefused("OXHV0009", (ObjectInspector) struct("p", 1)[0], s, s);
    assertRefused("OXHV0010", s, s, s);
    assertRefused("OXHV0010", s, s, (ObjectInspector) struct()[0]);
    assertRefused("OXHV0010", s, s, (ObjectInspector) struct(1)[0]);
    assertRefused("OXHV0002", javaIntObjectInspector, s);
  }

  /**
   * fail throws an AssertionError, which the UDFArgumentException catch does not take.
   */
  private static void assertRefused(String id, ObjectInspector... arguments) {
    try {
      new OXMLTableUDTF().initialize(arguments);
      fail(id);
    } catch (UDFArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("[" + id + "]"));
    }
  }
}
