/*
 * Holds the outcome of parsing one criterion element: its notification text, its priority, an
 * optional triggeredat value and whether its expressions evaluated true.
 * WeatherNotificationLoader.parseCriterion fills it, and sets the model name only on effective
 * entries. buildNotificationMap copies the notification and priority into a NotificationEntry.
 * Fields keep Java defaults until set, so triggeredAt stays 0 when the element has no triggeredat.
 */
package com.ixbevo.data2;

public class CriterionModel {

    private static final String MODEL_NAME = "CriterionModel";
    private static final boolean DEBUG_ENABLED = true;

    private String notification;
    private String modelName;
    private int triggeredAt;
    private int priority;
    private boolean isEffective;

    public String getNotification()
    {
        return notification;
    }

    public String getModelName()
    {
        return modelName;
    }

    public int getTriggeredAt()
    {
        return triggeredAt;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isEffective()
    {
        return isEffective;
    }


    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    public void setNotification(String notificationName)
    {
        this.notification = notificationName;
    }

    public void setTriggeredAt(int triggeredAt)
    {
        this.triggeredAt = triggeredAt;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    public void setEffective(boolean isEffective)
    {
        this.isEffective = isEffective;
    }

    @Override
    public String toString()
    {
        // The label prints as lowercase triggeredat, matching the XML tag name rather than the
        // field.
        return "CriterionModel{" +
                "notification='" + notification + '\'' +
                ", modelName='" + modelName + '\'' +
                ", triggeredat=" + triggeredAt +
                ", priority=" + priority +
                ", isEffective=" + isEffective +
                '}';

    }
}
