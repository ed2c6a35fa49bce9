/*
 * Empty payload type shared by the AP link commands and responses.
 */
package com.dalvaren.smartAPLink;

class ApLinkPayload {
}
