/*
 * Holds a title and subtitle with an index; the constructor takes index, subtitle, then title.
 */
package com.jalrolix.mocha.database.model;

public class TextPair {
	private String title;
	private String subtitle;
	private int index;
	
	public TextPair(int index, String subtitle, String title){
		this.index=index;
		this.title=title;
		this.subtitle=subtitle;	
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getSubtitle(){
		return subtitle;
	}

}
