/*
 * Settings table for a key: GLOBAL (System before Jelly Bean MR1) or SECURE.
 */
package com.fenbetia.spi.settings;

enum SettingScope {
	GLOBAL,
	SECURE,
}
