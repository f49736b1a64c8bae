/*
 * Immutable id and name pair set once in the constructor; PCARegion combines three of them.
 */
package com.selbeno.mall.entity;

/**
 * 地区（省、市或区）：id 与名称。
 */
public class Region {

	private String id;
	private String name;

	public Region(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}
