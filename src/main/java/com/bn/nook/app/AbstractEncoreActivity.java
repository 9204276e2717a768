package com.bn.nook.app;

import android.app.Activity;

/**
 * Base class for BN Encore UI (front end) activities.
 */
public abstract class AbstractEncoreActivity extends Activity {

}
