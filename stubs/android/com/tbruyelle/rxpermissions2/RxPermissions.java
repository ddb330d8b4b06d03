/*
 * Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (the library is not served), with only
 * requestEachCombined: it asks the activity for the permissions for real, through a headless
 * fragment, and emits one combined Permission (granted only if all were granted) on an rxjava2
 * Observable.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Unlike the real RxPermissions, which rejects an empty permission list and sends the request
     * only when the returned Observable is subscribed, this sends the request as soon as it is
     * called. An empty list here gives one granted Permission with an empty name.
     */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            return Observable.just(new Permission(TextUtils.join(", ", permissions), true, false));
        }
        PublishSubject<Permission> subject = PublishSubject.create();
        RequestFragment fragment = getFragment();
        fragment.subject = subject;
        fragment.requestPermissions(permissions, RequestFragment.REQUEST_CODE);
        return subject;
    }

    private RequestFragment getFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof RequestFragment) {
            return (RequestFragment) fragment;
        }
        RequestFragment created = new RequestFragment();
        fm.beginTransaction().add(created, TAG).commitNow();
        return created;
    }

    /** Headless fragment that receives the system's answer. */
    public static class RequestFragment extends Fragment {
        static final int REQUEST_CODE = 42;
        PublishSubject<Permission> subject;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode != REQUEST_CODE || subject == null) return;
            boolean granted = permissions.length > 0;
            boolean rationale = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (shouldShowRequestPermissionRationale(permissions[i])) rationale = true;
                }
            }
            PublishSubject<Permission> s = subject;
            subject = null;
            s.onNext(new Permission(TextUtils.join(", ", permissions), granted, rationale));
            s.onComplete();
        }
    }
}
