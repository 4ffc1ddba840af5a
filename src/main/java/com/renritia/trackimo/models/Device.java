/*
 * Models one tracked device: identity, last Location, geofences, settings and per-email
 * notification subscriptions. Position, track date and Android location are derived from the
 * Location object. getPosition and isGsmLocation tolerate a missing location, while getTrackDate
 * and getAndroidLocation need one. Subscriptions are EmailsForNotification entries keyed by email,
 * which Dashboard edits through the add and remove methods here. Fence lookups match by alarm id
 * and return null when nothing matches.
 */
package com.renritia.trackimo.models;

import android.content.Context;

import com.renritia.trackimo.tools.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class Device {


    private String id;
    private String name = "";
    private String icon_id;
    private String user_id;
    private Location location = null;
    private ArrayList<Fence> fences = new ArrayList<>();
    private Settings settings;
    private String status;
    /**
     * The lookups below stop at the first entry with a matching email, so they treat each email as
     * having one entry.
     */
    private List<EmailsForNotification> emails_for_notification = new ArrayList<>();
    /**
     * Set to true by Dashboard.consolidateDashboard for devices that came from the shared list.
     */
    private Boolean isSharedDevice = false;
    private Boolean requiresGeocode = true;

    /**
     *
     * @return
     * The id
     */
    public String getId() {
        return id;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return
     * The iconId
     */
    public String getIconId() {
        return icon_id;
    }

    /**
     *
     * @param icon_id
     * The icon_id
     */
    public void setIconId(String icon_id) {
        this.icon_id = icon_id;
    }

    /**
     *
     * @return
     * The userId
     */
    public String getUserId() {
        return user_id;
    }

    /**
     *
     * @param user_id
     * The user_id
     */
    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    /**
     *
     * @return
     * The location
     */
    public Location getLocation() {
        return location;
    }

    /**
     *
     * @param location
     * The location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     *
     * @return
     * The fences
     */
    public ArrayList<Fence> getFences() {
        return fences;
    }

    /**
     *
     * @param fences
     * The fences
     */
    public void setFences(ArrayList<Fence> fences) {
        this.fences = fences;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public List<EmailsForNotification> getEmailsForNotification() {
        return emails_for_notification;
    }

    public void setEmailsForNotification(List<EmailsForNotification> emails_for_notification) {
        this.emails_for_notification = emails_for_notification;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Appends without checking for an existing entry with the same email, so this path can add a
     * second entry for an email.
     */
    public void addEmailForNotification(EmailsForNotification emails_for_notification) {
        this.emails_for_notification.add(emails_for_notification);
    }


    /**
     * The match is remembered and removed after the loop, because removing inside a for-each over
     * the list would throw ConcurrentModificationException. Only the first matching entry goes.
     */
    public void removeEmailForNotification(String email) {
        EmailsForNotification toRemove = null;
        for (EmailsForNotification emailForNotification:this.emails_for_notification){
            if (emailForNotification.getEmail().equals(email)){
                toRemove = emailForNotification;
                break;
            }
        }
        if (toRemove != null) this.emails_for_notification.remove(toRemove);
    }

    /**
     * Adds the alarm to the first entry with this email, or else creates a new entry holding just
     * that alarm. E.g. adding alarm "a1" for an unknown email leaves one new entry with one alarm.
     */
    public void addEmailForNotification(String email, String alarm_id){
        for (EmailsForNotification emailForNotification : this.emails_for_notification) {
            if (emailForNotification.getEmail().equals(email)) {
                emailForNotification.addNotification(alarm_id);
                return;
            }
        }

        // email not found, create a new entry
        EmailsForNotification notif = new EmailsForNotification(email);
        notif.addNotification(alarm_id);
        this.emails_for_notification.add(notif);

    }


    /**
     * Only detaches the alarm id; the email entry stays in the list even when it has no alarms
     * left.
     */
    public void removeEmailForNotification(String email, String alarm_id) {
        for (EmailsForNotification emailForNotification : this.emails_for_notification) {
            if (emailForNotification.getEmail().equals(email)) {
                emailForNotification.removeNotification(alarm_id);
                break;
            }
        }
    }

    public ArrayList<String> getEmailsForNotificationList(){
        ArrayList<String> emails = new ArrayList<>();
        for (EmailsForNotification email : this.emails_for_notification) {
            emails.add(email.getEmail());
        }
        return emails;
    }

    /**
     * True only when an entry has this email and that entry reports the alarm as set.
     */
    public Boolean isAlarmSetForEmail(String email, String alarm_id){
        for (EmailsForNotification emailForNotification:this.emails_for_notification){
            if (emailForNotification.getEmail().equals(email) && emailForNotification.isAlarmSetForEmail(alarm_id)){
                return true;
            }
        }
        return false;
    }

    public Boolean isSharedDevice() {
        return isSharedDevice;
    }

    public void setIsSharedDevice(Boolean isSharedDevice) {
        this.isSharedDevice = isSharedDevice;
    }

    /**
     * Null when no location has been set yet.
     */
    public LatLng getPosition(){
        return (location != null)? location.getPosition() : null;
    }

    /**
     * A time of 0, the Location default, yields null; any other value is formatted by Utils. The
     * location must be non-null.
     */
    public String getTrackDate(Context context){
        long t = this.location.getTime();
        if(t == 0){
            return null;
        }
        else{
            return Utils.getFormattedDate(t);
        }
    }

    /**
     * Needs a non-null location; the result carries only latitude and longitude.
     */
    public android.location.Location getAndroidLocation(){
        return this.location.getAndroidLocation();
    }

    /**
     * False when there is no location; otherwise it compares the type code, which defaults to "1"
     * in a new Location.
     */
    public boolean isGsmLocation(){

        return location != null && location.getType().equals("1");
    }

    public Fence getFenceById(String alarmId){
        if(fences != null && fences.size() > 0){
            for(Fence f: fences)
                if(f.getAlarmId().equals(alarmId)) return f;
        }
        return null;
    }
    /**
     * Gives the boxed position of the first fence with this alarm id, or null if it is absent or
     * the list is empty.
     */
    public Integer getFenceIndexById(String alarmId){
        if(fences != null && fences.size() > 0){
            Integer index = 0;
            for(Fence f: fences){
                if(f.getAlarmId().equals(alarmId)) return index;
                ++index;
            }

        }
        return null;
    }

    public Boolean getRequiresGeocode() {
        return requiresGeocode;
    }

    public void setRequiresGeocode(Boolean requiresGeocode) {
        this.requiresGeocode = requiresGeocode;
    }
}
