/*
 * Specializes the XQuery function for single atomic results. A PrimitiveConverter made in init
 * casts the first result item to a fixed XQuery type and fills a reused Writable, and a dynamic
 * error yields a NULL column value.
 */
package oracle.hadoop.xquery.hive.impl;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;

public abstract class GenericUDFXQueryAtomic<T extends Writable> extends GenericUDFXQuery<T> {
    
    /**
     * Created in init; convertResult depends on it, so it cannot run before initialize.
     */
    private transient PrimitiveConverter<T> converter;
    
    /**
     * Called once per initialize; a failure is reported as a UDFArgumentException.
     */
    protected abstract PrimitiveConverter<T> createConverter() throws XQException;
    
    
    @Override
    public final ObjectInspector init() throws UDFArgumentException {
        try {
            converter = createConverter();
        } catch (XQException e) {
            throw new UDFArgumentException(e);
        }
        return converter.getObjectInspector();
    }
    
    @Override
    public final T convertResult(XQSequence s) throws XQException {
        return converter.convert(s);
    }
    
    @Override
    public final T getErrorResult() {
        // A dynamic error becomes a NULL value in the result column.
        return null;
    }
    
}
