/*
 * Lists the section types that Settings returns for a section's type string.
 */
package com.obvizo.v2.data;

public class SettingsConstants
{
	/** The section types of the settings file. */
	public enum ModuleType
	{
		PODCAST,
		LIVE
	}
}
