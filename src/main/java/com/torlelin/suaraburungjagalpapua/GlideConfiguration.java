/*
 * Configures Glide to decode images preferring the 32-bit ARGB_8888 format and registers no extra
 * components.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{
	
	@Override
	public final void applyOptions(Context context, GlideBuilder builder){
		// Four bytes per pixel keeps alpha and full colour depth rather than a smaller format.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}
	
	@Override
	public final void registerComponents(Context context, Glide glide){
	}
	
}
