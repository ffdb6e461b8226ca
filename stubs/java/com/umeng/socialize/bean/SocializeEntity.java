/* Stand-in for the Umeng social SDK's share entity: the descriptor a share was posted under. */
package com.umeng.socialize.bean;

public class SocializeEntity {
    final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
