/*
 * Tests the registrar's users list, opened through Kiosk.openUsersList. The tests cover the rows
 * and their face and user-type markers, search, refusal of a non-registrar, deregistration by long
 * press, face registration with the demo bypass, and the photo sync service. The helpers wait
 * until the adapter holds four employees. They lay the list out at 1080x1920 so row views exist,
 * find a row by its name text, and tell a registered face by the blue tint on its icon. answer
 * presses a dialog button and runs the posted work.
 */
package com.valtavel.trackhr.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;

import alrolia.FetcherServiceV2;
import alrolia.PhotoInformation;
import host.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersListActivityTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    private RecyclerView rows(UsersListActivity list) throws Exception {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // The rows arrive asynchronously, so the wait ends only when the adapter reports exactly
        // four items.
        assertTrue(Device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4, Kiosk.WAIT));
        // Until it is measured and laid out, the RecyclerView has no child views to search.
        Kiosk.layOut(rows);
        return rows;
    }

    private View row(RecyclerView rows, String name) {
        // Only laid-out children are searched; a row that is not bound throws AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.empName)).getText().toString().equals(name))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private boolean registered(View row) {
        int blue = row.getContext().getResources().getColor(R.color.Blue);
        // A registered face shows a SRC_ATOP tint of the Blue colour on the face_register icon.
        return new PorterDuffColorFilter(blue, PorterDuff.Mode.SRC_ATOP).equals(((ImageView) row.findViewById(R.id.face_register)).getColorFilter());
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the button click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheEmployeesWithTheirFaceAndUserType() throws Exception {
        RecyclerView rows = rows(kiosk.openUsersList("registrar1"));
        View asha = row(rows, "Asha Rao");
        assertEquals("asha.rao", ((TextView) asha.findViewById(R.id.username)).getText().toString());
        assertTrue(registered(asha));
        // An employee without a face has no blue tint on the icon.
        assertTrue(!registered(row(rows, "Ben Okafor")));
        assertEquals(View.VISIBLE, asha.findViewById(R.id.userTypeIcon).getVisibility());
    }

    @Test
    public void searchNarrowsTheRowsAndSaysWhenNothingMatches() throws Exception {
        UsersListActivity list = kiosk.openUsersList("registrar1");
        RecyclerView rows = rows(list);
        SearchView search = list.findViewById(R.id.searchView);
        View none = list.findViewById(R.id.noRecordsTxt);
        // With submit false the query only filters; it is never submitted.
        search.setQuery("zzz", false);
        // A query with no matches shows the no-records text.
        assertTrue(Device.waitFor(() -> none.getVisibility() == View.VISIBLE, Kiosk.WAIT));
        search.setQuery("okafor", false);
        assertTrue(Device.waitFor(() -> none.getVisibility() == View.GONE, Kiosk.WAIT));
        // Visibility changes need a new layout pass before the row views are read again.
        Kiosk.layOut(rows);
        assertEquals(View.VISIBLE, row(rows, "Ben Okafor").getVisibility());
        // Filtering hides a non-matching row with GONE rather than removing it, because both rows
        // are still found as children.
        assertEquals(View.GONE, row(rows, "Asha Rao").getVisibility());
    }

    @Test
    public void refusedRegistrarSeesTheMessageAndTheListCloses() throws Exception {
        // The staff1 code is not allowed to register faces; answering the message must finish the
        // list.
        UsersListActivity list = kiosk.openUsersList("staff1");
        assertTrue(Device.waitFor(() -> Device.screenText(list).contains("may not register faces"), Kiosk.WAIT));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }

    @Test
    public void longPressDeregistersARegisteredFace() throws Exception {
        UsersListActivity list = kiosk.openUsersList("registrar1");
        RecyclerView rows = rows(list);
        // A long press on an employee without a face shows a message instead of a confirmation.
        row(rows, "Ben Okafor").performLongClick();
        assertTrue(Device.screenText(list).contains("No face registered for this Employee."));
        row(rows, "Asha Rao").performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A new dialog replacing the confirmation marks the end of the server call, after which
        // the server no longer holds a face for 101.
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != confirm, Kiosk.WAIT));
        assertTrue(!kiosk.server.isFaceRegistered("101"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Each poll lays the list out again, since the row is only re-tinted after the list
        // reloads.
        assertTrue(Device.waitFor(() -> {
            Kiosk.layOut(rows);
            return !registered(row(rows, "Asha Rao"));
        }, Kiosk.WAIT));
    }

    @Test
    public void tapOpensFaceRegistrationWhichDemoBypassCompletes() throws Exception {
        // Turns on the demo bypass on the server, which lets registration complete in the tests.
        kiosk.server.setConfig("demoBypass", "1");
        UsersListActivity list = kiosk.openUsersList("registrar1");
        row(rows(list), "Ben Okafor").performClick();
        Intent intent = Kiosk.next(list, FaceRegistrationActivity.class);
        // The tapped row's data travels as a ColumnWiseResultHashMap, with the employee's id in
        // row 0 of the empid column.
        assertEquals("102", ((com.valtavel.hextools.Api.ColumnWiseResultHashMap) intent.getSerializableExtra("data")).getColumnValue("empid", 0));
        // The registration screen is started with the very intent the list sent.
        FaceRegistrationActivity registration = Robolectric.buildActivity(FaceRegistrationActivity.class, intent).setup().get();
        assertTrue(Device.waitFor(registration::isFinishing, Kiosk.WAIT));
        assertEquals("Demo face registered successfully", shadowOf(registration.textToSpeech).getLastSpokenText());
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh);
        // The list only starts refreshing when the registration result comes back, even a
        // cancelled one.
        assertTrue(!refresh.isRefreshing());
        shadowOf(list).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(refresh.isRefreshing());
    }

    @Test
    public void photoSyncSavesEachPhotoAndStopsWhenSynced() throws Exception {
        rows(kiosk.openUsersList("registrar1"));
        Intent start = shadowOf(kiosk.app).getNextStartedService();
        assertEquals(FetcherServiceV2.class.getName(), start.getComponent().getClassName());
        // The test starts the service the list requested itself, and allows four times the usual
        // wait for the sync.
        FetcherServiceV2 sync = Robolectric.buildService(FetcherServiceV2.class, start).create().startCommand(0, 1).get();
        assertTrue(Device.waitFor(() -> shadowOf(sync).isStoppedBySelf(), 4 * Kiosk.WAIT));
        for (String id : new String[]{"101", "102", "103", "104"}) {
            File saved = new File(PhotoInformation.getEmpInfo(kiosk.app, id).getPhotoUri().getPath());
            // Each saved photo must match the server's stub file byte for byte.
            assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/server/photos/" + id + ".jpg")), FileUtils.readFileToByteArray(saved));
        }
        // After a full sync the organisation's photo update id has moved off "0".
        assertTrue(!PhotoInformation.getOrgPhotoUpdateID(kiosk.app).equals("0"));
    }

    @Test
    public void rowsOfAClosedListLeaveThePhotoRegistry() throws Exception {
        UsersListActivity closed = kiosk.openUsersList("registrar1");
        rows(closed);
        // Destroying the first list must drop its rows from PhotoInformation.holderWQualityList.
        kiosk.usersList.pause().stop().destroy();
        // Opening a second list and waiting for its rows means new holders have registered before
        // the check.
        rows(kiosk.openUsersList("registrar1"));
        for (HashMap<Object, PhotoInformation.HolderWQuality> holders : PhotoInformation.holderWQualityList.values())
            for (Object holder : holders.keySet())
                assertTrue(((View) holder).getContext() != closed);
    }

    @Test
    public void photoSyncStopsAfterFiveFailures() throws Exception {
        rows(kiosk.openUsersList("registrar1"));
        // With the server stopped every fetch fails, yet the service must still stop itself within
        // the wait.
        kiosk.server.stop();
        FetcherServiceV2 sync = Robolectric.buildService(FetcherServiceV2.class, shadowOf(kiosk.app).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(Device.waitFor(() -> shadowOf(sync).isStoppedBySelf(), 4 * Kiosk.WAIT));
    }
}
