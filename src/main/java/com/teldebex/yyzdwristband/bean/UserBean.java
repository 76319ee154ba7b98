/*
 * Stores one user's profile and session as a greenDAO entity: names, mobile, avatar URL, access
 * token, app_openid, unionid and two int flags. String fields default to "" and the flags to 0 and
 * 1. A bean from the no-arg constructor therefore returns no null from its string getters until a
 * setter or the all-args constructor supplies one.
 */
package com.teldebex.yyzdwristband.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class UserBean {

	/**
	 * Long so the id can be null; with autoincrement, greenDAO assigns a new key when a bean whose
	 * id is null is inserted.
	 */
	@Id(autoincrement = true)
	private Long id;
	private String user_name = "";
	private String real_name = "";
	private String nickname = "";
	private String mobile = "";
	private String headimg_url = "";
	private String access_token = "";
	/**
	 * With no initializer, sex starts at 0, and this class gives no meaning to particular values.
	 */
	private int sex;
	private String app_openid = "";
	private String unionid = "";
	/**
	 * The two flags start differently, with is_bind_company_user at 0 and can_use_station at 1.
	 * Code that treats non-zero as yes sees only the second as set on a fresh bean.
	 */
	private int is_bind_company_user = 0;//是否绑定了企业用户
	private int can_use_station = 1;    //是否可以用基站定位

	public UserBean() {
	}

	/**
	 * The parameters follow field declaration order. Every field is assigned, so a null string
	 * passed here replaces its "" default and the matching getter then returns null.
	 */
	public UserBean(Long id, String user_name, String real_name, String nickname, String mobile, String headimg_url, String access_token, int sex, String app_openid, String unionid, int is_bind_company_user, int can_use_station) {
		this.id = id;
		this.user_name = user_name;
		this.real_name = real_name;
		this.nickname = nickname;
		this.mobile = mobile;
		this.headimg_url = headimg_url;
		this.access_token = access_token;
		this.sex = sex;
		this.app_openid = app_openid;
		this.unionid = unionid;
		this.is_bind_company_user = is_bind_company_user;
		this.can_use_station = can_use_station;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getHeadimg_url() {
		return headimg_url;
	}

	public void setHeadimg_url(String headimg_url) {
		this.headimg_url = headimg_url;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getApp_openid() {
		return app_openid;
	}

	public void setApp_openid(String app_openid) {
		this.app_openid = app_openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	public int getIs_bind_company_user() {
		return is_bind_company_user;
	}

	public void setIs_bind_company_user(int is_bind_company_user) {
		this.is_bind_company_user = is_bind_company_user;
	}

	public int getCan_use_station() {
		return can_use_station;
	}

	public void setCan_use_station(int can_use_station) {
		this.can_use_station = can_use_station;
	}
}
