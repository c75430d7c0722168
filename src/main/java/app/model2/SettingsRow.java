/*
 * Describes one row of a settings list: a RowType plus, depending on the type, integer key and
 * value, an app, a list of choice values or a RowSource that supplies titles and handles a
 * selection. Every constructor sets its values through the (type, key, value) constructor, with
 * unspecified numbers left at 0.
 */
package app.model2;

public class SettingsRow
{
	public enum RowType
	{	
		DEFAULT,
		SEPARATOR,
		SECTION_TITLE,
		APP,
		DISTANCE_UNIT,
		ON_OFF,
		LOCKED_ON_OFF,
		SEARCH_RADIUS,
		LOCKED_SEARCH_RADIUS,
		SPACE,
		ROW_SPACE
	}

	/**
	 * Base source of choices; subclasses override these methods, and titleAt gives null unless
	 * overridden.
	 */
	public static class RowSource	
	{
		public String titleAt(int position) { return null; }
		public int count() { throw null; }
		public void onSelected(int which) { throw null; }
	}

	// ---- member variables ---- //

	private RowType type;
	private RowSource adapter;
	private int key;
	private int value;
	private Object[] values;
	private AppInfo app;

	// ---- accessing ---- //

	public AppInfo getApp() { return app; }
	public int getKey() { return key; }
	public int getValue() { return value; }
	public Object[] getValues() { return values; }
	public RowType getType() { return type; }
	public RowSource getAdapter() { return adapter; }

	// ---- modifying ---- //

	public void setValues(Object ... values) {
		this.values = values;
	}

	public void setAdapter(RowSource adapter) {
		this.adapter = adapter;
	}

	// ---- creating ---- //

	public SettingsRow(RowType type) {
		this(type, 0, 0);
	}

	public SettingsRow(RowType type, AppInfo app) {
		this(type, 0, 0);
		this.app = app;
	}

	public SettingsRow(RowType type, int value) {
		this(type, 0, value);
	}

	public SettingsRow(RowType type, int key, int value) {
		this.type = type;
		this.key = key;
		this.value = value;
	}
}
