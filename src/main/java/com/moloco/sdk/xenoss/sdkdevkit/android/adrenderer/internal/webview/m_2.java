/*
 * A Function2 that keeps sixteen values given at construction, among them a WebView, callbacks, a
 * long, a float, a boolean and four ints. On invoke it passes them in field order, followed by its
 * two arguments, to the static q_2.i and returns that call's result unchanged.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.webkit.WebView;

import bh.b_2;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.e0_2;

import i0.i_2;
import i0.r0_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import lh.g_2;

import t0.f_2;

public final class m_2 implements Function2 {
   public final WebView a;
   public final int b;
   public final r0_2 c;
   public final Function1 d;
   public final Function0 e;
   public final Function0 f;
   public final f_2 g;
   public final long h;
   public final b_2 i;
   public final e0_2 j;
   public final float k;
   public final boolean l;
   public final g_2 m;
   public final int n;
   public final int o;
   public final int p;

   public m_2(WebView a, int b, r0_2 c, Function1 d, Function0 e, Function0 f, f_2 g, long h, b_2 i, e0_2 j, float k, boolean l, g_2 m, int n, int o, int p) {
      this.a = a;
      this.b = b;
      this.c = c;
      this.d = d;
      this.e = e;
      this.f = f;
      this.g = g;
      this.h = h;
      this.i = i;
      this.j = j;
      this.k = k;
      this.l = l;
      this.m = m;
      this.n = n;
      this.o = o;
      this.p = p;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      return q_2.i(this.a, this.b, this.c, this.d, this.e, this.f, this.g, this.h, this.i, this.j, this.k, this.l, this.m, this.n, this.o, this.p, (i_2)p1, (Integer)p2);
   }
}
