/*
 * Command that asks the device to restart, sent with id 0x7537.
 */
package com.dalvaren.smartAPLink;

class ApLinkRestartRequest extends ApLinkCommand<ApLinkPayload> {

    public ApLinkRestartRequest() {
        setId(0x7537);
    }

}
