/*
 * Pairs a tab's display name with a tag; both fields are public and mutable.
 */
package com.selbeno.mall.entity;

public class NavTab {
	public String name ;
	public String tag ;
	public NavTab(String name, String tag){
		this.name = name;
		this.tag = tag;
	}
}
