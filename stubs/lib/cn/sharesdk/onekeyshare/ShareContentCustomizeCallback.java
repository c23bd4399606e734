// Stand-in for ShareSDK's ShareContentCustomizeCallback (the share service is not served): edits the payload before a share.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
