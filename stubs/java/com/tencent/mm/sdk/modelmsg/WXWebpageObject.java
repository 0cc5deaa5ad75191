// Plain stand-in for the old WeChat SDK's WXWebpageObject (served by no registry).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
