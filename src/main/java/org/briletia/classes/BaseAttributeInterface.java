/*
 * Interface fields are implicitly `public static final` constants. `BaseAttribute`'s same-named
 * fields hide them.
 */
package org.briletia.classes;

import android.content.Context;

import org.briletia.settings.Settings;

public interface BaseAttributeInterface {
	Context ctx = null;
	String name = "";
	int order = 0;
	Settings settings = null;
}
