/*
 * Base for Hive SerDe classes that report no statistics: getSerDeStats always returns null.
 */
package oracle.hadoop.xquery.hive.impl;

import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeStats;

public abstract class AbstractSerDe implements SerDe {
 
  @Override
  public SerDeStats getSerDeStats() {
    return null;
  }

}
