package com.torvinix.daddy;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(f_2 builder) {
		// Prefers ARGB_8888 decoding, keeping full alpha and colour per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
