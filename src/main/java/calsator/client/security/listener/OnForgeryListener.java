/*
 * Single-method callback that receives an error message through onForgery.
 */
package calsator.client.security.listener;

public interface OnForgeryListener {
	public void onForgery(String errorMessage);
}
