/*
 * Holds one model's name and description, read from the XML by
 * WeatherNotificationLoader.getModels; both are set only in the constructor.
 */
package com.ixbevo.data2;

public class WeatherModel {

    private static final String MODEL_TYPE = "WeatherModelModel";
    private static final boolean DEBUG_ENABLED = true;

    private String name;
    private String description;

    public WeatherModel(String name, String description)
    {
        this.name=name;
        this.description = description;
    }

    String getName()
    {
        return name;
    }

    String getDescription()
    {
        return description;
    }
}
