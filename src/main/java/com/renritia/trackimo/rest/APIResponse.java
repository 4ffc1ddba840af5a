/*
 * Envelope for every API reply: error code, domain and messages, a typed model payload, and a map
 * of extra properties. A non-null error code alone marks a response as failed. isLoginError
 * narrows that to the not-logged-in and wrong-credentials codes from APIError. getException turns
 * the error message, with optional context, into a TrackimoAPIException.
 */
package com.renritia.trackimo.rest;

import com.renritia.trackimo.models.Model;

import java.util.HashMap;
import java.util.Map;

public class APIResponse<T> {

	private Integer errorCode = null;
	private String errorDomain = null;
	private String errorMsg = null;
	private String successMsg = null;
	private Model<T> model = null;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    
	public Boolean isError() {
		// A response with an error message but no code still counts as a success.
		return errorCode != null;
	}
	
	public boolean isLoginError() {
		return errorCode != null && (errorCode.equals(APIError.NOT_LOGGED_IN.getCode())
				|| errorCode.equals(APIError.WRONG_USERNAME_OR_PASSWORD.getCode()));
	}
	
	/**
	 * Never returns null, even for a success, so check isError first. Example: message "Bad id"
	 * with info "dev 5" gives "Bad id (additional info: dev 5)".
	 */
	public TrackimoAPIException getException(String additionalInfo) {
		TrackimoAPIException e = null;
		if (isError()) {
			String msg = getErrorMsg();
			if (additionalInfo != null) {
				// With a null errorMsg, string concatenation yields "null (additional info: ...)".
				msg += " (additional info: "+additionalInfo+")";
			}
			e = new TrackimoAPIException(msg);
		} else {
			e = new TrackimoAPIException("no error detected in this response");
		}
		return e;
	}
	
	/**
	 * 
	 * @return
	 *     The errorCode
	 */
	public Integer getErrorCode() {
		return errorCode;
	}

	/**
	 * 
	 * @param errorCode
	 *     The errorCode
	 */
	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * 
	 * @return
	 *     The errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * 
	 * @param errorMsg
	 *     The errorMsg
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	
	public String getErrorDomain() {
		return errorDomain;
	}
	
	public void setErrorDomain(String errorDomain) {
		this.errorDomain = errorDomain;
	}

	public String getSuccessMsg() {
		return successMsg;
	}

	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	/**
	 * 
	 * @return
	 *     The model
	 */
	public Model<T> getModel() {
		return model;
	}

	/**
	 * 
	 * @param model
	 *     The model
	 */
	public void setModel(Model<T> model) {
		this.model = model;
	}

	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
