/*
 * Converts an XQuery result sequence into one Hive primitive Writable. Each nested subclass picks
 * an XQuery atomic type and the matching writable inspector. The base constructor compiles a query
 * that casts the first item of an external variable to that type, allowing an empty result.
 * convert binds the incoming sequence, runs the cast and lets the subclass copy the single value
 * into a Writable that the subclass owns and reuses. Because that Writable is reused, each call
 * overwrites the object returned by the previous call. An empty input gives null, and a value that
 * cannot be cast raises XQException.
 */
package oracle.hadoop.xquery.hive.impl;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;

import org.apache.hadoop.hive.serde2.io.ByteWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public abstract class PrimitiveConverter<T extends Writable> {
    
    /**
     * Name of the external variable declared in the cast query and rebound on every convert.
     */
    private static final QName ARG_NAME = new QName("arg");
    
    
    public static class BooleanConverter extends PrimitiveConverter<BooleanWritable> {
        
        /**
         * One instance per converter, reused for every row, so callers must copy the value before
         * the next convert if they need to keep it.
         */
        BooleanWritable writable;
        
        public BooleanConverter(XQConnection c) {
            // The xs:boolean cast accepts strings such as true, false, 1 and 0, and fails on
            // anything else.
            super("xs:boolean", c);
            writable = new BooleanWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableBooleanObjectInspector;
        }
        
        @Override
        protected BooleanWritable set(XQSequence s) throws XQException {
            writable.set(s.getBoolean());
            return writable;
        }
    }
    
    public static class DoubleConverter extends PrimitiveConverter<DoubleWritable> {
        
        DoubleWritable writable;
        
        public DoubleConverter(XQConnection c) {
            // Numeric strings and other numeric types are cast to a 64-bit double before being
            // copied out.
            super("xs:double", c);
            writable = new DoubleWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;
        }
        
        @Override
        protected DoubleWritable set(XQSequence s) throws XQException {
            writable.set(s.getDouble());
            return writable;
        }
    }
    
    public static class FloatConverter extends PrimitiveConverter<FloatWritable> {
        
        FloatWritable writable;
        
        public FloatConverter(XQConnection c) {
            // The cast to xs:float narrows to 32-bit precision, so a value like 0.1 comes back as
            // the nearest float.
            super("xs:float", c);
            writable = new FloatWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableFloatObjectInspector;
        }
        
        @Override
        protected FloatWritable set(XQSequence s) throws XQException {
            writable.set(s.getFloat());
            return writable;
        }
    }
    
    public static class StringConverter extends PrimitiveConverter<Text> {
        
        Text writable;
        
        public StringConverter(XQConnection c) {
            super("xs:string", c);
            writable = new Text();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
        }
        
        @Override
        protected Text set(XQSequence s) throws XQException {
            // getAtomicValue yields the lexical string of the cast item, which Text stores as
            // UTF-8.
            writable.set(s.getAtomicValue());
            return writable;
        }
    }
    
    public static class TinyintConverter extends PrimitiveConverter<ByteWritable> {
        
        ByteWritable writable;
        
        public TinyintConverter(XQConnection c) {
            // xs:byte spans -128 to 127; a value such as 300 fails the cast with XQException
            // rather than wrapping.
            super("xs:byte", c);
            writable = new ByteWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableByteObjectInspector;
        }
        
        @Override
        protected ByteWritable set(XQSequence s) throws XQException {
            writable.set(s.getByte());
            return writable;
        }
    }
    
    public static class SmallintConverter extends PrimitiveConverter<ShortWritable> {
        
        ShortWritable writable;
        
        public SmallintConverter(XQConnection c) {
            // xs:short spans -32768 to 32767; values outside that range fail the cast.
            super("xs:short", c);
            writable = new ShortWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableShortObjectInspector;
        }
        
        @Override
        protected ShortWritable set(XQSequence s) throws XQException {
            writable.set(s.getShort());
            return writable;
        }
    }
    
    public static class IntConverter extends PrimitiveConverter<IntWritable> {
        
        IntWritable writable;
        
        public IntConverter(XQConnection c) {
            // xs:int is 32-bit, so a value above 2147483647 fails the cast instead of overflowing.
            super("xs:int", c);
            writable = new IntWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableIntObjectInspector;
        }
        
        @Override
        protected IntWritable set(XQSequence s) throws XQException {
            writable.set(s.getInt());
            return writable;
        }
    }
    
    public static class BigintConverter extends PrimitiveConverter<LongWritable> {
        
        LongWritable writable;
        
        public BigintConverter(XQConnection c) {
            // xs:long is 64-bit, matching Hive bigint.
            super("xs:long", c);
            writable = new LongWritable();
        }
        
        @Override
        public ObjectInspector getObjectInspector() {
            return PrimitiveObjectInspectorFactory.writableLongObjectInspector;
        }
        
        @Override
        protected LongWritable set(XQSequence s) throws XQException {
            writable.set(s.getLong());
            return writable;
        }
    }
    
    
    /**
     * Compiled once per converter on the constructor's connection and reused for every row.
     */
    XQPreparedExpression expr;
    
    
    PrimitiveConverter(String xqueryType, XQConnection c) {
        StringBuilder query = new StringBuilder();
        // For xs:int, the text reads "declare variable $arg external; $arg[1] cast as xs:int?".
        // $arg[1] ignores extra items, and the trailing ? turns an empty input into an empty
        // result instead of an error.
        query.append("declare variable $arg external; $arg[1] cast as ");
        query.append(xqueryType).append("?");
        try {
            expr = c.prepareExpression(query.toString());
        } catch (XQException e) {
            // this cannot happen, unless our class has a bug
            throw new IllegalStateException(e);
        }
    }
    
    
    public abstract ObjectInspector getObjectInspector();
    
    protected abstract T set(XQSequence s) throws XQException;
    
    
    /**
     * With IntConverter, an input of (5, 6) casts 5 and returns the shared IntWritable holding 5,
     * while an empty input returns null.
     */
    public T convert(XQSequence value) throws XQException {
        expr.bindSequence(ARG_NAME, value);
        XQSequence res = expr.executeQuery();

        try {
            if (res.next()) {
                // Only the first result item is read; the optional cast yields at most one.
                return set(res);
            }
        } finally {
            // Closed on every path, also when next or set fails the cast.
            res.close();
        }

        return null;
    }
    
}
