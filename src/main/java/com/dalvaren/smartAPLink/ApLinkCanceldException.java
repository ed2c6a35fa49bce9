/*
 * Checked exception for a cancelled AP link, optionally carrying a message.
 */
package com.dalvaren.smartAPLink;

public class ApLinkCanceldException extends Exception {
    public ApLinkCanceldException() {
        super();
    }

    public ApLinkCanceldException(String detailMessage) {
        super(detailMessage);
    }
}
