/*
 * A Runnable that keeps a callback and a JSON object and, when run, passes both to
 * PRestService._lambda$null$2, so the pair can be handed on as a single task.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class PRestService$$Lambda$47 implements Runnable {
   private final JSONCallback arg$1;
   private final JSONObject arg$2;

   private PRestService$$Lambda$47(JSONCallback callback, JSONObject object) {
      this.arg$1 = callback;
      this.arg$2 = object;
   }

   /**
    * Creates a new instance per call, which keeps each callback tied to the object it was built
    * with.
    */
   public static Runnable lambdaFactory$(JSONCallback callback, JSONObject object) {
      return new PRestService$$Lambda$47(callback, object);
   }

   @Override
   @LambdaForm$Hidden
   public void run() {
      PRestService._lambda$null$2(this.arg$1, this.arg$2);
   }
}
