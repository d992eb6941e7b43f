/*
 * Stand-in of the salary platform's helper for history (versioned) base data: the fields to select
 * for an entity, that is every field its metadata names, joined by commas.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.stream.Collectors;

import host.Metadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    public static String getSelectProperties(String entityNumber) {
        return Metadata.type(entityNumber).getProperties().stream().map(DynamicProperty::getName)
            .collect(Collectors.joining(","));
    }
}
