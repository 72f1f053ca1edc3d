/*
 * Holds one immutable drawer entry, built with either a string resource title or a text title. The
 * title that is not given stays 0 or null, and MenuAdapter uses the text title whenever it is not
 * null.
 */
package com.mivitra.taxi.client.core.menu;

/**
 * One drawer entry: its id (what the main screen dispatches on), its title (a string resource or
 * a text) and its icon.
 */
public class MenuItem {
	private int id;
	private int titleRes;
	private String title;
	private int iconRes;

	public MenuItem(int id, int titleRes, int iconRes) {
		this.id = id;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}

	public MenuItem(int id, String title, int iconRes) {
		this.id = id;
		this.title = title;
		this.iconRes = iconRes;
	}

	public int getId() {
		return id;
	}

	public int getTitleRes() {
		return titleRes;
	}

	/**
	 * The text title, or null when the title is a string resource.
	 */
	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}
}
