/*
 * Base class for named, ordered, user-selectable attributes. It holds the name, sort order,
 * last-use time and default and active flags. All subclasses share one static `Settings`, created
 * from the context of the first instance constructed while it is still null. Only `lastUsed` can
 * change after construction.
 */
package org.briletia.classes;

import android.content.Context;

import org.briletia.settings.Settings;

public abstract class BaseAttribute implements BaseAttributeInterface {
	protected final Context ctx;
	protected final String name;
	protected final int order;
	protected long lastUsed;
	protected final boolean isDefault, isActive;
	/**
	 * Shared by every subclass. Subclasses such as `Activity` read it in `compareTo` and static
	 * lookups.
	 */
	protected static Settings settings;

	public BaseAttribute(final Context ctx, final String name, final int order, final long lastUsed,
						 final boolean isDefault, final boolean isActive) {
		this.ctx = ctx;
		this.name = name;
		this.order = order;
		this.lastUsed = lastUsed;
		this.isDefault = isDefault;
		this.isActive = isActive;

		initSettings();
    }

	/**
	 * Returns the bare name, so widgets that render items through `toString` show the name.
	 */
	public String toString() {
		return name;
	}

	private void initSettings() {
		if (settings == null) {
			settings = new Settings(this.ctx);
		}
	}

	public String getName() {
		return this.name;
	}

	public int getOrder() {
		return this.order;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public boolean isDefault() {
		return this.isDefault;
	}
}
