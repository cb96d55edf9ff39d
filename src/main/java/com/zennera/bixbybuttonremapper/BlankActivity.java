package com.zennera.bixbybuttonremapper;

import android.app.Activity;

/**
 * A plain activity with no content, which the services can start over the assistant button's page.
 */
public class BlankActivity extends Activity {
}
