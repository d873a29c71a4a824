// Stand-in for the host platform: the type of an entry, parent of the entry's fields.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryType extends EntityType {

    public EntryType(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
