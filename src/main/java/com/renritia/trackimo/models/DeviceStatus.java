/*
 * Plain bean describing whether a device exists and what can be done with it: activation,
 * subscription and plan details. Booleans start false and strings start null, so an instance that
 * was never filled reads as a non-existent device with no plan. No method computes anything; each
 * getter returns its field and each setter overwrites it.
 */
package com.renritia.trackimo.models;

import java.util.HashMap;
import java.util.Map;

public class DeviceStatus {

    private boolean exists = false;
    private boolean can_activate = false;
    private boolean can_subscribe = false;
    private String plan_id = null;
    private String plan_label = null;
    private boolean plan_paid = false;
    private boolean pre_paid = false;
    private String plan_cse_key = null;
    /**
     * Catch-all for named values that have no dedicated field. The getter hands back this same
     * map, so changes made by callers show up here.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isCanActivate() {
        return can_activate;
    }

    public void setCanActivate(boolean can_activate) {
        this.can_activate = can_activate;
    }

    public boolean isCanSubscribe() {
        return can_subscribe;
    }

    public void setCanSubscribe(boolean can_subscribe) {
        this.can_subscribe = can_subscribe;
    }

    public String getPlanId() {
        return plan_id;
    }

    public void setPlanId(String plan_id) {
        this.plan_id = plan_id;
    }

    public String getPlanLabel() {
        return plan_label;
    }

    public void setPlanLabel(String plan_label) {
        this.plan_label = plan_label;
    }

    public boolean isPlanPaid() {
        return plan_paid;
    }

    public void setPlanPaid(boolean plan_paid) {
        this.plan_paid = plan_paid;
    }

    public boolean isPrePaid() {
        return pre_paid;
    }

    public void setPrePaid(boolean pre_paid) {
        this.pre_paid = pre_paid;
    }

    public String getPlanCseKey() {
        return plan_cse_key;
    }

    public void setPlanCseKey(String plan_cse_key) {
        this.plan_cse_key = plan_cse_key;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
