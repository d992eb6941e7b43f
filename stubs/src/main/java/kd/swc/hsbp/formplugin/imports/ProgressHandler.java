/*
 * Stand-in of the salary platform's import progress handler: the error messages of an import, per
 * 0-based sheet row, in row order.
 */
package kd.swc.hsbp.formplugin.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProgressHandler {

    private final Map<Integer, List<String>> logCache = new TreeMap<>();

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public void putRowError(int row, String message) {
        logCache.computeIfAbsent(row, key -> new ArrayList<>(2)).add(message);
    }
}
