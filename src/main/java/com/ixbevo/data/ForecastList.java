/*
 * Wraps a list of ForecastData; items is null until setItems runs, and the getter returns the
 * stored list itself.
 */
package com.ixbevo.data;

import java.util.List;

public class ForecastList {
    private List<ForecastData> items;

    public List<ForecastData> getItems() {
        return items;
    }

    public void setItems(List<ForecastData> items) {
        this.items = items;
    }
}
