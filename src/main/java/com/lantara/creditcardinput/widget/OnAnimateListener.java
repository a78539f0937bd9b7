/*
 * Callbacks fired as the input view swaps between number and details panes.
 */
package com.lantara.creditcardinput.widget;

public interface OnAnimateListener {

	void OnShowCardDetails();
	void OnShowCardNumber();
}
