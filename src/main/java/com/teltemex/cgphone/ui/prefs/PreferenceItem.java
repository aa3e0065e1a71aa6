package com.teltemex.cgphone.ui.prefs;

/**
 * Preference item.
 */
public final class PreferenceItem {
	public final String title;
	public final String summary;
	public final int iconId;
	public final String sectionTitle;
	public final String settingsKey;
	public final Runnable action;
	public final boolean hasSwitch;
	public final boolean inverted;
	public final boolean defaultOn;

	/**
	 * Private, so create() is the only way to build an item; every field is final and cannot be
	 * reassigned after creation.
	 */
	private PreferenceItem(String title, String summary, int iconId, String sectionTitle, String settingsKey,
			Runnable action, boolean hasSwitch, boolean defaultOn) {

		this.title = title;
		this.summary = summary;
		this.iconId = iconId;
		this.sectionTitle = sectionTitle;
		this.settingsKey = settingsKey;
		this.action = action;
		this.hasSwitch = hasSwitch;
		// No parameter sets inverted, so every item reports false.
		this.inverted = false;
		this.defaultOn = defaultOn;
	}
	
	/**
	 * Creates a new preference item. The item is never inverted.
	 *
	 * @param title The title for the preference item
	 * @param summary The summary for the preference item
	 * @param iconId the icon's drawable resource id, or -1 for none
	 * @param sectionTitle the title of the section this item opens, or empty for none
	 * @param settingsKey the settings key the item's switch stores
	 * @param action the action to run when the preference is clicked
	 * @param hasSwitch {@code true} if this item has a switch
	 * @param defaultOn {@code true} if the switch is on while nothing is stored
	 */
	public static PreferenceItem create(
	        String title,
	        String summary,
	        int iconId,
	        String sectionTitle,
	        String settingsKey,
	        Runnable action,
	        boolean hasSwitch,
	        boolean defaultOn) {
	    // Arguments are stored as given, with no null or range checks.
	    return new PreferenceItem(title, summary, iconId, sectionTitle, settingsKey, action, hasSwitch, defaultOn);
	}
}
