/*
 * Checks the main screen as launched, its drawer links and its response to the storage permission
 * result. The first test goes through Start.launch, so it exercises the manifest's launcher entry
 * rather than naming the activity. The drawer test triggers menu items by id and reads the
 * ACTION_VIEW intent Robolectric recorded instead of opening anything. The permission test calls
 * onRequestPermissionsResult directly, first with grants and then with denials, because no system
 * prompt is shown under Robolectric.
 */
package com.velvenor.hsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Jobs 1, 8 and 9: the main screen, its drawer links and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTheMainScreenAndStartsTheWatcher() throws Exception {
        // The cast also checks that the manifest's launcher is the main screen.
        JesnRecActivity activity = (JesnRecActivity) Start.launch();

        assertTrue(activity.findViewById(R.id.url_text).isShown());
        assertTrue(activity.findViewById(R.id.req_button).isShown());
        assertTrue(activity.findViewById(R.id.r_view).isShown());
        // Starting the clipboard watcher is expected on launch, recorded rather than run.
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission test below answers with this same code, 257.
        assertEquals(257, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
    }

    @Test
    public void drawerItemsOpenTheirLinks() {
        JesnRecActivity activity = Robolectric.buildActivity(JesnRecActivity.class).setup().get();
        Menu menu = activity.mNavigationView.getMenu();
        // Each pair is a menu item id and the string resource holding the link it should open.
        int[][] items = {{R.id.h_star, R.string.bioscopelive}, {R.id.support, R.string.support}};
        for (int[] item : items) {
            // Runs the item's handler as a tap would, without opening the drawer.
            menu.performIdentifierAction(item[0], 0);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(activity.getString(item[1]), view.getDataString());
        }
    }

    @Test
    public void refusedStoragePermissionShowsPermissionDenied() {
        JesnRecActivity activity = Robolectric.buildActivity(JesnRecActivity.class).setup().get();
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

        activity.onRequestPermissionsResult(257, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both granted, no dialog may have been created.
        assertNull(ShadowDialog.getLatestDialog());

        activity.onRequestPermissionsResult(257, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // getLatestDialog returns the last dialog created, so the denial must have created one and
        // shown it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission Denied!", shadowOf(dialog).getTitle().toString());
    }
}
