/* Stand-in for the Umeng social SDK's config; this stand-in shows no toasts of its own. */
package com.umeng.socialize.bean;

public class SocializeConfig {
    public void closeToast() {
    }
}
