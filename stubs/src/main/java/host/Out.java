/*
 * Stand-in of the platform's client: every effect that a plugin makes visible is printed here, one
 * line each, and kept so that a caller (the runner's tests) can read what a run showed.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public final class Out {

    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    public static void print(String line) {
        LINES.add(line);
        System.out.println(line);
    }

    public static List<String> lines() {
        return LINES;
    }

    static void reset() {
        LINES.clear();
    }
}
