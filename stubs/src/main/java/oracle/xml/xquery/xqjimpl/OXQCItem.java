/*
 * Stand-in for the XQuery engine's item class: a Saxon XQJ item; see OXQDataSource and README.md.
 */
package oracle.xml.xquery.xqjimpl;

import javax.xml.xquery.XQException;

import com.saxonica.xqj.SaxonXQDataFactory;
import com.saxonica.xqj.SaxonXQItem;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class OXQCItem extends SaxonXQItem {

  private final SaxonXQDataFactory factory;

  public OXQCItem(Item<?> item, SaxonXQDataFactory factory) {
    super(item, factory);
    this.factory = factory;
  }

  /** The first child of this node, or null when it has none. */
  public OXQCItem firstChild() throws XQException {
    NodeInfo child = ((NodeInfo) getSaxonItem()).iterateAxis(AxisInfo.CHILD).next();
    return child == null ? null : new OXQCItem(child, factory);
  }
}
