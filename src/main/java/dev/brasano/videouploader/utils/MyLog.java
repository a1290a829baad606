package dev.brasano.videouploader.utils;

// Logging is disabled: both methods are no-ops.
public class MyLog {
   /**
    * Arguments are ignored, but any string building at call sites still runs.
    */
   public static void e (String tag, String value){
   }
    public static void d (String tag, String value){
    }
}
