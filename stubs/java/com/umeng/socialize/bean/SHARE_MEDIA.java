/* Stand-in for the Umeng social SDK's platform enum (the SDK can't be had here): the two WeChat targets. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE
}
