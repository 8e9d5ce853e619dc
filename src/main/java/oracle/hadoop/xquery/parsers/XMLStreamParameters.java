package oracle.hadoop.xquery.parsers;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * What the XML split reader reads: the split, and which elements of it make records.
 */
public final class XMLStreamParameters {

  private final FileSplit split;
  private final Reporter reporter;
  private final JobConf job;
  /**
   * The default charset is UTF-8, and the maps and set start empty, so by default no element makes
   * a record.
   */
  private Charset charset = Charset.forName("UTF-8");
  private Map<String, String> splitNamespaces = Collections.emptyMap();
  private Map<String, String> splitEntities = Collections.emptyMap();
  private Set<QName> splitNames = Collections.emptySet();

  private XMLStreamParameters(FileSplit split, Reporter reporter, JobConf job) {
    this.split = split;
    this.reporter = reporter;
    this.job = job;
  }

  public static XMLStreamParameters fromMapred(FileSplit split, Reporter reporter, JobConf job) {
    return new XMLStreamParameters(split, reporter, job);
  }

  /** The encoding of the file; UTF-8 unless set. */
  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  /** Prefix to namespace URI; the prefix "" is the default namespace. */
  public void setSplitNamespaces(Map<String, String> splitNamespaces) {
    // These setters store what they are given without copying it. The reader builds its entity
    // subset and namespace declarations once, in its constructor, so set these before creating it.
    this.splitNamespaces = splitNamespaces;
  }

  /** Entity name to replacement text, for entities that the file's DTD declares. */
  public void setSplitEntities(Map<String, String> splitEntities) {
    this.splitEntities = splitEntities;
  }

  /** The names of the elements that make records. */
  public void setSplitNames(Set<QName> splitNames) {
    this.splitNames = splitNames;
  }

  public FileSplit getSplit() {
    return split;
  }

  public Reporter getReporter() {
    return reporter;
  }

  public JobConf getJob() {
    return job;
  }

  public Charset getCharset() {
    return charset;
  }

  public Map<String, String> getSplitNamespaces() {
    return splitNamespaces;
  }

  public Map<String, String> getSplitEntities() {
    return splitEntities;
  }

  public Set<QName> getSplitNames() {
    return splitNames;
  }
}
