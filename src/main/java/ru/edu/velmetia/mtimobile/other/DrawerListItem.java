/*
 * Immutable holder for one navigation drawer entry: a title, a badge string, a numeric type and an
 * id, all set once in the constructor.
 */
package ru.edu.velmetia.mtimobile.other;

public class DrawerListItem {
	private String _title;
	private String _badge;
	private int _type;
	private int _id;
	
	public DrawerListItem(String title, int type, int id, String badge){
		_title = title;
		_badge = badge;
		_type = type;
		_id = id;
	}

	public String getTitle(){
		return this._title;
	}
	
	public String getBadge(){
		return this._badge;
	}
	
	public int getType(){
		return this._type;
	}
	
	public int getId(){
		return this._id;
	}
}
