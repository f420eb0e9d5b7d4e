/*
 * Adapts a Runnable to the JSONCallback interface: each call hands the stored Runnable and the
 * received JSON object to PRestService._lambda$getParkerStatus$9.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class PRestService$$Lambda$6 implements JSONCallback {
   private final Runnable arg$1;

   private PRestService$$Lambda$6(Runnable runnable) {
      this.arg$1 = runnable;
   }

   /**
    * Returns a new wrapper around the given Runnable on every call, and its final field cannot be
    * reassigned.
    */
   public static JSONCallback lambdaFactory$(Runnable runnable) {
      return new PRestService$$Lambda$6(runnable);
   }

   @Override
   @LambdaForm$Hidden
   public void call(JSONObject object) {
      PRestService._lambda$getParkerStatus$9(this.arg$1, object);
   }
}
