/*
 * Holds a department's id, name and availability; all three are final and set only by the
 * constructor, so an instance never changes after it is built.
 */
package com.zoho.livechat.android.models;

/**
 * A department a chat can be routed to.
 */
public class Department {

    private final String id;
    private final String name;
    private final boolean available;

    public Department(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
