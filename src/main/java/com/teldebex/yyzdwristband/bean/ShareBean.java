/*
 * Carries the data for one share action: share_type, share_sn, title, description, image, link and
 * three minipro fields, plus a cached thumbnail Bitmap. It is a plain holder with no persistence
 * annotation, and none of its methods derives one field from another.
 */
package com.teldebex.yyzdwristband.bean;

import android.graphics.Bitmap;

public class ShareBean{
	
	private String share_type;
	private String share_sn;
	private String share_title;
	private String share_desc;
	private String share_img;
	private String share_url;
	private String minipro_username;
	private String minipro_type;
	private String minipro_path;
	
	//缓存
	private Bitmap thumbBmp=null;
	
	public ShareBean() {
		
	}

	/**
	 * The parameters follow field declaration order. All nine are Strings, so swapping two in a
	 * call still compiles and silently puts values in the wrong fields.
	 */
	public ShareBean(String share_type, String share_sn, String share_title, String share_desc, String share_img, String share_url,
	                 String minipro_username, String minipro_type, String minipro_path) {
		this.share_type = share_type;
		this.share_sn = share_sn;
		this.share_title = share_title;
		this.share_desc = share_desc;
		this.share_img = share_img;
		this.share_url = share_url;
		this.minipro_username = minipro_username;
		this.minipro_type = minipro_type;
		this.minipro_path = minipro_path;

	}

	public String getShare_type() {
		return share_type;
	}

	public void setShare_type(String share_type) {
		this.share_type = share_type;
	}

	public String getShare_sn() {
		return share_sn;
	}

	public void setShare_sn(String share_sn) {
		this.share_sn = share_sn;
	}

	public String getShare_title() {
		return share_title;
	}

	public void setShare_title(String share_title) {
		this.share_title = share_title;
	}

	public String getShare_desc() {
		return share_desc;
	}

	public void setShare_desc(String share_desc) {
		this.share_desc = share_desc;
	}

	public String getShare_img() {
		return share_img;
	}

	public void setShare_img(String share_img) {
		this.share_img = share_img;
	}

	public String getShare_url() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public String getMinipro_username() {
		return minipro_username;
	}

	public void setMinipro_username(String minipro_username) {
		this.minipro_username = minipro_username;
	}

	public String getMinipro_type() {
		return minipro_type;
	}

	public void setMinipro_type(String minipro_type) {
		this.minipro_type = minipro_type;
	}

	public String getMinipro_path() {
		return minipro_path;
	}

	public void setMinipro_path(String minipro_path) {
		this.minipro_path = minipro_path;
	}

	public Bitmap getThumbBmp() {
		return thumbBmp;
	}

	public void setThumbBmp(Bitmap thumbBmp) {
		this.thumbBmp = thumbBmp;
	}
}
