/*
 * Static entry points for reporting content-view and custom events; every method body is empty, so
 * calls return at once and their arguments are not used.
 */
package com.jalravia.fabric;

public class FabricManager {

    private final static boolean ENABLE_FABRIC = true;

    public static void sendContentViewEvent(String  title) {
    }

    public static void sendContentViewEvent(String title, String type, String id) {
    }

    public static void sendCustomEvent(String name) {
    }

    public static void sendCustomEvent(String name, String key, int value) {
    }

    public static void sendCustomEvent(String name, String key, String value) {
    }

}
