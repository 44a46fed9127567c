/*
 * A Function1 that keeps eight values given at construction. On invoke it casts its single
 * argument to Context and passes it, after the eight fields in field order, to the static q_2.b,
 * returning that call's result unchanged.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.content.Context;
import android.webkit.WebView;

import bh.a_2;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.e0_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import lh.z_2;

public final class e_2 implements Function1 {
   public final a_2 a;
   public final WebView b;
   public final int c;
   public final z_2 d;
   public final Function1 e;
   public final Function0 f;
   public final e0_2 g;
   public final Function0 h;

   public e_2(a_2 a, WebView b, int c, z_2 d, Function1 e, Function0 f, e0_2 g, Function0 h) {
      this.a = a;
      this.b = b;
      this.c = c;
      this.d = d;
      this.e = e;
      this.f = f;
      this.g = g;
      this.h = h;
   }

   @Override
   public final Object invoke(Object p1) {
      return q_2.b(this.a, this.b, this.c, this.d, this.e, this.f, this.g, this.h, (Context)p1);
   }
}
