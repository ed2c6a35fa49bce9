/*
 * Lets init2 callers receive LinkKit connect results through this package's own type.
 */
package app.iot;

import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;

public interface ConnectListener extends ILinkKitConnectListener {

}
