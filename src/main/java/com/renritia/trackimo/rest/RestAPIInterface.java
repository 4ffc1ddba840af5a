/*
 * Declares the server API as asynchronous Retrofit calls. Each method POSTs to a path relative to
 * the endpoint RestClient sets, serializes its @Body argument as JSON, and delivers the parsed
 * APIResponse to the Callback. The callback's type argument names the model that endpoint returns.
 * Methods with no body send only the headers added by APIHeaders, so the server can tell who is
 * calling only from the session cookie. Calls typed with ArrayList<Object> expect an untyped list
 * model, and their result is mostly read from the error fields.
 */
package com.renritia.trackimo.rest;

import com.renritia.trackimo.models.Dashboard;
import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.DeviceStatus;
import com.renritia.trackimo.models.HistoryMarker;
import com.renritia.trackimo.models.Location;
import com.renritia.trackimo.models.Notification;
import com.renritia.trackimo.models.Settings;
import com.renritia.trackimo.models.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface RestAPIInterface {
	
	/**
	 * The interceptor only adds headers and never reads replies. The session cookie is therefore
	 * sent on later calls only after the caller passes this call's Response to
	 * APIHeaders.setHeaders, or calls setSessionId.
	 */
	@POST ("/login")
	void login(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Takes no body; the user is identified by the session cookie alone.
	 */
	@POST ("/get_current_user")
	void getCurrentUser(Callback<APIResponse<User>> callback);
	
	@POST ("/signup_bare")
	void signupBare(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Logging out here does not clear the cookies stored in APIHeaders; clearSession must be
	 * called for that.
	 */
	@POST ("/logout")
	void logout(Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/add_email_for_notifications")
	void addEmailForNotifications(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/forgot_password")
	void resetPassword(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/delete_all_notifications")
	void deleteAllNotifications(Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/get_shared_devices")
	void getSharedDevices(Callback<APIResponse<ArrayList<Device>>> callback);
	
	@POST ("/get_dashboard")
	void getDashboard(Callback<APIResponse<Dashboard>> callback);
	
	@POST ("/remove_email_for_notifications")
	void removeEmailForNotifications(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/add_notification_to_email")
	void addNotificationToEmail(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/remove_notification_from_email")
	void removeNotificationFromEmail(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/get_notifications")
	void getNotifications(Callback<APIResponse<ArrayList<Notification>>> callback);
	
	@POST ("/set_device_name")
	void setDeviceName(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/associate_device_with_current_user")
	void associateDeviceWithCurrentUser(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Unlike the other device actions, this returns a DeviceStatus model rather than a list.
	 */
	@POST ("/identify_device")
	void identifyDevice(@Body APIGeneralRequest body, Callback<APIResponse<DeviceStatus>> callback);
	
	@POST ("/send_beep")
	void sendBeep(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/get_device")
	void getDevice(@Body APIGeneralRequest body, Callback<APIResponse<Device>> callback);
	
	@POST ("/get_device_location")
	void getDeviceLocation(@Body APIGeneralRequest body, Callback<APIResponse<Location>> callback);
	
	/**
	 * The returned markers come back as one list in the response model.
	 */
	@POST ("/get_device_history")
	void getDeviceHistory(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<HistoryMarker>>> callback);
	
	@POST ("/get_device_settings")
	void getDeviceSettings(@Body APIGeneralRequest body, Callback<APIResponse<Settings>> callback);
	
	/**
	 * These settings calls all take APISettingsRequest; each sends only the fields its caller set,
	 * because null fields are omitted.
	 */
	@POST ("/set_button_alarms")
	void setButtonAlarms(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/set_tracking_mode")
	void setTrackingMode(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/set_device_icon")
	void setDeviceIcon(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/set_low_battery_alarm")
	void setLowBatteryAlarm(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/set_moving_start")
	void setMovingStart(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/delete_notification")
	void deleteNotification(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/set_speed_limit_alarm")
	void setSpeedLimitAlarm(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Create and edit return the fence's alarm id in APIFenceResponse; delete returns only the
	 * generic list model.
	 */
	@POST ("/create_fence")
	void createFence(@Body APIFenceRequest body, Callback<APIResponse<APIFenceResponse>> callback);
	
	@POST ("/edit_fence")
	void editFence(@Body APIFenceRequest body, Callback<APIResponse<APIFenceResponse>> callback);
	
	@POST ("/delete_fence")
	void deleteFence(@Body APIFenceRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/dismiss_notification_display_alert")
	void dismissNotificationDisplayAlert(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Shares the settings request type; user preferences travel in its nested Preferences field.
	 */
	@POST ("/set_user_preferences")
	void setUserPreferences(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Lets several settings from the same request object go in one call instead of one call per
	 * setting.
	 */
	@POST ("/set_device_settings_batch")
	void setDeviceSettingsBatch(@Body APISettingsRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	/**
	 * Registering and removing the push token both use the general request body.
	 */
	@POST ("/set_push_token_for_user")
	void setPushTokenForUser(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
	@POST ("/unset_push_token")
	void unsetPushToken(@Body APIGeneralRequest body, Callback<APIResponse<ArrayList<Object>>> callback);
	
}
