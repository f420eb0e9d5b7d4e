/*
 * Joins two callbacks into a single JSONCallback whose call passes them, in constructor order,
 * followed by the incoming JSON object, to PRestService._lambda$acceptZoneCashOffer$36.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class PRestService$$Lambda$33 implements JSONCallback {
   private final JSONCallback arg$1;
   private final JSONCallback arg$2;

   private PRestService$$Lambda$33(JSONCallback callback, JSONCallback callback1) {
      this.arg$1 = callback;
      this.arg$2 = callback1;
   }

   public static JSONCallback lambdaFactory$(JSONCallback callback, JSONCallback callback1) {
      return new PRestService$$Lambda$33(callback, callback1);
   }

   @Override
   public void call(JSONObject object) {
      // The stored callbacks go first, in the order the factory received them, and the incoming
      // object goes last.
      PRestService._lambda$acceptZoneCashOffer$36(this.arg$1, this.arg$2, object);
   }
}
