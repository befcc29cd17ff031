/*
 * Value object carrying a page number. Any int is accepted, and no range is checked.
 */
package com.ixbevo.model;

/**
 * Wraps one int page, which is fixed at construction and has no setter.
 */
public class PageSwitchEvent {
    private int page;

    public int getPage(){
        return page;
    }

    public PageSwitchEvent(int page) {
        this.page = page;
    }
}
