/*
 * Generic response envelope holding code and msg, plus either a list of T or a single T in t.
 * Nothing here decides which one is filled, so either may be null.
 */
package com.selbeno.mall.entity;

import java.util.List;

/**
 * 接口返回结果：code、msg，以及列表数据 list 或单个对象 t。
 */
public class JsonModel<T> {

	private String code;
	private String msg;
	private List<T> list;
	private T t;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public List<T> getList() {
		return list;
	}
	public void setList(List<T> list) {
		this.list = list;
	}
	public T getT() {
		return t;
	}
	public void setT(T t) {
		this.t = t;
	}
}
