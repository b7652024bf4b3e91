package com.almevio.sva201;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host as the app's targetSdkVersion (16) sees it: Android refuses an implicit service intent only from
 * target 21 on, while Robolectric refuses it always.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TargetSdkContextShadow extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent service)
	{
		// Compared with the running app's target, so a build targeting 21 or more gets
		// Robolectric's refusal again.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
