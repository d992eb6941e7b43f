/*
 * Stand-in of the salary platform's application cache region.
 */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    void put(String name, Object value);
}
