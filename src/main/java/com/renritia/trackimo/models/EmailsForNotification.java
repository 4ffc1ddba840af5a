package com.renritia.trackimo.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An email address and the alarm names it receives, e.g. "speed_limit_alarm" or "fence_42".
 */
public class EmailsForNotification {

    private String email;
    private List<String> notifications = new ArrayList<>();

    public EmailsForNotification(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * An alarm already in the list is not added twice.
     */
    public void addNotification(String alarm_id) {
        if (!notifications.contains(alarm_id)) {
            notifications.add(alarm_id);
        }
    }

    public void removeNotification(String alarm_id) {
        notifications.remove(alarm_id);
    }

    public Boolean isAlarmSetForEmail(String alarm_id) {
        return notifications.contains(alarm_id);
    }
}
