/*
 * A Runnable with no captured state that calls PRestService._lambda$null$1 when run; because it
 * has no fields, the factory can hand back one shared instance to every caller.
 */
package com.veldavik.mobile.pplibrary.server;

import java.lang.invoke.LambdaForm$Hidden;

final class PRestService$$Lambda$46 implements Runnable {
   private static final PRestService$$Lambda$46 instance = new PRestService$$Lambda$46();

   private PRestService$$Lambda$46() {
   }

   public static Runnable lambdaFactory$() {
      return instance;
   }

   @Override
   @LambdaForm$Hidden
   public void run() {
      PRestService._lambda$null$1();
   }
}
