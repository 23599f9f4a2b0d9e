package com.alrono.wisoapp.Util;

/**
 * Answer to a REQUEST_*_PERMISSION command (CommandEvent.permissionListener). Request codes: 102
 * location, 103 accounts, 105 call, 106 audio, 107 storage. A denial may come with null
 * permissions and grantResults {-1}.
 */
public interface PermissionCallback {
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
