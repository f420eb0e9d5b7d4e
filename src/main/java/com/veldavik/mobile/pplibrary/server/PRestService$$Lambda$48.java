/*
 * A Runnable that keeps one callback and, when run, passes it to PRestService._lambda$null$3.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

final class PRestService$$Lambda$48 implements Runnable {
   private final JSONCallback arg$1;

   private PRestService$$Lambda$48(JSONCallback callback) {
      this.arg$1 = callback;
   }

   /**
    * Creates a new instance per call, because each instance holds its own callback.
    */
   public static Runnable lambdaFactory$(JSONCallback callback) {
      return new PRestService$$Lambda$48(callback);
   }

   @Override
   @LambdaForm$Hidden
   public void run() {
      PRestService._lambda$null$3(this.arg$1);
   }
}
