/*
 * Handles uncaught exceptions on a thread. It builds a text report from the stack trace and the
 * device and firmware fields of android.os.Build. It then starts CMHomeActivity with that report
 * as the "error" extra and ends the current process. Only myContext and actionBarLayouts are set
 * by the constructor.
 */
package com.quasatec.cooee.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quasatec.cooee.ActionBar.ActionBarLayout;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.Adapter.DrawerLayoutAdapter;
import com.quasatec.cooee.ui.CMHomeActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity myContext;
    private static ArrayList<BaseFragment> mainFragmentsStack = new ArrayList<BaseFragment>();
    private static ArrayList<BaseFragment> layerFragmentsStack = new ArrayList<BaseFragment>();
    private static ArrayList<BaseFragment> rightFragmentsStack = new ArrayList<BaseFragment>();
    private ActionBarLayout actionBarLayouts;
    private DrawerLayoutContainer drawerLayoutContainer;
    private ImageView backgroundTablet;
    private DrawerLayoutAdapter drawerLayoutAdapter;
    private FrameLayout shadowTablet;
    private FrameLayout shadowTabletSide;
    private ActionBarLayout layersActionBarLayout;
    private ActionBarLayout rightActionBarLayout;

    // Line separator used in the crash report
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler(Activity myContext, ActionBarLayout actionBarLayouts) {
        this.myContext = myContext;
        this.actionBarLayouts = actionBarLayouts;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        // The stack trace is printed into a StringWriter so it can be embedded in the report as
        // text.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();
        String BRAND = android.os.Build.BRAND;
        String DEVICE = android.os.Build.DEVICE;
        String MODEL = android.os.Build.MODEL;
        String ID = android.os.Build.ID;
        String PRODUCT = android.os.Build.PRODUCT;
        // Build.VERSION.SDK holds the API level as a string, so it appends like the other fields.
        String SDK = Build.VERSION.SDK;
        String RELEASE = Build.VERSION.RELEASE;
        String INCREMENTAL = Build.VERSION.INCREMENTAL;

        StringBuilder text = new StringBuilder();
        // The report has three sections, cause, device and firmware, each headed by a starred
        // banner and split by "\n".
        text.append("************ CAUSE OF ERROR ************");
        text.append(LINE_SEPARATOR + LINE_SEPARATOR);
        text.append(stacktrace);
        text.append(LINE_SEPARATOR);
        text.append("************ DEVICE INFORMATION ***********");
        text.append(LINE_SEPARATOR);
        text.append("Brand: ");
        text.append(BRAND);
        text.append(LINE_SEPARATOR);
        text.append("Device: ");
        text.append(DEVICE);
        text.append(LINE_SEPARATOR);
        text.append("Model: ");
        text.append(MODEL);
        text.append(LINE_SEPARATOR);
        text.append("Id: ");
        text.append(ID);
        text.append(LINE_SEPARATOR);
        text.append("Product: ");
        text.append(PRODUCT);
        text.append(LINE_SEPARATOR);
        text.append(LINE_SEPARATOR);
        text.append("************ FIRMWARE ************");
        text.append(LINE_SEPARATOR);
        text.append("SDK: ");
        text.append(SDK);
        text.append(LINE_SEPARATOR);
        text.append("Release: ");
        text.append(RELEASE);
        text.append(LINE_SEPARATOR);
        text.append("Incremental: ");
        text.append(INCREMENTAL);
        text.append(LINE_SEPARATOR);

        // The launch request is handed to the system before the process is killed; killProcess and
        // System.exit(1) stop the crashed process from continuing.
        Intent intent = new Intent(myContext, CMHomeActivity.class);
        intent.putExtra("error", text.toString());
        myContext.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
