/*
 * Single shared holder of the session key. The field is volatile, so a key set on the HTTP worker
 * thread is seen by readers on other threads.
 */
package com.gartetec.ads.models;

/**
 * The session key that the session server hands out; every ad request carries it.
 */
public class SessionConfig {
	private static final SessionConfig INSTANCE = new SessionConfig();

	private volatile String sessionKey;

	public static SessionConfig getInstance() {
		return INSTANCE;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}
