/*
 * After the parent's onCreate, builds config through a chain of calls on com.e.a.b.h, given the
 * JPEG format and a cache folder resolved for "mtll/Cache/nearman", and passes it to
 * com.e.a.b.f.a().
 */
package com.talsatec.mtll.main.activity;

import android.graphics.Bitmap;

import com.e.a.b.d_2;
import com.talsatec.mtll.app.MTApplication;

import java.io.File;

public class MtllApp extends MTApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
		File cacheDir = com.e.a.c.e.a(this.getBaseContext(), "mtll/Cache/nearman");
		com.e.a.b.g config = new com.e.a.b.h(this.getBaseContext())
		.a()
		.a(Bitmap.CompressFormat.JPEG)
		.b()
		.c()
		.d()
		.a(new com.e.a.a.b.a.d())
		.e()
		.f()
		.a(new com.e.a.a.a.b.c_2())
		.a(com.e.a.b.a.j.b)
		.g()
		.a(new com.e.a.a.a.a.c_2(cacheDir))
		.a(d_2.u())
		.a(new com.e.a.b.d.a_2(this.getBaseContext(), (byte) 0))
		.h()
		.i();
		com.e.a.b.f.a().a(config);
	}
	
}
