/*
 * Mutable selector and value pair shaped like LockCode, but with a no-arg constructor and chaining
 * setters so it can be filled field by field; the two-argument constructor sets both at once.
 */
package com.fennoza.via.servers.manager.persistence.entities;

/**
 * No-arg constructor and setters let the REST response be mapped into this type.
 */
public class LockCodeEntity {
    private String selector;

    private String value;

    public LockCodeEntity() { }

    public LockCodeEntity(String selector, String value) {
        this.selector = selector;
        this.value = value;
    }

    public String getSelector() {
        return selector;
    }

    public LockCodeEntity setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    public String getValue() {
        return value;
    }

    public LockCodeEntity setValue(String value) {
        this.value = value;
        return this;
    }
}
