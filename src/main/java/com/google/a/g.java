package com.google.a;

import com.google.a.b.d;
import com.google.a.c.a;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class g {

	private d a_4 = d.a;
	private u b = u.DEFAULT;
	private e c = d_2.IDENTITY;
	private final Map<Type, h<?>> d_3 = new HashMap<Type, h<?>>();
	private final List<x> e = new ArrayList<x>();
	private final List<x> f = new ArrayList<x>();
	private boolean n;
	private boolean o;
	private int i = 2;
	private int j = 2;
	private boolean m = true;
	private String h;
	private boolean g;
	private boolean k;
	private boolean l_2;

	public g() {
	}

	// adds date adapters only when a pattern or both styles were set
	private void a(String datePattern, int dateStyle, int timeStyle,
			List<x> factories) {
		a_2 dateAdapter;
		// A pattern of only whitespace counts as absent.
		if (datePattern != null && !"".equals(datePattern.trim())) {
			dateAdapter = new a_2(datePattern);
		} else {
			// 2 is also the initial value of i and j, so leaving either style at it adds nothing.
			if (dateStyle == 2 || timeStyle == 2) {
				return;
			}

			dateAdapter = new a_2(dateStyle, timeStyle);
		}

		// The same adapter instance serves all three date types.
		factories.add(v.a(a.b(Date.class), dateAdapter));
		factories.add(v.a(a.b(Timestamp.class), dateAdapter));
		factories.add(v.a(a.b(java.sql.Date.class), dateAdapter));
	}

	public g a() {
		this.g = true;
		return this;
	}

	public g a(double ignoreVersionsAfter) {
		this.a_4 = this.a_4.a(ignoreVersionsAfter);
		return this;
	}

	public g a(Type type, Object typeAdapter) {
		com.google.a.b.a_2.a(typeAdapter instanceof s || typeAdapter instanceof k || typeAdapter instanceof h
				|| typeAdapter instanceof w);
		// An object of several accepted kinds is registered once for each kind.
		if (typeAdapter instanceof h) {
			this.d_3.put(type, (h) typeAdapter);
		}

		if (typeAdapter instanceof s || typeAdapter instanceof k) {
			a ts = a.a(type);
			this.e.add(v.b(ts, typeAdapter));
		}

		if (typeAdapter instanceof w) {
			this.e.add(com.google.a.b.a.l.a(a.a(type), (w) typeAdapter));
		}

		return this;
	}

	public f b() {
		List<x> factories = new ArrayList<x>();
		factories.addAll(this.e);
		// Reversing puts later registrations first: adding A then B gives B, A, then the f
		// factories in order, then any date adapters last.
		Collections.reverse(factories);
		factories.addAll(this.f);
		this.a(this.h, this.i, this.j, factories);
		return new f(this.a_4, this.c, this.d_3, this.g,
				this.k, this.o, this.m, this.n, this.l_2,
				this.b, factories);
	}
}
