/*
 * Walks through a group chat the way a person would, from creating it to leaving it, and checks
 * each step against the chat server's records. Three other numbers are registered and put in a
 * fake phone book, and the user signs in. A group is made from the contact chooser, then checked
 * on the server and in the local thread store. Messages are checked in both directions, and the
 * group's management drawer is reached from the chat title. The helper methods openManage,
 * memberMenu, dialog and pick drive that drawer and its menu dialogs; memberMenu and pick find
 * menu entries by their order value, not by their position.
 */
package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.contacts.Chooser;
import com.jalrolix.mocha.contacts.PhoneBook;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.launch.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

/**
 * J4 as a person goes: a new group from the chooser (two tapped phone-book contacts) exists on the
 * server, is a type-1 thread and carries messages both ways; from the group chat's title, its
 * management: rename, add, make admin, kick, avatar, leave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class GroupChatTest {
    /**
     * ME signs in; A, B and C are registered as other users and also appear in the phone book as
     * formatted numbers, so the contact manager has to match them back to these plain forms.
     */
    private static final String ME = "67077218001";
    private static final String A = "67077218002";
    private static final String B = "67077218003";
    private static final String C = "67077218004";

    @Test
    public void aGroupMadeFromTappedContactsCarriesMessagesAndIsManagedFromItsChat() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Contact permissions are granted first, so the app can read the phone book installed on
        // the next line.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook phoneBook = PhoneBook.install();
        phoneBook.add("Ana", "+670 7721 8002");
        phoneBook.add("Bento", "+670 7721 8003");
        phoneBook.add("Carla", "+670 7721 8004");
        for (String other : new String[]{A, B, C}) {
            SignedIn.otherUser(other);
        }
        SignedIn.as(app, ME);
        // Waits until C, the last of the three phone-book entries, is found and marked isMocha
        // before the chooser is opened.
        assertTrue(SignedIn.await(() -> app.getContactManager().findPhoneNumberByNumber(C) != null
                && app.getContactManager().findPhoneNumberByNumber(C).isMocha()));

        // home's "new group" (HomeActivity.onCreateGroup): the chooser, two taps, done
        Intent created = Chooser.choose(new Intent(app, ChooseContactActivity.class).putExtra("action_type", 21)
                .putStringArrayListExtra("list_member", new ArrayList<String>()), A, B);
        // The chooser's result names the new thread by thread_id; if that extra is missing, the
        // lookup runs with -1.
        final ChatThread group = app.getMessageManager().findThreadById(created.getIntExtra("thread_id", -1));
        // containsAll checks only that the three numbers are members, so any extra members the
        // server lists do not fail this.
        assertTrue(HostApplication.servers.chat.groupMembers(group.getServerId()).containsAll(Arrays.asList(ME, A, B)));
        assertEquals(1, group.getThreadType());

        // a member's text comes into the thread, under that member's number
        HostApplication.servers.chat.sendAs(A, "<message id=\"ga1\" to=\"" + group.getServerId() + "@muc.reeng\" type=\"groupchat\">"
                + "<body>hi all</body><data xmlns=\"urn:app:packet\" kind=\"message\" type=\"groupchat\" subtype=\"text\"/></message>");
        // found by its packet id: the server's own group events may come in beside it
        assertTrue(SignedIn.await(() -> group.getMessages().stream().anyMatch(m -> "ga1".equals(m.getPacketId()))));
        // Repeats the packet-id filter after the wait, because the group's own event rows may come
        // before or after this message in the list.
        ChatMessage received = group.getMessages().stream().filter(m -> "ga1".equals(m.getPacketId())).findFirst().get();
        assertEquals("hi all", received.getContent());
        assertEquals(A, received.getSender());

        // HomeActivity's result 21 opens the group chat; a typed text reaches both members
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("id", group.getId()).putExtra("THREAD_IS_GROUP", 1)).setup().visible();
        ChatActivity chat = screen.get();
        ((EditText) chat.findViewById(R.id.person_chat_detail_input_text)).setText("hi group");
        chat.findViewById(R.id.person_chat_detail_send_reeng_text).performClick();
        // The typed text must show up in the stanzas sent to both A and B, because one group
        // message reaches every member.
        assertTrue(SignedIn.await(() -> HostApplication.servers.chat.stanzasFor(A).toString().contains("hi group")
                && HostApplication.servers.chat.stanzasFor(B).toString().contains("hi group")));

        // the title opens the group's management
        openManage(chat);
        // This drawer view is kept and reused by every later management step, including after
        // openManage is called again.
        View manage = chat.findViewById(R.id.activity_slide_menu_right_frame);

        // rename: the others get the new name, and the open chat's title shows it
        manage.findViewById(R.id.message_setting_group_name).performClick();
        View rename = dialog(chat);
        ((EditText) rename.findViewById(R.id.popup_fragment_edittext)).setText("Trip");
        rename.findViewById(R.id.popup_fragment_yes_button).performClick();
        // Waits for three effects of one rename: the local thread's name, the stanza sent to A,
        // and the title bar of the chat that is still open.
        assertTrue(SignedIn.await(() -> "Trip".equals(group.getName())
                && HostApplication.servers.chat.stanzasFor(A).toString().contains("Trip")
                && "Trip".equals(((TextView) chat.findViewById(R.id.ab_title)).getText().toString())));

        // add a member through the chooser
        manage.findViewById(R.id.message_setting_add_friend_btn).performClick();
        // Takes the chooser intent that the add button started, then feeds back the result of
        // tapping C in that chooser.
        ShadowActivity.IntentForResult add = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Shadows.shadowOf(chat).receiveResult(add.intent, Activity.RESULT_OK, Chooser.choose(add.intent, C));
        assertTrue(SignedIn.await(() -> HostApplication.servers.chat.groupMembers(group.getServerId()).contains(C)));
        // the group's events are rows that show no sender: not the group's id above their text
        ListView rows = chat.findViewById(R.id.thread_detail_list_view);
        // Waits for at least one notification row, so the loop below has an event to check.
        assertTrue(SignedIn.await(() -> group.getMessages().stream().anyMatch(m -> m.getMessageType() == MessageType.notification)));
        // Each adapter row is built fresh with no recycled view, and any notification row whose
        // visible texts include the group's server id fails.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((ChatMessage) rows.getAdapter().getItem(i)).getMessageType() == MessageType.notification) {
                assertFalse(AppLauncher.visibleTexts(rows.getAdapter().getView(i, null, rows)).toString().contains(group.getServerId()));
            }
        }

        // back in the chat with the new thread: its title again, a member's row: make admin, then another's: kick
        openManage(chat);
        // Chooses the entry with order 199 on A's row; the test then waits for a makeAdmin stanza
        // to reach A.
        memberMenu(chat, manage, A, 199);
        assertTrue(SignedIn.await(() -> HostApplication.servers.chat.stanzasFor(A).toString().contains("makeAdmin")));
        // Chooses the entry with order 201 on B's row; success means the server's member list no
        // longer contains B.
        memberMenu(chat, manage, B, 201);
        assertTrue(SignedIn.await(() -> !HostApplication.servers.chat.groupMembers(group.getServerId()).contains(B)));

        // the avatar: from the gallery, cropped, uploaded; the members are told
        manage.findViewById(R.id.message_setting_group_avatar).performClick();
        // In the avatar dialog, the entry with order 112 starts the gallery picker, which is taken
        // from the shadow on the next line.
        pick(dialog(chat), 112);
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        File picture = new File(app.getCacheDir(), "pick.jpg");
        // An 8x8 JPEG is written into the cache, so the path returned as the gallery's pick is a
        // real image file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        Shadows.shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(picture.getPath()))));
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        // The crop request carries its output path in "image-output-path". The test writes the
        // cropped image there itself, creating the parent directory first, because no crop
        // activity runs.
        File cropped = new File(crop.intent.getStringExtra("image-output-path"));
        cropped.getParentFile().mkdirs();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(cropped));
        // The crop result carries no data; the app is left to read the file at the path it asked
        // for.
        Shadows.shadowOf(chat).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertTrue(SignedIn.await(() -> HostApplication.servers.chat.stanzasFor(A).toString().contains("groupAvatar")));

        // leave
        manage.findViewById(R.id.message_setting_leave_group_btn).performClick();
        // Leaving needs a confirmation, so the yes button of the dialog on top is tapped.
        dialog(chat).findViewById(R.id.popup_yes_btn).performClick();
        assertTrue(SignedIn.await(() -> !HostApplication.servers.chat.groupMembers(group.getServerId()).contains(ME)));
        // The screen is taken down through its lifecycle only after the server shows that ME has
        // left.
        screen.pause().stop().destroy();
    }

    /** A tap on the chat's title: the group's management (its title) in the right drawer. */
    private static void openManage(ChatActivity chat) {
        ((View) chat.findViewById(R.id.ab_title).getParent()).performClick();
        // The looper is idled so the click handler has opened the drawer before the title is
        // compared with manage_group.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chat.getString(R.string.manage_group),
                ((TextView) chat.findViewById(R.id.message_setting_title_setting)).getText().toString());
    }

    /** Taps the member's row in the management list and the menu entry of that id. */
    private static void memberMenu(ChatActivity chat, View manage, String number, int entry) {
        ListView members = manage.findViewById(R.id.message_setting_friends_listview);
        // Waits for the member's row, since the list may fill in after the drawer opens;
        // Chooser.rowOf returns a negative value while the row is absent.
        assertTrue("no row for " + number, SignedIn.await(() -> Chooser.rowOf(members, number) >= 0));
        int row = Chooser.rowOf(members, number);
        // A freshly built row view stands in as the clicked view; the row index is passed as both
        // the position and the id.
        members.performItemClick(members.getAdapter().getView(row, null, members), row, row);
        pick(dialog(chat), entry);
    }

    /** The dialog on top of the screen. */
    private static View dialog(ChatActivity chat) {
        // The looper is idled first, so a dialog fragment started by the previous tap is attached
        // before the list is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = chat.getSupportFragmentManager().getFragments();
        // The last fragment in the manager is taken to be the dialog on top; its window's decor
        // view is returned so buttons can be found by id.
        return ((DialogFragment) shown.get(shown.size() - 1)).getDialog().getWindow().getDecorView();
    }

    /** Taps the entry of a menu dialog that reports this id. */
    private static void pick(View menu, int id) {
        ListView items = menu.findViewById(R.id.context_menu_listview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by MenuItem.getOrder, so the id is the entry's order value and
            // not its position in the list.
            if (((com.jalrolix.mocha.database.model.MenuItem) items.getAdapter().getItem(i)).getOrder() == id) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // If no entry has that order, an AssertionError fails the test.
        throw new AssertionError("no menu entry " + id);
    }

}
