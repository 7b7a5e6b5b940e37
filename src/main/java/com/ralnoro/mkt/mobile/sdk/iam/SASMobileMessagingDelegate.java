/*
 * Callback pair for in-app messages: an action string, or a dismissal notice.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

public interface SASMobileMessagingDelegate {
	public void action(String action);
	public void dismissed();
}
