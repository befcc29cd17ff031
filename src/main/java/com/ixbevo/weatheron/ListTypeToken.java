/*
 * Gson type token for List<ForecastData>. It is subclassed so the generic type survives erasure.
 * The callback field has no part in the type.
 */
package com.ixbevo.weatheron;

import com.google.gson.reflect.TypeToken;
import com.ixbevo.data.ForecastData;

import java.util.List;

class ListTypeToken extends TypeToken<List<ForecastData>> {

    final DetailResponseCallback callback;

    ListTypeToken(DetailResponseCallback detailResponseCallback) {
        this.callback = detailResponseCallback;
    }
}
