package com.telribex.app;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The scanner library's capture activity, subclassed for portrait QR scanning. */
public class PortraitCaptureActivity extends CaptureActivity {
}
