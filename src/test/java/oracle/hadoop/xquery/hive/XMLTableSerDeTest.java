/*
 * Tests read XML files the way a Hive table scan does. write puts files under a per-test data
 * folder and table builds the table properties; select initializes an OXMLSerDe with them and
 * calls read. read asks OXMLInputFormat for splits, drains each split's record reader,
 * deserializes every value into a row string, and returns the rows sorted. select hands one
 * JobConf to both the serde's initialize and the input format. The plan test passes null to
 * initialize and instead stores a Hive plan in the job, so properties reach the reader through the
 * plan's partition.
 */
package oracle.hadoop.xquery.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import oracle.hadoop.xquery.hive.impl.WritableXMLWrapper;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.MapWork;
import org.apache.hadoop.hive.ql.plan.MapredWork;
import org.apache.hadoop.hive.ql.plan.PartitionDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 5 and 6: a table over XML files, read as Hive reads it: OXMLInputFormat's splits and
 * record reader, each record deserialized by OXMLSerDe.
 */
public class XMLTableSerDeTest {

  /**
   * JUnit gives each test method a fresh root, so files written by one test never show up among
   * another test's splits.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The second item has no price element, which is where the null double in oneTypedRowPerElement
   * comes from.
   */
  static final String ITEMS = "<items><item id=\"1\"><name>pen</name><price>1.5</price></item>"
      + "<item id=\"2\"><name>ink</name></item></items>";

  File write(String name, String xml, String charset) throws IOException {
    // Files always go under data/, the only folder inputFormat points the job at.
    File file = new File(tmp.getRoot(), "data/" + name);
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    // A name ending in .gz gets gzip-compressed bytes, and eachElementOnceAcrossSplitsAndFiles
    // expects that file's element among the rows.
    if (name.endsWith(".gz")) {
      out = new GZIPOutputStream(out);
    }
    // The bytes follow the given charset, so the markup test can write é as a single ISO-8859-1
    // byte.
    out.write(xml.getBytes(charset));
    // Closing the gzip stream writes its trailer; without it, the compressed file would be cut
    // short.
    out.close();
    return file;
  }

  /**
   * oxh is a flat list of key/value pairs, so table("v", "int", "oxh-elements", "a") sets
   * oxh-elements=a. An odd count throws ArrayIndexOutOfBoundsException at oxh[i + 1].
   */
  static Properties table(String columns, String types, String... oxh) {
    Properties props = new Properties();
    props.setProperty("name", "default.t");
    props.setProperty("columns", columns);
    props.setProperty("columns.types", types);
    for (int i = 0; i < oxh.length; i += 2) {
      props.setProperty(oxh[i], oxh[i + 1]);
    }
    return props;
  }

  /** Reads every split of the data folder: without a plan, as a fetch task does. */
  List<String> select(Properties props, int splits) throws Exception {
    JobConf job = new JobConf();
    OXMLSerDe serde = new OXMLSerDe();
    // The serde is initialized with the very job that read then passes to the input format.
    serde.initialize(job, props);
    return read(job, serde, splits);
  }

  /** The input format over the data folder, configured as Hive configures it. */
  OXMLInputFormat inputFormat(JobConf job) {
    // The input path is the data child of the temporary root, given as a URI string.
    FileInputFormat.setInputPaths(job, new Path(tmp.getRoot().toURI().toString(), "data"));
    OXMLInputFormat format = new OXMLInputFormat();
    // configure gets the same job that getSplits and getRecordReader receive in read.
    format.configure(job);
    return format;
  }

  List<String> read(JobConf job, OXMLSerDe serde, int splits) throws Exception {
    OXMLInputFormat format = inputFormat(job);
    List<String> rows = new ArrayList<String>();
    // splits is the requested split count; eachElementOnceAcrossSplitsAndFiles asks for 20 so that
    // split boundaries fall inside its file.
    for (InputSplit split : format.getSplits(job, splits)) {
      RecordReader<LongWritable, WritableXMLWrapper> reader =
        format.getRecordReader(split, job, Reporter.NULL);
      // One key and one value are reused for every next call, so each row is turned into a string
      // at once, before the next record refills value.
      LongWritable key = reader.createKey();
      WritableXMLWrapper value = reader.createValue();
      while (reader.next(key, value)) {
        rows.add(serde.deserialize(value).toString());
      }
      // After the last record, progress must be exactly 1.0, since the tolerance is zero.
      assertEquals(1.0f, reader.getProgress(), 0.0f);
      reader.close();
    }
    // Splits and files can come in any order, so rows are compared sorted as strings.
    Collections.sort(rows);
    return rows;
  }

  @Test
  public void oneTypedRowPerElement() throws Exception {
    write("items.xml", ITEMS, "UTF-8");
    // The property key oxh-column.UPPER fills the lowercase column upper, giving PEN and INK. The
    // missing price gives null.
    assertEquals("[[1, pen, 1.5, PEN], [2, ink, null, INK]]", select(table("id,name,price,upper",
        "int:string:double:string", "oxh-elements", "item", "oxh-column.UPPER", "upper-case(name)"), 1).toString());
  }

  @Test
  public void namespacesResolveInTheReaderAndTheColumnQueries() throws Exception {
    write("ns.xml", "<r xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:item><v>1</v><p:w>a</p:w></p:item>"
          + "<item><v>2</v></item><p:other/></r>", "UTF-8");
    // p:item resolves through oxh-namespace.p, so it matches only the first item, not the urn:d
    // item or p:other. The unprefixed v resolves through the default namespace urn:d, giving 1,
    // and p:w gives a.
    assertEquals("[[1, a]]", select(table("v,w", "int:string", "oxh-elements", "p:item",
        "oxh-namespace.p", "urn:p", "oxh-default-namespace", "urn:d", "oxh-column.w", "p:w"), 1).toString());
    // The key oxh-namespace. has an empty prefix, which sets the default namespace. Unprefixed
    // item then matches the urn:d item, whose v is 2.
    assertEquals("[[2]]", select(table("v", "int", "oxh-elements", "item",
        "oxh-namespace.", "urn:d"), 1).toString());
  }

  @Test
  public void eachElementOnceAcrossSplitsAndFiles() throws Exception {
    // The internal DTD declares entity e, which every x in big.xml references.
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE r [<!ENTITY e \"E\">]>\n<r>");
    List<String> expected = new ArrayList<String>();
    for (int i = 1; i <= 30; i++) {
      xml.append("<x n='").append(i).append("'>&e;</x>\n");
      expected.add("[" + i + ", E]");
    }
    write("big.xml", xml.append("</r>").toString(), "UTF-8");
    // The gzip file has no DTD, so its &e; gets its text only from the oxh-entity.e property.
    write("small.xml.gz", "<r><x n='31'>&e;</x></r>", "UTF-8");
    expected.add("[31, E]");
    // Both lists are sorted as strings, so the order is "[1, E]", "[10, E]" … on each side.
    Collections.sort(expected);
    assertEquals(expected, select(table("n,text", "int:string", "oxh-elements", "x",
        "oxh-column.text", "string(.)", "oxh-entity.e", "E"), 20));
  }

  @Test
  public void markupAndNestedElementsAreNoRecords() throws Exception {
    // The DTD comment, the entity text, the document comment, the CDATA section and the processing
    // instruction all contain x markup that must not make records. x 4 holds x 5, which must not
    // give a row of its own.
    write("latin.xml", "<!DOCTYPE r [<!-- <x n='0'/> --> <!ENTITY t '<x>'>]><r><!-- <x n='1'/> -->"
          + "<![CDATA[<x n='2'/>]]><?pi <x n='3'/>?><x n='4'><x n='5'/>\u00e9</x></r>", "ISO-8859-1");
    Properties props = table("n,text", "int:string", "oxh-elements", "x", "oxh-column.text", "string(.)");
    // Read with the default UTF-8, the lone ISO-8859-1 byte for é decodes to U+FFFD.
    assertEquals("[[4, \ufffd]]", select(props, 1).toString());
    // props is changed in place, so the second select differs only in its charset.
    props.setProperty("oxh-charset", "ISO-8859-1");
    assertEquals("[[4, \u00e9]]", select(props, 1).toString());
  }

  @Test
  public void aPartitionsPropertiesOverTheTablesInThePlan() throws Exception {
    write("p.xml", "<r><a v='1'/><b v='2'/></r>", "UTF-8");
    // The table selects a elements and the partition selects b elements, so the row that comes
    // back shows whose properties the reader used.
    Properties tableProps = table("v", "int", "oxh-elements", "a");
    Properties partitionProps = table("v", "int", "oxh-elements", "b");
    JobConf job = new JobConf();
    PartitionDesc partition = new PartitionDesc(new TableDesc(OXMLInputFormat.class,
        OXMLOutputFormat.class, tableProps), new LinkedHashMap<String, String>());
    partition.setProperties(partitionProps);
    MapWork map = new MapWork();
    // The plan maps the temporary root's path string to the partition; the data files lie under
    // its data folder.
    map.getPathToPartitionInfo().put(new Path(tmp.getRoot().toURI().toString()).toString(), partition);
    MapredWork plan = new MapredWork();
    plan.setMapWork(map);
    // PLAN names a new folder, and setMapRedWork stores the plan under another new folder for the
    // job.
    HiveConf.setVar(job, HiveConf.ConfVars.PLAN, new Path(tmp.newFolder().toURI()).toString());
    Utilities.setMapRedWork(job, plan, new Path(tmp.newFolder().toURI()));
    OXMLSerDe serde = new OXMLSerDe();
    // The serde gets no configuration and only the table's properties. Even so, the first read
    // returns [[2]], the b element, chosen by the partition's properties.
    serde.initialize(null, tableProps);
    assertEquals("[[2]]", read(job, serde, 1).toString());
    // Once the partition lacks oxh-elements, the table's a applies and the result is [[1]].
    partitionProps.remove("oxh-elements");
    // clearWork drops the work held for the job, so the stored plan carries the changed partition
    // properties.
    Utilities.clearWork(job);
    Utilities.setMapRedWork(job, plan, new Path(tmp.newFolder().toURI()));
    assertEquals("[[1]]", read(job, serde, 1).toString());
  }

  @Test
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void planPathsMayBeStringsOrPaths() {
    MapredWork plan = new MapredWork();
    plan.setMapWork(new MapWork());
    // A raw map lets a Path key and a String key sit side by side. Both keys come back in
    // insertion order as strings: "[file:/b, file:/a]".
    LinkedHashMap paths = plan.getMapWork().getPathToPartitionInfo();
    paths.put(new Path("file:/b"), null);
    paths.put("file:/a", null);
    assertEquals("[file:/b, file:/a]", HiveCompatibility.getPathToPartitionInfo(plan).keySet().toString());
  }

  @Test
  public void aRecordSurvivesWriteAndReadFields() throws Exception {
    write("items.xml", ITEMS, "UTF-8");
    JobConf job = new JobConf();
    OXMLSerDe serde = new OXMLSerDe();
    serde.initialize(job, table("name", "string", "oxh-elements", "item"));
    OXMLInputFormat format = inputFormat(job);
    RecordReader<LongWritable, WritableXMLWrapper> reader =
      format.getRecordReader(format.getSplits(job, 1)[0], job, Reporter.NULL);
    WritableXMLWrapper value = reader.createValue();
    reader.next(reader.createKey(), value);
    DataOutputBuffer out = new DataOutputBuffer();
    // The record is written out and read back into a new wrapper. Deserializing the copy must give
    // the first item's name.
    value.write(out);
    DataInputBuffer in = new DataInputBuffer();
    // getLength bounds the input, since getData's array can be longer than what was written.
    in.reset(out.getData(), out.getLength());
    WritableXMLWrapper copy = new WritableXMLWrapper();
    copy.readFields(in);
    assertEquals("[pen]", serde.deserialize(copy).toString());
  }

  @Test
  public void columnErrors() throws Exception {
    write("items.xml", ITEMS, "UTF-8");
    // xs:int of "pen" or "ink" fails, and each row keeps only a null in that column rather than
    // failing.
    assertEquals("[[null], [null]]", select(table("n", "int", "oxh-elements", "item",
        "oxh-column.n", "xs:int(name)"), 1).toString());
    // Each case must fail with the id or text in its message. Column b is not among the columns,
    // then an array type, then a timestamp, then no oxh-elements, then prefix q with no
    // oxh-namespace.q.
    assertFails("OXHV0018", table("a", "string", "oxh-elements", "item", "oxh-column.b", "."));
    assertFails("OXHV0019", table("a", "array<string>", "oxh-elements", "item"));
    assertFails("OXHV0020", table("a", "timestamp", "oxh-elements", "item"));
    assertFails("OXHV0017", table("a", "string"));
    assertFails("q:item", table("a", "string", "oxh-elements", "q:item"));
  }

  /**
   * A failure can arrive as SerDeException or as IOException from the reader. If select succeeds,
   * fail throws an AssertionError that neither catch takes, with the expected id as its message.
   */
  private void assertFails(String message, Properties props) throws Exception {
    try {
      select(props, 1);
      fail(message);
    } catch (SerDeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void writesAreRefused() throws Exception {
    // Both the record writer's write and the serde's serialize are expected to throw with OXHV0021
    // in the message.
    try {
      new OXMLOutputFormat().getHiveRecordWriter(new JobConf(), null, null, false, null, null)
        .write(new Text("x"));
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("OXHV0021"));
    }
    try {
      new OXMLSerDe().serialize(null, null);
      fail();
    } catch (SerDeException e) {
      assertTrue(e.getMessage().contains("OXHV0021"));
    }
  }
}
