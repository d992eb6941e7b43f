/*
 * Stand-in of the platform's entity property: a property knows its name, its display name and the
 * entity type it belongs to.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
