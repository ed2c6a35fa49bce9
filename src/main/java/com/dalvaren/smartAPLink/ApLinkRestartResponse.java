/*
 * Response to the restart command, id 0x7538, one above the request.
 */
package com.dalvaren.smartAPLink;

class ApLinkRestartResponse extends ApLinkResponse<ApLinkPayload> {

    @Override
    public int originalId() {
        return 0x7538;
    }
}
