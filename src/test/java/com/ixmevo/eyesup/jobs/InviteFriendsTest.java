package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InviteFriendsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** The phone's address book: one contact who uses EyesUp and one who doesn't. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection != null ? projection : new String[] {ContactsContract.Contacts._ID});
            if (sortOrder != null && !sortOrder.endsWith("OFFSET 0")) return rows; // one page only
            rows.addRow(row(projection, "Ada Friend", "(555) 016-0502", 1));
            rows.addRow(row(projection, "Bob Stranger", "+15550169999", 2));
            return rows;
        }
        private static Object[] row(String[] projection, String name, String number, int id) {
            if (projection == null) return new Object[] {id};
            return new Object[] {name, number, "1", String.valueOf(id)};
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aUserFollowsAPhoneContactWhoUsesEyesUpAndLeavesStillSignedIn() throws Exception {
        Accounts.signUp("invitepal", "+15550160502", "secret12");
        Accounts.signUp("inviteme", "+15550160501", "secret12");
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        DeviceStandIn phone = Screens.logIn("inviteme", "secret12");

        Screens.tab(phone, "navContacts");
        String shown = Screens.until(phone, "InviteFriendsActivity", "tap fab", "wait 300", "item menuListRecycler 0", "wait 500", "allow", "wait 2000");
        assertTrue(shown, shown.contains("nameText3 AppCompatTextView \"Ada Friend\""));
        assertTrue(shown, shown.contains("followText AppCompatTextView \"Follow\""));
        assertTrue(shown, shown.contains("followText2 AppCompatTextView \"Invite\"")); // Bob isn't on EyesUp
        shown = phone.drive("item eyesUpRecycler 0 followText", "wait 1000", "screen");
        assertTrue(shown, shown.contains("\"Following\""));
        shown = Screens.until(phone, "ChatActivity", "wait 1000", "item eyesUpRecycler 0", "wait 1500");
        assertTrue(shown, shown.contains("\"invitepal Lovelace\""));
        Screens.until(phone, "InviteFriendsActivity", "back", "wait 500");

        shown = Screens.until(phone, "MainActivity", "tap toolbarLeftButton", "wait 1000");
        assertFalse(shown, shown.contains("toast: "));
        shown = Screens.tab(phone, "navSettings");
        assertTrue(shown, shown.contains("userTextName AppCompatTextView \"inviteme Lovelace\""));
    }
}
