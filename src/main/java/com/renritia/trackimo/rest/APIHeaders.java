/*
 * Keeps the session cookies in static fields, so every interceptor instance shares them, and adds
 * them with an app-version header to each outgoing Retrofit request. setHeaders or setSessionId
 * stores the single session cookie. When the build flag in Config is set, intercept instead sends
 * a pair of cookies stored by the two-cookie setter, and only if both are non-null. clearSession
 * resets all three so that later requests go out without a Cookie header.
 */
package com.renritia.trackimo.rest;

import com.renritia.trackimo.Config;
import com.renritia.trackimo.MainActivity;

import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.client.Header;
import retrofit.client.Response;

public class APIHeaders implements RequestInterceptor {
	private static String sessionId = null;
	//turkcell fields
	private static String JSESSIONID = null;
	private static String ObSSOCookie = null;
	
	public static void clearSession() {
		sessionId = null;
		JSESSIONID = null;
		ObSSOCookie = null;
	}
	
	public static void setSessionId(String sessionId) {
		APIHeaders.sessionId = sessionId;
	}
	
	//turkcell method
	public static void setTurkcellSessionCookies(String JSESSIONID, String ObSSOCookie) {
		APIHeaders.JSESSIONID = JSESSIONID;
		APIHeaders.ObSSOCookie = ObSSOCookie;
	}
	
	/**
	 * Only the value of the last Set-Cookie header is kept, raw. If the response has no such
	 * header, the stored session becomes null and later requests carry no Cookie header.
	 */
	public static void setHeaders(Response retrofitResponse) {
		List<Header> headers = retrofitResponse.getHeaders();
		String sessionId = null;
		for (Header header : headers) {
			String headerName = header.getName();
			String headerValue = header.getValue();
			if (headerName != null && headerValue != null) {
				if (headerName.equals("Set-Cookie")) {
					sessionId = headerValue;
				}
			}
		}
		setSessionId(sessionId);
	}
	
	@Override
	public void intercept(RequestFacade request) {
		if (MainActivity.CURRENT_VERSION != null) {
			request.addHeader("Trackimo-App", String.format("android=%s", MainActivity.CURRENT_VERSION));
		}
		
		if (!Config.TURKCELL_BUILD) {
			if (sessionId != null) {
				request.addHeader("Cookie", sessionId);
			}
		} else {
			// If either cookie is missing, none of the three headers is added, not even
			// Content-Type.
			if (JSESSIONID != null && ObSSOCookie != null) {
				String cookie = String.format("ObSSOCookie=%s; JSESSIONID=%s", ObSSOCookie, JSESSIONID);
				request.addHeader("Cookie", cookie);
				request.addHeader("Content-Type", "application/json");
				request.addHeader("X-Requested-With", "XMLHttpRequest");
			}
		}
	}
}
