/*
 * Stand-in of the platform's arguments of an operation's field preparation: the fields a plugin
 * needs loaded on the data entities. The host's operations hand on whole records.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
