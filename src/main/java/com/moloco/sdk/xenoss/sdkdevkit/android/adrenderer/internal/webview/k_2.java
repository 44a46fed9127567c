/*
 * A Function2 that keeps thirteen values given at construction, including an Activity, a WebView,
 * callbacks and three ints. On invoke it passes all of them in field order, followed by its two
 * arguments, to the static q_2.h and returns that call's result unchanged.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.app.Activity;
import android.webkit.WebView;

import bh.a_2;
import bh.b_2;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.e0_2;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.i_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class k_2 implements Function2 {
   public final Activity a;
   public final i_2 b;
   public final WebView c;
   public final int d;
   public final Function1 e;
   public final Function0 f;
   public final a_2 g;
   public final e0_2 h;
   public final b_2 i;
   public final b_2 j;
   public final Function0 k;
   public final int l;
   public final int m;

   public k_2(Activity a, i_2 b, WebView c, int d, Function1 e, Function0 f, a_2 g, e0_2 h, b_2 i, b_2 j, Function0 k, int l, int m) {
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
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      return q_2.h(this.a, this.b, this.c, this.d, this.e, this.f, this.g, this.h, this.i, this.j, this.k, this.l, this.m, (i0.i_2)p1, (Integer)p2);
   }
}
