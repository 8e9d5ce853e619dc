package oracle.hadoop.xquery.hive;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.plan.MapredWork;
import org.apache.hadoop.hive.ql.plan.PartitionDesc;

/**
 * Methods for compatibility with different versions of Hive.
 */

public final class HiveCompatibility {
  /**
   * Converts partition paths to the <code>Path</code> type, whether the
   * plan keys them by <code>String</code> or by <code>Path</code>.
   * 
   * @param mapRedWork a map reduce task
   * @return paths to partition descriptions
   */
  public static LinkedHashMap<Path, PartitionDesc> 
    getPathToPartitionInfo(MapredWork mapRedWork) {
    // The key type is a wildcard because the plan may key partitions by String or by Path; the
    // loop below normalizes both.
    LinkedHashMap<?, PartitionDesc> stringPaths = 
      mapRedWork.getMapWork().getPathToPartitionInfo();

    // A LinkedHashMap keeps the plan's iteration order, so callers that stop at the first match
    // see the same order as the plan.
    LinkedHashMap<Path, PartitionDesc> pathPaths = 
      new LinkedHashMap<Path, PartitionDesc>();
    for(Map.Entry<?, PartitionDesc> entry : stringPaths.entrySet()) {
      Object path = entry.getKey();
      // Any key that is not a Path is cast to String, so a key of another type fails here with a
      // ClassCastException.
      pathPaths.put(path instanceof Path ? 
        (Path)path : new Path((String)path), entry.getValue());
    }
    return pathPaths;
  }
  
  /**
   * Holds only static methods, so no instances are made.
   */
  private HiveCompatibility() {
  }
}
