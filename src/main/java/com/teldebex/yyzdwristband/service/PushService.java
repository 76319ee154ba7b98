/*
 * Declares an empty subclass of JPush's JCommonService, inheriting all of its behavior.
 */
package com.teldebex.yyzdwristband.service;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService{
}
