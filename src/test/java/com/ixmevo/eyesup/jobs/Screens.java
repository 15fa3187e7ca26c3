package com.ixmevo.eyesup.jobs;

import com.ixmevo.eyesup.device.DeviceStandIn;

/** Test helper: runs the phone until the given screen is on top, and returns what it shows. */
final class Screens {
    private Screens() {}

    static String until(DeviceStandIn phone, String activity, String... commands) throws Exception {
        String shown = phone.drive(commands) + phone.drive("screen");
        for (int i = 0; i < 30 && !top(shown).contains(activity); i++) {
            shown = phone.drive("wait 500", "screen");
        }
        return shown;
    }

    /** Opens the app on a new phone and logs in by username; a permission request the main screen shows is dismissed. */
    static DeviceStandIn logIn(String username, String password) throws Exception {
        DeviceStandIn phone = new DeviceStandIn();
        until(phone, "LoginActivity");
        String shown = until(phone, "MainActivity", "tap loginBtn", "type emailEditText " + username, "type passwordEditText " + password, "tap loginButton");
        if (shown.contains("system: ")) phone.drive("back");
        return phone;
    }

    /** From the main screen, New message: finds the friend by the start of their name and opens the chat with them. */
    static void openNewChat(DeviceStandIn phone, String name) throws Exception {
        until(phone, "NewConversationActivity", "tap navChats", "tap fab", "item menuListRecycler 0");
        phone.drive("wait 1000", "type searchTextEditText " + name, "wait 1000");
        until(phone, "ChatActivity", "wait 1000", "item eyesUpRecycler 0");
    }

    /** Taps a bottom tab until the main screen shows it selected (the main screen may still be setting up). */
    static String tab(DeviceStandIn phone, String id) throws Exception {
        String shown = "";
        for (int i = 0; i < 20 && !shown.contains(id + " BottomNavigationItemView selected"); i++) {
            shown = phone.drive("tap " + id, "wait 300", "screen");
        }
        return shown;
    }

    /** Runs the phone until what it shows contains text, and returns what it shows. */
    static String untilShows(DeviceStandIn phone, String text, String... commands) throws Exception {
        String shown = phone.drive(commands) + phone.drive("screen");
        for (int i = 0; i < 30 && !shown.substring(Math.max(0, shown.lastIndexOf("activity: "))).contains(text); i++) {
            shown = phone.drive("wait 500", "screen");
        }
        return shown.substring(Math.max(0, shown.lastIndexOf("activity: ")));
    }

    private static String top(String shown) {
        int at = shown.lastIndexOf("activity: ");
        return at < 0 ? "" : shown.substring(at, shown.indexOf('\n', at));
    }
}
