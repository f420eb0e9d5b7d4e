/*
 * A Runnable with no captured state that calls PRestService._lambda$null$0 when run; because it
 * has no fields, one shared instance serves every caller.
 */
package com.veldavik.mobile.pplibrary.server;

import java.lang.invoke.LambdaForm$Hidden;

final class PRestService$$Lambda$50 implements Runnable {
   private static final PRestService$$Lambda$50 instance = new PRestService$$Lambda$50();

   private PRestService$$Lambda$50() {
   }

   public static Runnable lambdaFactory$() {
      return instance;
   }

   @Override
   @LambdaForm$Hidden
   public void run() {
      PRestService._lambda$null$0();
   }
}
