// Stand-in for the cloud-config SDK's stored entity (outside code, not served): one row of a
// config, its fields by name.
package com.heytap.nearx.cloudconfig.bean;

import java.util.Map;

public class CoreEntity {
    public final Map<String, String> values;

    public CoreEntity(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "CoreEntity" + values;
    }
}
