/*
 * Drives the xml_query family of GenericUDFs as Hive calls them. eval initializes a UDF with a
 * string query inspector and a bindings inspector chosen from its argument: void for null, string
 * for XML text, or a struct's own inspector. It then evaluates once and returns the result as a
 * string, or null. struct builds the (inspector, value) pairs that eval and XMLTableUDTFTest both
 * unwrap. The tests cover array, typed and exists results, error results, bindings, file reads,
 * reuse of one instance, and argument checks.
 */
package oracle.hadoop.xquery.hive;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaIntObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaStringObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaVoidObjectInspector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.junit.Test;

/** Jobs 1 to 3: xml_query, xml_query_as_*, xml_exists, called as Hive calls a GenericUDF. */
public class XQueryUDFTest {

  /**
   * The z between the two y elements shows that x/y picks only y: hello, then world.
   */
  static final String XY = "<x><y>hello</y><z/><y>world</y></x>";

  /** A STRUCT of (name, value) pairs, as Hive's struct(...) makes it. */
  static Object[] struct(Object... fields) {
    // Fields are named col1, col2 and so on. Integer gets the int inspector, Double the double
    // inspector, and anything else, null included, the string inspector. For example, struct("a",
    // 6) makes col1 a string and col2 an int.
    List<String> names = new ArrayList<String>();
    List<ObjectInspector> inspectors = new ArrayList<ObjectInspector>();
    for (int i = 0; i < fields.length; i++) {
      names.add("col" + (i + 1));
      inspectors.add(fields[i] instanceof Integer ? javaIntObjectInspector
                     : fields[i] instanceof Double ? javaDoubleObjectInspector
                     : javaStringObjectInspector);
    }
    return new Object[] {
      ObjectInspectorFactory.getStandardStructObjectInspector(names, inspectors),
      Arrays.asList(fields) };
  }

  static Object eval(GenericUDF udf, String query, Object bindings) throws HiveException {
    ObjectInspector bindingsInspector = javaStringObjectInspector;
    // Null bindings get the void inspector and stay null as the value.
    if (bindings == null) {
      bindingsInspector = javaVoidObjectInspector;
    } else if (bindings instanceof Object[]) {
      bindingsInspector = (ObjectInspector) ((Object[]) bindings)[0];
      bindings = ((Object[]) bindings)[1];
    }
    udf.initialize(new ObjectInspector[] { javaStringObjectInspector, bindingsInspector });
    Object result = udf.evaluate(new DeferredObject[] {
      new DeferredJavaObject(query), new DeferredJavaObject(bindings) });
    // Results are compared as text, so an array prints as "[hello, world]".
    return result == null ? null : result.toString();
  }

  @Test
  public void xmlQueryReturnsAStringArray() throws Exception {
    assertEquals("[hello, world]", eval(new OXMLQueryUDF(), "x/y", XY));
    // The struct alternates names and values: $data is the XML text and $v the int 1, which
    // matches only the y whose id is 1.
    assertEquals("[hello]", eval(new OXMLQueryUDF(), "fn:parse-xml($data)/x/y[@id = $v]",
        struct("data", "<x><y id='1'>hello</y><z/><y id='2'>world</y></x>", "v", 1)));
    assertEquals("[<y>hello</y>, <y>world</y>]",
        eval(new OXMLQueryUDF(), "for $y in x/y \n return serialize($y)\n", XY));
    // No match gives an empty array, not null.
    assertEquals("[]", eval(new OXMLQueryUDF(), "x/foo", XY));
  }

  @Test
  public void xmlQueryAsTypeCastsTheFirstItem() throws Exception {
    String twelve = "<x><y>12</y></x>";
    // Each case is the UDF, query, bindings and expected text. 12.4 + 28.5 gives 40.9. The float
    // and int cases take the first of 123 and 456. 5 * 1000000000 is past the int range, which
    // bigint holds.
    Object[][] cases = {
      { new OXMLQueryStringUDF(), "x/y", XY, "hello" },
      { new OXMLQueryBooleanUDF(), "x/y castable as xs:double", "<x><y>one</y></x>", "false" },
      { new OXMLQueryDoubleUDF(), "parse-xml($data)/x/y + $z", struct("data", "<x><y>12.4</y></x>", "z", 28.5), "40.9" },
      { new OXMLQueryFloatUDF(), "x/y", "<x><y>123</y><y>456</y></x>", "123.0" },
      { new OXMLQueryIntUDF(), "x/y", "<x><y>123</y><y>456</y></x>", "123" },
      { new OXMLQueryBigintUDF(), "x/y * 1000000000", "<x><y>5</y></x>", "5000000000" },
      { new OXMLQuerySmallintUDF(), "parse-xml($data)/x/y + $z", struct("data", twelve, "z", 30), "42" },
      { new OXMLQueryTinyintUDF(), "parse-xml($data)/x/y + $z", struct("data", twelve, "z", 30), "42" },
    };
    for (Object[] c : cases) {
      // The class name becomes the assertion message, naming the failing case.
      assertEquals(c[0].getClass().getSimpleName(), c[3], eval((GenericUDF) c[0], (String) c[1], c[2]));
    }
    assertEquals("<html><head><title>Employee Details</title></head><body>Name: John Doe</body></html>",
        eval(new OXMLQueryStringUDF(),
             "fn:serialize(<html><head><title>{$desc}</title></head><body>Name: {$name}</body></html>)",
             struct("desc", "Employee Details", "name", "John Doe")));
  }

  @Test
  public void xmlExistsTellsWhetherTheResultIsEmpty() throws Exception {
    assertEquals("true", eval(new OXMLExists(), "x/y", "<x><y>123</y></x>"));
    assertEquals("false", eval(new OXMLExists(), "x/z", "<x><y>123</y></x>"));
    assertEquals("true", eval(new OXMLExists(), "parse-xml($data)/x/y[@id = $value]",
        struct("data", "<x><y id='1'/><y id='2'/></x>", "value", 2)));
  }

  @Test
  public void emptyResultsAndDynamicErrorsGiveTheErrorResult() throws Exception {
    // Malformed XML gives an empty array from xml_query, false from xml_exists, and null from the
    // typed functions below.
    assertEquals("[]", eval(new OXMLQueryUDF(), "x/y", "<x><y>hello</y></invalid"));
    assertEquals("false", eval(new OXMLExists(), "x/y", "<x><y>123</invalid></x>"));
    assertNull(eval(new OXMLQueryStringUDF(), "x/foo", XY));
    assertNull(eval(new OXMLQueryIntUDF(), "x/y", "<x><y>foo</y></x>"));
    // 12.3 is not an int, and 456 is outside tinyint's -128..127, so both give null.
    assertNull(eval(new OXMLQueryIntUDF(), "x/y", "<x><y>12.3</y></x>"));
    assertNull(eval(new OXMLQueryTinyintUDF(), "x/y", "<x><y>456</y></x>"));
  }

  @Test
  public void bindingsMayBeNullOrNameVariablesTheQueryDoesNotUse() throws Exception {
    // With null bindings the query runs without a context item: 1 + 1 gives [2].
    assertEquals("[2]", eval(new OXMLQueryUDF(), "1 + 1", null));
    assertEquals("[7]", eval(new OXMLQueryUDF(), "$a + 1", struct("a", 6, "unused", "x")));
    // A null binding value makes $a empty, so the result is [].
    assertEquals("[]", eval(new OXMLQueryUDF(), "$a", struct("a", null)));
  }

  @Test
  public void docAndUnparsedTextReadFilesRelativeToTheWorkingDirectory() throws Exception {
    // The relative paths in fn:doc and fn:unparsed-text resolve against the working directory,
    // where target/docs is created.
    File dir = new File("target/docs");
    dir.mkdirs();
    Files.write(new File(dir, "test.xml").toPath(), XY.getBytes("UTF-8"));
    Files.write(new File(dir, "test.txt").toPath(), "text".getBytes("UTF-8"));
    assertEquals("[hello, world, text]", eval(new OXMLQueryUDF(),
        "fn:doc('target/docs/test.xml')/x/y, fn:unparsed-text('target/docs/test.txt')", null));
  }

  @Test
  public void theQueryIsReadOncePerTextAndEachRowIsBoundAgain() throws Exception {
    // One instance is initialized once and evaluated twice with the same query text. Each call
    // must reflect its own row's XML, giving 1 and then 2.
    OXMLQueryIntUDF udf = new OXMLQueryIntUDF();
    udf.initialize(new ObjectInspector[] { javaStringObjectInspector, javaStringObjectInspector });
    for (int i = 1; i <= 2; i++) {
      assertEquals(String.valueOf(i), udf.evaluate(new DeferredObject[] {
        new DeferredJavaObject("x/y"), new DeferredJavaObject("<x><y>" + i + "</y></x>") }).toString());
    }
  }

  @Test
  public void wrongArgumentsAreRefused() throws Exception {
    ObjectInspector s = javaStringObjectInspector;
    // Each inspector list must be refused at initialize with the id in brackets, for example a
    // lone string, an int query or an int bindings argument.
    assertRefused("OXHV0001", new ObjectInspector[] { s });
    assertRefused("OXHV0002", new ObjectInspector[] { javaIntObjectInspector, s });
    assertRefused("OXHV0003", new ObjectInspector[] { s, javaIntObjectInspector });
    assertRefused("OXHV0004", new ObjectInspector[] { s, (ObjectInspector) struct("a")[0] });
    assertRefused("OXHV0005", new ObjectInspector[] { s, ObjectInspectorFactory.getStandardStructObjectInspector(
        Arrays.asList("n", "v"), Arrays.<ObjectInspector>asList(s, ObjectInspectorFactory.getStandardListObjectInspector(s))) });
    assertRefused("OXHV0006", new ObjectInspector[] { s, (ObjectInspector) struct(1, 2)[0] });
    try {
      // The string inspectors pass initialize, so the null query text is refused at evaluate with
      // a HiveException.
      eval(new OXMLQueryUDF(), null, XY);
      fail();
    } catch (HiveException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("OXHV0012"));
    }
  }

  private static void assertRefused(String id, ObjectInspector[] arguments) {
    try {
      new OXMLQueryUDF().initialize(arguments);
      fail(id);
    } catch (UDFArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("[" + id + "]"));
    }
  }
}
