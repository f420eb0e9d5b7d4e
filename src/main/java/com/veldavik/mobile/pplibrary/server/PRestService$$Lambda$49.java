/*
 * A stateless Runnable that calls ViewUtils.showApiErrorMessage(); since nothing is captured, the
 * factory returns the same single instance every time.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.utils.ViewUtils;

final class PRestService$$Lambda$49 implements Runnable {
   private static final PRestService$$Lambda$49 instance = new PRestService$$Lambda$49();

   private PRestService$$Lambda$49() {
   }

   public static Runnable lambdaFactory$() {
      return instance;
   }

   @Override
   public void run() {
      ViewUtils.showApiErrorMessage();
   }
}
