/*
 * Immutable pair of a selector and a value, both set once in the constructor and only readable
 * afterwards.
 */
package com.fennoza.via.servers.manager.dto;

public class LockCode {

    private final String selector;

    private final String value;

    public LockCode(String selector, String value) {
        this.selector = selector;
        this.value = value;
    }

    public String getSelector() {
        return selector;
    }

    public String getValue() {
        return value;
    }
}
