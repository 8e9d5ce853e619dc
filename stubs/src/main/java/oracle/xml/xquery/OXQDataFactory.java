/*
 * Stand-in for the XQuery engine's data factory extensions; see OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

public interface OXQDataFactory {

  /** Parses the entity's bytes as an XML document. */
  XQItem createItemFromDocument(OXQEntity entity, XQItemType type) throws XQException;
}
