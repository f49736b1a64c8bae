/*
 * Stand-in for the WeChat open SDK: the sign-in request sent with IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelmsg;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req {
		public String scope;
		public String state;
		public String openId;
	}
}
