package com.teltemex.cgphone.account;

/**
 * Text source; the title and subtitle getters each have an overload taking a name.
 */
public interface Labels {
	public String getTitle();
	public String getTitle(String titleName);
	public String getHint();
	public String getSubtitle();
	public String getSubtitle(String titleName);
	public String getFooter();
	public String getEmpty();
}
