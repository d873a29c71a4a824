// Stand-in for the host platform: the main entity type of a bill, parent of its header fields.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
