/*
 * Payload-less response to the config-link step, identified by id 0x7536.
 */
package com.dalvaren.smartAPLink;

class ApLinkConfigLinkResponse extends ApLinkResponse<ApLinkPayload> {

    @Override
    public int originalId() {
        return 0x7536;
    }
}
