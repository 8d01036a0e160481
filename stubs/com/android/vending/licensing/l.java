// Stand-in for the store licensing library's callback interface, which can't be had here.
package com.android.vending.licensing;

/**
 * The answer of a licence check: a() allowed, b() not allowed, c() the check failed and may be
 * tried again.
 */
public interface l {

	void a();

	void b();

	void c();
}
