/*
 * Holds JVM system properties read once at class load; each is true only when set to true,
 * ignoring case.
 */
package oracle.hadoop.xquery.hive.impl;

public class SystemParameters {
    public static final boolean RAISE_DYNAMIC_ERRORS = Boolean.getBoolean("oracle.hadoop.xquery.hive.RAISE_DYNAMIC_ERRORS");
    public static final boolean LOG_ALL_ERRORS = Boolean.getBoolean("oracle.hadoop.xquery.hive.LOG_ALL_ERRORS");
}
