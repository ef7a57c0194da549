/*
 * The start: runs the app under Robolectric, its host here. It starts the local server, registers
 * the MediaStore stand-in, launches MainActivity as Android would, points the app's server fields
 * at the local server and prints what the main screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.pelvenor.sdbeautypicker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvenor.sdbeautypicker.MainActivity;
import com.pelvenor.sdbeautypicker.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static LocalServer server;

    /**
     * Starts the local server (once: ImageAdapter keeps the gallery address it first saw) with no
     * backup links and points the fields read before MainActivity.onCreate at it.
     */
    public static LocalServer startServer() throws Exception {
        if (server == null) {
            server = new LocalServer();
        }
        server.backupLinks = "";
        Utils.URL_FEATURE_BACKUP_APP = server.url() + "info/aibeautylink2.txt";
        Utils.URL_GALLERY = server.url() + "picture/";
        Utils.URL_GALLERY_NUMBER = server.url() + "picture/number.txt";
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
        return server;
    }

    @Test
    public void start() throws Exception {
        startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity.onCreate sets SECURE_DOMAIN to the real service
        Utils.SECURE_DOMAIN = server.url();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle() + " (SD server " + Utils.SECURE_DOMAIN + ")");
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + name + "] text \"" + edit.getText() + "\" hint \"" + edit.getHint() + "\"");
        } else if (view instanceof TextView) {
            System.out.println(indent + "[" + name + "] \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView) {
            System.out.println(indent + "[" + name + "] picture");
        } else if (view instanceof BottomNavigationView) {
            Menu menu = ((BottomNavigationView) view).getMenu();
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    tabs.append(" | ").append(menu.getItem(i).getTitle());
                }
            }
            System.out.println(indent + "[" + name + "] tabs" + tabs + " |");
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
