/*
 * Bundles three callbacks into one JSONCallback; each call passes all three, in the order given to
 * the factory, and then the received JSON object to PRestService._lambda$getRateShortcuts$38.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class PRestService$$Lambda$35 implements JSONCallback {
   private final JSONCallback arg$1;
   private final JSONCallback arg$2;
   private final JSONCallback arg$3;

   private PRestService$$Lambda$35(JSONCallback callback, JSONCallback callback1, JSONCallback callback2) {
      this.arg$1 = callback;
      this.arg$2 = callback1;
      this.arg$3 = callback2;
   }

   public static JSONCallback lambdaFactory$(JSONCallback callback, JSONCallback callback1, JSONCallback callback2) {
      return new PRestService$$Lambda$35(callback, callback1, callback2);
   }

   @Override
   @LambdaForm$Hidden
   public void call(JSONObject object) {
      // All three fields share one type, so the compiler cannot catch swapped arguments here, and
      // a swap would hand each parameter the wrong callback.
      PRestService._lambda$getRateShortcuts$38(this.arg$1, this.arg$2, this.arg$3, object);
   }
}
