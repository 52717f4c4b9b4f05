/*
 * Serializable value holder for one configuration entry: display strings, a type code, an index,
 * an interval and a note, read and written through plain getters and setters, with copy building
 * an independent instance field by field.
 */
package com.mimero.smartvus3;

import java.io.Serializable;

public class ConfigItem implements Serializable{
	 protected String name = "";
	 protected int type = 0;
	 protected String title = "";
	 protected String label = "";
	 protected String comment = "";
	 protected String unit = "";
	 
	
	private String tag = "";
	private int index = 0;
		
	/**
	 * Defaults to 3 until setInterval changes it; no range is enforced.
	 */
	private int interval = 3;
	
	private String note="";
	
	public ConfigItem(){}
	
	public int getInterval() {
		return interval;
	}

	/**
	 * Copies all ten fields, including tag and comment, which have no accessors, so a copy keeps
	 * them; strings are shared, which is harmless since they are immutable, and a null src throws
	 * NullPointerException.
	 */
	public static ConfigItem copy(ConfigItem src){
		ConfigItem target = new ConfigItem();
		target.name = src.name;
		target.type = src.type;
		target.title = src.title;
		target.label = src.label;
		target.comment = src.comment;
		target.unit = src.unit;
		target.tag = src.tag;
		target.index = src.index;
		target.interval = src.interval;
		target.note = src.note;
		return target;
	}
	
	public String getTitle() {
		return title;
	} 
	public String getUnit() {
		return unit;
	} 
	public int getType() {
		return type;
	} 
	public String getName() {
		return name;
	}  
	public String getNote() {
		return note;
	}
	public int getIndex(){
		return index;
	}
	public String getLabel(){
		return label;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	} 
	
	public void setTitle(String title) {
		this.title = title;
	} 
	public void setUnit(String unit) {
		this.unit = unit;
	} 
	public void setType(int type) {
		this.type = type;
	} 
	public void setName(String name) {
		this.name = name;
	} 
	public void setNote(String note) {
		this.note = note;
	}  
	public void setIndex(int index){
		this.index = index;
	}
	public void setLabel(String label){
		this.label = label;
	}
	
}
