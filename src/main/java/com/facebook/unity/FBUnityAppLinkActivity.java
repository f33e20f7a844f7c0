/*
 * Launcher activity that stamps its create, start and resume times into Firebase Performance's app
 * start trace, leaving all other behaviour to FBUnityAppLinkBaseActivity.
 */
package com.facebook.unity;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class FBUnityAppLinkActivity extends FBUnityAppLinkBaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // Marks come before each super call, so base-class work falls after them.
      AppStartTrace.setLauncherActivityOnCreateTime("com.facebook.unity.FBUnityAppLinkActivity");
      super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
      AppStartTrace.setLauncherActivityOnResumeTime("com.facebook.unity.FBUnityAppLinkActivity");
      super.onResume();
  }

  @Override
  protected void onStart() {
      AppStartTrace.setLauncherActivityOnStartTime("com.facebook.unity.FBUnityAppLinkActivity");
      super.onStart();
  }
}
