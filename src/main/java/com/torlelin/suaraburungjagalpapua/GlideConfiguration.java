package com.torlelin.suaraburungjagalpapua;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a{
	
	@Override
	public final void a(GlideBuilder builder){
		// Decoding should prefer ARGB_8888, four bytes per pixel, which keeps full colour and
		// alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
	
}
