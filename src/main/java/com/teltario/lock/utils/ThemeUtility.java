/*
 * Holds three public static theme id fields, which stay 0 until assigned.
 */
package com.teltario.lock.utils;

public class ThemeUtility {

	public static int sThemeAsusLightId;
	public static int sThemeAsusLightPanelId;
	public static int sThemeAsusLightNoActionBarId;
}
