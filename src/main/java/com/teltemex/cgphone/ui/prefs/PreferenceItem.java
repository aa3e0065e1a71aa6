package com.teltemex.cgphone.ui.prefs;

/**
 * Preference item.
 */
public final class PreferenceItem {
	public final String title;
	public final String summary;
	public final int type;
	public final String key;
	public final String value;
	public final Runnable action;
	public final boolean enabled;
	public final boolean checked;
	public final boolean visible;

	/**
	 * Private, so create() is the only way to build an item; every field is final and cannot be
	 * reassigned after creation.
	 */
	private PreferenceItem(String title, String summary, int type, String key, String value,
			Runnable action, boolean enabled, boolean visible) {

		this.title = title;
		this.summary = summary;
		this.type = type;
		this.key = key;
		this.value = value;
		this.action = action;
		this.enabled = enabled;
		// No parameter sets checked, so every item reports false.
		this.checked = false;
		this.visible = visible;
	}
	
	/**
	 * Creates a new preference item. The item is never checked.
	 *
	 * @param title The title for the preference item
	 * @param summary The summary for the preference item
	 * @param type the type of the preference item
	 * @param key the key of the preference item
	 * @param value the value of the preference item
	 * @param action the action to run when the preference is clicked
	 * @param enabled {@code true} if this item is enabled
	 * @param visible {@code true} if this item should be visible
	 */
	public static PreferenceItem create(
	        String title,
	        String summary,
	        int type,
	        String key,
	        String value,
	        Runnable action,
	        boolean enabled,
	        boolean visible) {
	    // Arguments are stored as given, with no null or range checks.
	    return new PreferenceItem(title, summary, type, key, value, action, enabled, visible);
	}
}
