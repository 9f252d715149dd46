package nn.pp.rc;

import java.awt.Cursor;

/**
 * The console's mouse cursors, by name (LOCAL_CURSOR and "Transparent").
 */
public class CustomCursor {
	public Cursor cursor;
	public String name;

	public CustomCursor(String name, Cursor cursor) {
		this.name = name;
		this.cursor = cursor;
	}

	public CustomCursor getCursor(String name) {
		return this;
	}

	public CustomCursor getCurrentCursor() {
		return this;
	}
}
