/*
 * Holds a single mutable StoppableThread reference and has no behavior.
 */
package com.fenbetia.wps;

final class LocationHolder {
	StoppableThread location;
}
