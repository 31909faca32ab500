/*
 * Callback that receives a permission request's code and whether every permission was granted.
 */
package calsator.client.permission;

public interface OnPermissionListener {
  void onResult(final int requestCode, boolean isGranted);
}
