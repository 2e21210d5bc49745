/*
 * Checkpoint event stamped with the time it is made, which adds only its name to the packed
 * fields.
 */
package com.quanovel.lib.events;

import java.util.Map;

public class CheckpointEvent extends SessionEvent {
    private static final long serialVersionUID = 1L;

    private final String mName;

    public CheckpointEvent(String name) {
        super("checkpoint", System.currentTimeMillis());
        mName = name;
    }

    @Override
    void pack(Map<String, Object> fields) {
        fields.put("name", mName);
    }
}
