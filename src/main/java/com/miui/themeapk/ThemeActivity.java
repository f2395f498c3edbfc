/*
 * Launch entry that hands the packaged theme to whichever theme manager is installed, then closes
 * itself. onCreate checks com.android.thememanager first, then com.miui.mihome2, and otherwise
 * opens the bundled ThemeDetailActivity. Each path except the pre-ICS one calls
 * initializedThemeData first, so the theme file is copied before it is opened. Pre-ICS systems
 * with the theme manager get a tip dialog instead, and the activity finishes when its button is
 * pressed.
 */
package com.miui.themeapk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.miui.themeapk.idA3470159258E4E62B9C1BFB625B12345.R;

import java.io.File;

public class ThemeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isInstalled(this, "com.android.thememanager")) {
            // With the theme manager on a pre-ICS system, nothing is copied or launched, and the
            // activity stays open behind the tip dialog.
            if (VersionManager.isBeforeThanICS()) {
                showTipDialog();
            } else {
                initializedThemeData();
                String themeApkPath = Utils.THEME_PATH + Utils.getThemeApkFileName(this);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The theme is passed as a file URI typed application/mtz, pointing at the copy
                // under Utils.THEME_PATH.
                intent.setDataAndType(Uri.fromFile(new File(themeApkPath)), "application/mtz");
                intent.setClassName("com.android.thememanager",
                        "com.android.thememanager.ThemeResourceDetailActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent.setClassName("com.android.thememanager",
                            "com.android.thememanager.ThemeResourceTabActivity");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (SecurityException e) {
                    Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        } else if (Utils.isInstalled(this, "com.miui.mihome2")) {
            initializedThemeData();
            String themeApkPath = Utils.THEME_PATH + Utils.getThemeApkFileName(this);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(themeApkPath)), "application/mtz");
            // Same intent as above, but the component is looked up inside the mihome2 package, and
            // only a missing activity is caught here.
            intent.setClassName("com.miui.mihome2", "com.android.thememanager.ThemeResourceDetailActivity");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            initializedThemeData();
            Intent intent = new Intent(this, ThemeDetailActivity.class);
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            finish();
        }
    }

    private void initializedThemeData() {
        // Files are copied only on the first run, and the first-run flag is set only after
        // copying, so a launch without an SD card shows a toast and leaves the copy to the next
        // launch.
        boolean firstRun = Utils.isApkFirstRun(this);
        if (firstRun) {
            if (!ThemeUtils.isSDcardExist()) {
                Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
            } else {
                Utils.copyBuiltInThemeFiles(this);
                Utils.setApkFirstRun(this);
                try {
                    // Pauses 100 ms after the copy before the caller builds its launch intent.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("ThemeActivity", "InterruptedException ", e);
                }
            }
        }
    }

    private void showTipDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_miui_rom_title)
                .setMessage(R.string.update_miui_rom_tip)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.dialog_button_caption,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
        // Outside taps don't close the dialog; pressing its button is what finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
