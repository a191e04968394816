/*
 * Lets any holder of it ask Activity_Main, which implements it, to show the page at a given index.
 */
package com.bralavik.biz;

public interface Activity_Main_Listener {
	public void PageSwitch(int PageIndex);
}
