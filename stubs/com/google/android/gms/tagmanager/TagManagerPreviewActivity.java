package com.google.android.gms.tagmanager;

/**
 * Stand-in for Play services tag manager's TagManagerPreviewActivity (play-services-tagmanager is not
 * served here): the Activity base that nordevex.PreviewActivity extends, with nothing of the preview
 * handling, which needs the Tag Manager service.
 */
public class TagManagerPreviewActivity extends android.app.Activity {
}
