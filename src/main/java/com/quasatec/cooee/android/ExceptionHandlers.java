/*
 * Static ServerExceptionNotifier overloads that catch blocks pass their exceptions to; every body
 * is empty and returns without acting.
 */
package com.quasatec.cooee.android;

public class ExceptionHandlers {

    public static void ServerExceptionNotifier(Exception uncaughtException) {
    }


    public static void ServerExceptionNotifier(InterruptedException exception) {
    }

    public static void ServerExceptionNotifier(Throwable throwable) {
    }

    public static void ServerExceptionNotifier(OutOfMemoryError throwable) {
    }

}
