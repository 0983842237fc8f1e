/*
 * Each public task checks its permissions first; when they are missing it requests them under the
 * task's own code and returns, and onPermissionsGranted calls the task again for that code.
 * Location uses one lazily built Amap client whose listener writes the last good fix into public
 * fields. Scan, photo and pick results come back to onActivityResult under the same codes.
 */
package com.belvalin.android.healthcity_wonders.ui.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.common.utils.LogUtil;

import java.io.File;
import java.util.List;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;
import qrcode.ScanActivity;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Swipe-back fragment with what the app's screens share: the user's location (Amap), short toasts,
 * and the native tasks of the pages: QR code scan (result 291, extra "qr_scan_result"), camera
 * (294, the photo in photoFile) and album (295). Each task asks for its permission first; the same
 * code is the permission request's and the activity result's.
 */
public class BaseBackFragment extends SwipeBackFragment implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, AMapLocationListener {
    private static final String TAG = "BaseBackFragment";
    /** Message polling until the location is known. */
    public static final int DWWHAT = 0x226;
    public static final int RC_QR_SCAN = 291;
    public static final int RC_CAMERA = 294;
    public static final int RC_ALBUM = 295;
    private static final int RC_LOCATION = 296;
    private static final String[] QR_PERMS = {Manifest.permission.CAMERA};
    private static final String[] CAMERA_PERMS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] ALBUM_PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] LOCATION_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The fields start at 0 (city empty) and always hold the last successful fix; a failed update
     * leaves them unchanged.
     */
    public double curLatitude;
    public double curLongitude;
    public String curCity = "";
    /** The camera's photo file, and the Uri the camera writes it to. */
    protected File photoFile;
    protected Uri imageUri;

    /**
     * Created on the first location call that has permission, and released in onDestroy.
     */
    private AMapLocationClient locationClient;

    public void ToastMessageShort(String msg) {
        Toast.makeText(AppApplication.getContextObject(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
    }

    // ***** location *****

    /** Starts locating; onLocationChanged fills curLatitude, curLongitude and curCity. */
    public void location() {
        // Without permission it requests it and returns; the grant callback then calls location
        // again under RC_LOCATION.
        if (!EasyPermissions.hasPermissions(_mActivity, LOCATION_PERMS)) {
            EasyPermissions.requestPermissions(this, "需要定位的权限", RC_LOCATION, LOCATION_PERMS);
            return;
        }
        if (locationClient == null) {
            // The privacy calls are made before the client is constructed; any exception in these
            // steps is logged and leaves locationClient null, so the next location call tries
            // again.
            try {
                AMapLocationClient.updatePrivacyShow(_mActivity, true, true);
                AMapLocationClient.updatePrivacyAgree(_mActivity, true);
                locationClient = new AMapLocationClient(_mActivity.getApplicationContext());
            } catch (Exception e) {
                LogUtil.e(TAG, "location: " + e);
                return;
            }
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setNeedAddress(true);
            // Updates every 2000 ms until stopDW, and each update goes to onLocationChanged.
            option.setInterval(2000);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(this);
        }
        // Also reached when the client already exists, so calling location after stopDW resumes
        // updates with the same options.
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Error code 0 marks a valid fix; a non-null result with another code is only logged, and
        // a null result is ignored.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            curLatitude = aMapLocation.getLatitude();
            curLongitude = aMapLocation.getLongitude();
            curCity = aMapLocation.getCity();
        } else if (aMapLocation != null) {
            LogUtil.e(TAG, "location error " + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
        }
    }

    /** Stops locating (the last location stays in curLatitude/curLongitude). */
    public void stopDW() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    // ***** native tasks *****

    public void qrCodeScanTask() {
        if (EasyPermissions.hasPermissions(_mActivity, QR_PERMS)) {
            startActivityForResult(new Intent(_mActivity, ScanActivity.class), RC_QR_SCAN);
        } else {
            EasyPermissions.requestPermissions(this, "扫描二维码需要相机的权限", RC_QR_SCAN, QR_PERMS);
        }
    }

    public void cameraTask() {
        if (!EasyPermissions.hasPermissions(_mActivity, CAMERA_PERMS)) {
            EasyPermissions.requestPermissions(this, "拍照需要相机和存储的权限", RC_CAMERA, CAMERA_PERMS);
            return;
        }
        // getExternalCacheDir returns null when shared storage is unavailable, and the internal
        // cache is used then.
        File dir = _mActivity.getExternalCacheDir() != null ? _mActivity.getExternalCacheDir() : _mActivity.getCacheDir();
        photoFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(_mActivity, _mActivity.getPackageName() + ".fileprovider", photoFile);
        } else {
            imageUri = Uri.fromFile(photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the full image to imageUri, so the result is
        // read from photoFile rather than from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, RC_CAMERA);
    }

    public void albumTask() {
        if (!EasyPermissions.hasPermissions(_mActivity, ALBUM_PERMS)) {
            EasyPermissions.requestPermissions(this, "选择照片需要读取存储的权限", RC_ALBUM, ALBUM_PERMS);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, RC_ALBUM);
    }

    // ***** permissions *****

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwarding is what turns the system result into onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // a task goes on only once all its permissions are held (else it would ask again)
        switch (requestCode) {
            case RC_QR_SCAN:
                if (EasyPermissions.hasPermissions(_mActivity, QR_PERMS)) qrCodeScanTask();
                break;
            case RC_CAMERA:
                // For example, granting CAMERA while denying storage reports CAMERA here, but the
                // check fails and cameraTask is not rerun.
                if (EasyPermissions.hasPermissions(_mActivity, CAMERA_PERMS)) cameraTask();
                break;
            case RC_ALBUM:
                if (EasyPermissions.hasPermissions(_mActivity, ALBUM_PERMS)) albumTask();
                break;
            case RC_LOCATION:
                if (EasyPermissions.hasPermissions(_mActivity, LOCATION_PERMS)) location();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial is only logged; the task is not retried until it is started again.
        LogUtil.i(TAG, "permissions denied " + requestCode + ": " + perms);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the client stops and releases it; setting the field to null lets a later
        // location call build a new one.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }
}
