/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.elvezo.app.plugins;

public abstract class PluginMarkerA {
}
