package oracle.hadoop.xquery.mapred;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;

/**
 * A record value that takes one XML element from the split reader.
 */
public interface XMLWrapper {

  /**
   * Takes the element that the parser reads: a document whose only child is the element.
   */
  void set(XMLStreamReader parser) throws IOException;
}
