package com.syrira.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.syrira.sdk.agent.SyriraCoreSDK;
import com.syrira.sdk.log.LogLevel;

/**
 * The example app's one screen: it starts the SDK and forwards its lifecycle to it.
 */
public class ExampleActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // init must run here, before onResume calls getInstance().
    SyriraCoreSDK.init(this, LogLevel.DEBUG);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SyriraCoreSDK.getInstance().onResume();
  }

  @Override
  protected void onPause() {
    // The SDK hears of the pause before the activity's own onPause, the reverse of onResume.
    SyriraCoreSDK.getInstance().onPause();
    super.onPause();
  }
}
