/*
 * Aggregates one account's username, its device list, a separately supplied shared-device list and
 * its notifications, and answers lookups over the device list. Devices are matched by calling
 * equals on each Device id, so stored ids must be non-null. Shared devices stay outside the main
 * list until consolidateDashboard copies them in and flags them. After that, getSharedDevices, the
 * index lookups and the email and fence helpers see them too. Email and fence changes are
 * forwarded to the matching Device objects, which own that state.
 */
package com.renritia.trackimo.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Dashboard {

    private String username= "";
    private List<Device> devices = new ArrayList<>();
    private List<Device> shared_devices = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();
    /**
     * Extra named values stored by setAdditionalProperty; the getter returns this same map, not a
     * copy.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Marks every shared device and appends them after the owned ones, so the indexes of owned
     * devices do not change. shared_devices is not cleared, so a second call appends the same
     * objects again.
     */
    public void consolidateDashboard(){
        if(shared_devices != null && !shared_devices.isEmpty()){
            for (Device d: shared_devices) {
                d.setIsSharedDevice(true);
            }
            this.devices.addAll(shared_devices);
        }
    }

    public int getNumOfDevices() {
        return this.devices.size();
    }

    /**
     * Names come out in list order, so position i here matches getDeviceByIndex(i).
     */
    public ArrayList<String> getDeviceNames() {
        int l = getNumOfDevices();
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < l; i++) {
            result.add(this.devices.get(i).getName());
        }
        return result;
    }

    public Device getDeviceByIndex(int index) {
        // Any index at or beyond the size yields null instead of throwing; e.g. with 3 devices,
        // index 3 returns null.
        return (index < this.devices.size()) ? this.devices.get(index) : null;
    }

    public Device getDeviceById(String device_id) {
        for (Device device : this.devices) {
            if (device.getId().equals(device_id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns a boxed position, or null when the id is absent or the list is empty, so callers
     * must check for null before unboxing.
     */
    public Integer getDeviceIndexById(String device_id){
        if(devices != null && devices.size() > 0){
            Integer index = 0;
            for (Device d : devices) {
                if(d.getId().equals(device_id)) return index;
                ++index;
            }
        }
        return null;
    }

    /**
     * Only the first device with the id receives the entry, because the loop stops there.
     */
    public void addNewNotificationEmail(String device_id, EmailsForNotification emails_for_notification) {
        for (Device device : this.devices) {
            if (device.getId().equals(device_id)){
                device.addEmailForNotification(emails_for_notification);
                break;
            }
        }
    }

    public void removeNotificationEmail(String device_id, String email) {
        for (Device device : this.devices) {
            if (device.getId().equals(device_id)){
                device.removeEmailForNotification(email);
                break;
            }
        }
    }

    /**
     * Unlike addNewNotificationEmail this has no break, so every device with the id gets the
     * alarm; Device.addEmailForNotification reuses an entry for the same email or creates one.
     */
    public void addEmailForNotification(String device_id, String email, String alarm_id) {
        for (Device device : this.devices) {
            if (device.getId().equals(device_id)){
                device.addEmailForNotification(email, alarm_id);
            }
        }
    }

    public void removeEmailForNotification(String device_id, String email, String alarm_id) {
        for (Device device : this.devices) {
            if (device.getId().equals(device_id)){
                device.removeEmailForNotification(email, alarm_id);
            }
        }
    }

    /**
     * Requires a device with this id, since the lookup result is dereferenced without a null
     * check.
     */
    public ArrayList<String> getEmailsForNotifications(String device_id) {
        Device device = this.getDeviceById(device_id);
        return device.getEmailsForNotificationList();
    }

    public Boolean isAlarmSetForEmail(String device_id, String email, String alarm_id){
        for (Device device : this.devices) {
            if (device.getId().equals(device_id) && device.isAlarmSetForEmail(email, alarm_id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the plain email list built by the device, so it has the same precondition as
     * getEmailsForNotifications.
     */
    public Boolean isEmailInDeviceNotificationList(String device_id, String email){
        ArrayList<String> emails = getEmailsForNotifications(device_id);
        return emails.contains(email);
    }

    public void setShared_devices(List<Device> shared_devices) {
        this.shared_devices = shared_devices;
    }

    /**
     * Removes only the first fence whose alarm id matches. It removes through the iterator so the
     * list can shrink mid-loop, and it acts on the Device's own list because getFences returns the
     * field. Returns false when no device or fence matches.
     */
    public boolean deleteFence(String device_id, String fence_id) {
        for (Device device : this.devices) {
            if (device.getId().equals(device_id)) {
                Iterator<Fence> fences = device.getFences().iterator();
                while (fences.hasNext()) {
                    Fence fence = fences.next();
                    if (fence.getAlarmId().equals(fence_id)) {
                        fences.remove();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isDeviceExists(String device_id){
        if(devices != null && devices.size() > 0){
            for (Device d : devices) {
                if(d.getId().equals(device_id)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new list from the isSharedDevice flag, so it finds shared devices only after
     * consolidateDashboard or a setter has flagged them.
     */
    public List<Device> getSharedDevices(){
        List<Device> sharedDevices = new ArrayList<>();
        if(devices.size() > 0){
            for(Device d : devices){
                if(d.isSharedDevice()){
                    sharedDevices.add(d);
                }
            }
        }
        return sharedDevices;
    }
}
