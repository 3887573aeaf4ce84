package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;

/**
 * Builds the Settings panel (appearance, profile picture, chat background, sounds, PIN, credentials,
 * vault backup and restore, background reliability, legal notice, device reset) and provides the
 * menu-row builder, storage icon and dialogs shared with the Miscellaneous panel.
 */
public class SettingsPanelManager {

    private static final int BACKGROUND_MAX_BYTES = 512 * 1024;

    private static String settingsPin = "";

    public static void setupSettings(AppCompatActivity activity, String currentPin) {
        if (activity == null || activity.isFinishing()) return;
        settingsPin = currentPin != null ? currentPin : "";
        activity.runOnUiThread(() -> {
            try {
                FrameLayout panelContainer = activity.findViewById(R.id.activity_panel_container);
                View panel = (panelContainer != null && panelContainer.getChildCount() > 0) ? panelContainer.getChildAt(0) : activity.findViewById(android.R.id.content);
                if (panel == null) return;
                LinearLayout container = panel.findViewById(R.id.settings_container);
                if (container == null) container = activity.findViewById(R.id.settings_container);

                float dp = activity.getResources().getDisplayMetrics().density;
                boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
                int blue = Color.parseColor("#0070F3");
                int red = Color.parseColor("#EF4444");
                if (container != null) container.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (100 * dp));

                bindAppearanceRow(activity, panel, container, isDark, dp);
                bindRow(activity, panel, container, R.id.btn_change_avatar, "Profile Picture", icon(activity, R.drawable.ic_profile_vec, blue), isDark, dp,
                        () -> changeProfilePicture(activity));
                bindRow(activity, panel, container, R.id.btn_change_bg, "Chat Background", icon(activity, R.drawable.ic_image_vec, blue), isDark, dp,
                        () -> changeChatBackground(activity));
                bindRow(activity, panel, container, R.id.btn_change_notif, "Notification Sounds", icon(activity, R.drawable.ic_notif_vec, blue), isDark, dp,
                        () -> SoundDialogHelper.showNotificationSoundDialog(activity, isDark));
                bindRow(activity, panel, container, R.id.btn_change_password, "Change PIN", icon(activity, R.drawable.ic_pass_vec, blue), isDark, dp,
                        () -> changePin(activity));
                bindRow(activity, panel, container, R.id.btn_show_credential, "Show Credentials", icon(activity, R.drawable.ic_cred_vec, blue), isDark, dp,
                        () -> showCredentials(activity, isDark));
                bindRow(activity, panel, container, R.id.btn_backup, "Back Up Vault", icon(activity, R.drawable.ic_backup_vec, blue), isDark, dp,
                        () -> backupVault(activity));
                bindRow(activity, panel, container, R.id.btn_restore, "Restore Vault", icon(activity, R.drawable.ic_restore_vec, blue), isDark, dp,
                        () -> restoreVault(activity));
                bindRow(activity, panel, container, View.NO_ID, "Battery Optimization", icon(activity, R.drawable.ic_shield_vec, blue), isDark, dp,
                        () -> PermissionManager.requestBatteryOptimizationSettings(activity));
                bindRow(activity, panel, container, View.NO_ID, "Wi-Fi During Sleep", icon(activity, R.drawable.ic_wifi_vec, blue), isDark, dp,
                        () -> keepWifiDuringSleep(activity));
                bindRow(activity, panel, container, View.NO_ID, "Exact Alarms", icon(activity, R.drawable.ic_notif_vec, blue), isDark, dp,
                        () -> PermissionManager.requestExactAlarmPermissionIfRequired(activity));
                bindRow(activity, panel, container, View.NO_ID, "Legal Notice", icon(activity, R.drawable.ic_version_vec, blue), isDark, dp,
                        () -> LegalAcknowledgementManager.showLegalNoticeDialog(activity, false, accepted -> { }));
                bindRow(activity, panel, container, R.id.btn_reset_device, "Reset Device", icon(activity, R.drawable.ic_reset_vec, red), isDark, dp,
                        () -> resetDevice(activity));
                if (container != null) styleRows(activity, container, isDark);
            } catch (Throwable ignored) {
            }
        });
    }

    /** Row (label at child 1) for the settings-style menus; callers find it again by its tag. */
    public static LinearLayout createCustomSettingsMenuRow(AppCompatActivity activity, String label, Drawable icon, String tag, boolean isDark, float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTag(tag);
        row.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
        row.setClickable(true);
        row.setFocusable(true);
        row.setMinimumHeight((int) (56 * density));
        row.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = (int) (10 * density);
        row.setLayoutParams(rowLp);

        ImageView iv = new ImageView(activity);
        iv.setImageDrawable(icon);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (26 * density), (int) (26 * density));
        ivLp.rightMargin = (int) (16 * density);
        row.addView(iv, ivLp);

        TextView tv = new TextView(activity);
        tv.setText(label);
        tv.setTextSize(15);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        row.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** A storage cylinder (three stacked discs) drawn from the bounds centre in 88% of the bounds. */
    public static Drawable getStorageVectorDrawable(Context ctx, int color) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float size = Math.min(b.width(), b.height()) * 0.88f;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float halfW = size * 0.40f;
                float discH = size * 0.22f;
                float top = cy - size * 0.40f;
                float bottom = cy + size * 0.40f;
                stroke.setColor(color);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(Math.max(1.5f, 2f * density));
                stroke.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawOval(new RectF(cx - halfW, top, cx + halfW, top + discH), stroke);
                canvas.drawLine(cx - halfW, top + discH / 2f, cx - halfW, bottom - discH / 2f, stroke);
                canvas.drawLine(cx + halfW, top + discH / 2f, cx + halfW, bottom - discH / 2f, stroke);
                float middle = (top + bottom) / 2f;
                canvas.drawArc(new RectF(cx - halfW, middle - discH / 2f, cx + halfW, middle + discH / 2f), 0f, 180f, false, stroke);
                canvas.drawArc(new RectF(cx - halfW, bottom - discH, cx + halfW, bottom), 0f, 180f, false, stroke);
            }

            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    public static void showMediaEditingSizeWarningDialog(AppCompatActivity activity, Runnable onContinue) {
        if (activity == null || activity.isFinishing()) return;
        GlassDialog.showConfirmation(activity, "Media Editing",
                "Editing runs entirely on this device. Large or long files (over about 100 MB or several minutes) "
                        + "can take a long time and use a lot of memory. Keep the editor open until saving finishes.",
                "Cancel", "Continue", (yes, input) -> {
                    if (yes && onContinue != null) onContinue.run();
                });
    }

    public static void showVersionInfoDialog(AppCompatActivity activity, boolean isDark) {
        if (activity == null || activity.isFinishing()) return;
        float density = activity.getResources().getDisplayMetrics().density;
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding((int) (22 * density), (int) (24 * density), (int) (22 * density), (int) (20 * density));

        int logoId = activity.getResources().getIdentifier("app_logo", "drawable", activity.getPackageName());
        if (logoId != 0) {
            ImageView logo = new ImageView(activity);
            logo.setImageResource(logoId);
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams((int) (72 * density), (int) (72 * density));
            logoLp.bottomMargin = (int) (12 * density);
            root.addView(logo, logoLp);
        }

        TextView title = new TextView(activity);
        title.setText("EvdeDex");
        title.setTextSize(20f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView info = new TextView(activity);
        info.setText("Version " + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")\n"
                + "Build type: " + BuildConfig.BUILD_TYPE + "\n"
                + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        info.setTextSize(13.5f);
        info.setGravity(Gravity.CENTER);
        info.setLineSpacing(0f, 1.2f);
        info.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoLp.topMargin = (int) (10 * density);
        infoLp.bottomMargin = (int) (18 * density);
        root.addView(info, infoLp);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        int h = (int) (44 * density);
        Button legal = createButton(activity, "Legal Notice", isDark);
        legal.setOnClickListener(v -> {
            d.dismiss();
            LegalAcknowledgementManager.showLegalNoticeDialog(activity, false, accepted -> { });
        });
        btnRow.addView(legal, new LinearLayout.LayoutParams(0, h, 1f));
        Button close = createButton(activity, "Close", isDark);
        close.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, h, 1f);
        closeLp.leftMargin = (int) (12 * density);
        btnRow.addView(close, closeLp);
        root.addView(btnRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            d.show();
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- rows

    /** Uses the layout's view with this id when there is one, otherwise appends a built row (null without a container). */
    private static View bindRow(AppCompatActivity activity, View panel, LinearLayout container, int id, String label, Drawable icon,
                                boolean isDark, float dp, Runnable action) {
        View row = id != View.NO_ID ? panel.findViewById(id) : null;
        if (row == null) {
            if (container == null) return null;
            row = createCustomSettingsMenuRow(activity, label, icon, "settings_row_" + label, isDark, dp);
            if (id != View.NO_ID) row.setId(id);
            View reset = container.findViewById(R.id.btn_reset_device);
            container.addView(row, reset != null && reset.getParent() == container ? container.indexOfChild(reset) : container.getChildCount());
        }
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /** Rows the layout declares get the same look as the built ones; Reset Device stays red. */
    private static void styleRows(AppCompatActivity activity, LinearLayout container, boolean isDark) {
        int textColor = isDark ? Color.WHITE : Color.parseColor("#1F2937");
        int blue = Color.parseColor("#0070F3");
        int red = Color.parseColor("#EF4444");
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            int rowColor = row.getId() == R.id.btn_reset_device ? red : blue;
            row.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
            if (row instanceof TextView) {
                ((TextView) row).setTextColor(row.getId() == R.id.btn_reset_device ? red : textColor);
                ((TextView) row).setCompoundDrawableTintList(ColorStateList.valueOf(rowColor));
            } else if (row instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) row;
                for (int j = 0; j < group.getChildCount(); j++) {
                    View child = group.getChildAt(j);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(rowColor, PorterDuff.Mode.SRC_IN);
                    } else if (child instanceof TextView && !(child instanceof CompoundButton)) {
                        ((TextView) child).setTextColor(row.getId() == R.id.btn_reset_device ? red : textColor);
                    }
                }
            }
        }
    }

    private static void bindAppearanceRow(AppCompatActivity activity, View panel, LinearLayout container, boolean isDark, float dp) {
        View found = panel.findViewById(R.id.switch_appearance);
        CompoundButton toggle;
        if (found instanceof CompoundButton) {
            toggle = (CompoundButton) found;
        } else if (container == null) {
            return;
        } else {
            LinearLayout row = createCustomSettingsMenuRow(activity, "Dark Appearance", icon(activity, R.drawable.ic_settings_vec, Color.parseColor("#0070F3")), "settings_row_appearance", isDark, dp);
            row.getChildAt(0).setId(R.id.ic_appearance);
            row.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            SwitchCompat sw = new SwitchCompat(activity);
            sw.setId(R.id.switch_appearance);
            sw.setContentDescription("Dark Appearance");
            row.addView(sw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOnClickListener(v -> sw.toggle());
            container.addView(row);
            toggle = sw;
        }
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(isDark);
        tintSwitch(toggle, isDark);
        toggle.setOnCheckedChangeListener((btn, checked) -> {
            tintSwitch(btn, checked);
            activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).edit().putBoolean("isDark", checked).apply();
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                main.refreshThemeWithoutLogin();
                btn.post(() -> main.switchPanel("SETTINGS", R.layout.layout_settings, null));
            }
        });
    }

    private static void tintSwitch(CompoundButton toggle, boolean on) {
        if (!(toggle instanceof SwitchCompat)) return;
        SwitchCompat sw = (SwitchCompat) toggle;
        sw.setThumbTintList(ColorStateList.valueOf(Color.parseColor(on ? "#0070F3" : "#FFFFFF")));
        sw.setTrackTintList(ColorStateList.valueOf(Color.parseColor(on ? "#660070F3" : "#66000000")));
    }

    private static Drawable icon(Context ctx, int resId, int color) {
        Drawable d = AppCompatResources.getDrawable(ctx, resId);
        if (d != null) {
            d = d.mutate();
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return d;
    }

    private static Button createButton(Context ctx, String text, boolean isDark) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(12f);
        b.setAllCaps(false);
        b.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        return b;
    }

    // ---------------------------------------------------------------- actions

    /** The session PIN handed to setupSettings, or the stored one when the session has none. */
    private static String currentPin(Context ctx) {
        if (settingsPin != null && settingsPin.length() == 6) return settingsPin;
        String stored = DeviceHelper.getLocalPass(ctx);
        return stored != null ? stored : "";
    }

    private static void changeProfilePicture(AppCompatActivity activity) {
        UIManager.openFilePicker(activity, "AVATAR", "Choose Profile Picture", savedFile -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).loadProfileImage();
            AppPanels.uploadProfileToServer(activity.getApplicationContext(), savedFile, DeviceHelper.getDeviceID(activity));
        });
    }

    private static void changeChatBackground(AppCompatActivity activity) {
        UIManager.openFilePicker(activity, true, croppedFile -> {
            if (croppedFile == null) return;
            File target = new File(activity.getFilesDir(), "bg_chat.jpg");
            new Thread(() -> {
                boolean saved = ThemeHelper.saveBackgroundAsJpg(activity, croppedFile, target, BACKGROUND_MAX_BYTES);
                activity.runOnUiThread(() -> {
                    if (!saved) {
                        GlassDialog.showTransientInfo(activity, "This picture could not be used as the chat background.");
                        return;
                    }
                    if (activity instanceof MainActivity) ((MainActivity) activity).loadBackgroundImage();
                    GlassDialog.showTransientInfo(activity, "Chat background updated.");
                });
            }).start();
        });
    }

    /** Current PIN, then the new PIN; the DB key wrap and the stored PIN are both re-keyed. */
    private static void changePin(AppCompatActivity activity) {
        String oldPin = currentPin(activity);
        UIManager.showAuthKeypadDialog(activity, oldPin, true, true, () ->
                UIManager.showNewPinKeypadDialog(activity, true, newPin -> {
                    if (newPin == null || !newPin.matches("\\d{6}")) {
                        GlassDialog.showTransientInfo(activity, "PIN must be exactly 6 digits");
                        return;
                    }
                    if (newPin.equals(oldPin)) {
                        GlassDialog.showTransientInfo(activity, "The new PIN is the same as the current one.");
                        return;
                    }
                    GlassDialog.showProgressNotice(activity, "Updating PIN", "Securing your new PIN...");
                    new Thread(() -> {
                        boolean changed;
                        try {
                            changed = LocalDbKeyManager.changePin(activity, oldPin, newPin);
                            if (changed) DeviceHelper.updateLocalPass(activity, newPin);
                        } catch (Throwable t) {
                            changed = false;
                        }
                        final boolean ok = changed;
                        activity.runOnUiThread(() -> {
                            GlassDialog.dismissProgressNotice();
                            if (ok) {
                                settingsPin = newPin;
                                MainActivity.currentPin = newPin;
                                GlassDialog.showBlueNotice(activity, "PIN Changed", "Your new PIN is active. Use it next time you unlock EvdeDex.", null);
                            } else {
                                GlassDialog.showRedNotice(activity, "PIN Change Failed", "Your PIN was not changed. Please try again.", null);
                            }
                        });
                    }).start();
                }));
    }

    private static void showCredentials(AppCompatActivity activity, boolean isDark) {
        UIManager.showAuthKeypadDialog(activity, currentPin(activity), false, true, () -> {
            String text = "<b>Name:</b> " + android.text.TextUtils.htmlEncode(GroupManager.sanitizeDisplayText(DeviceHelper.getDeviceName(activity)))
                    + "<br><b>Phone:</b> " + android.text.TextUtils.htmlEncode(GroupManager.sanitizeDisplayText(DeviceHelper.getDevicePhone(activity)))
                    + "<br><b>Device ID:</b> " + android.text.TextUtils.htmlEncode(GroupManager.sanitizeDisplayText(DeviceHelper.getDeviceID(activity)));
            GlassDialog.showBlueNotice(activity, "Your Credentials", text, null);
        });
    }

    /** The backup is encrypted with the PIN, which restoring it asks for again. */
    private static void backupVault(AppCompatActivity activity) {
        String pin = currentPin(activity);
        UIManager.showAuthKeypadDialog(activity, pin, false, true, () -> {
            GlassDialog.showProgressNotice(activity, "Vault Backup", "Encrypting your vault...");
            SecureVaultBackupManager.createBackup(activity.getApplicationContext(), pin, new SecureVaultBackupManager.BackupCallback() {
                @Override
                public void onComplete(File backupFile, String message) {
                    GlassDialog.dismissProgressNotice();
                    GlassDialog.showBlueNotice(activity, "Backup Complete", message + "\n\nThe backup is protected with your current PIN.", null);
                }

                @Override
                public void onError(String error) {
                    GlassDialog.dismissProgressNotice();
                    GlassDialog.showRedNotice(activity, "Backup Failed", error, null);
                }
            });
        });
    }

    private static void restoreVault(AppCompatActivity activity) {
        UIManager.openFilePicker(activity, "BACKUP", "Select Vault Backup (.cmb)", file -> {
            if (file == null || !file.getName().toLowerCase().endsWith(".cmb")) {
                GlassDialog.showTransientInfo(activity, "Please choose a .cmb vault backup file.");
                return;
            }
            GlassDialog.show(activity, "Restore Vault", "Enter the PIN that was active when this backup was made. Restoring replaces all data on this device.",
                    "6-digit PIN", true, false, (yes, input) -> {
                        if (!yes) return;
                        String password = input != null ? input.trim() : "";
                        if (password.isEmpty()) return;
                        GlassDialog.showProgressNotice(activity, "Restoring Vault", "Decrypting your backup...");
                        SecureVaultBackupManager.restoreBackup(activity.getApplicationContext(), file, password, new SecureVaultBackupManager.RestoreCallback() {
                            @Override
                            public void onComplete(String message) {
                                GlassDialog.dismissProgressNotice();
                                GlassDialog.show(activity, "Restore Complete", message, null, false, true, (ok, in) -> {
                                    activity.finishAffinity();
                                    System.exit(0);
                                });
                            }

                            @Override
                            public void onError(String error) {
                                GlassDialog.dismissProgressNotice();
                                GlassDialog.showRedNotice(activity, "Restore Failed", error, null);
                            }
                        });
                    });
        });
    }

    private static void keepWifiDuringSleep(AppCompatActivity activity) {
        int result = PermissionManager.applyOrRequestWifiSleepPolicy(activity, 0);
        if (result == PermissionManager.WIFI_SLEEP_RESULT_APPLIED) {
            GlassDialog.showTransientInfo(activity, "Wi-Fi stays on while the screen is off.");
        } else if (result == PermissionManager.WIFI_SLEEP_RESULT_FAILED) {
            GlassDialog.showTransientInfo(activity, "This device does not allow changing the Wi-Fi sleep setting.");
        }
    }

    private static void resetDevice(AppCompatActivity activity) {
        if (!(activity instanceof MainActivity)) return;
        GlassDialog.show(activity, "Reset Device", "Delete your account and wipe all chats, contacts and keys from this device? This cannot be undone.",
                null, false, false, (yes, input) -> {
                    if (yes) ((MainActivity) activity).wipeAllLocalDataAndRegister();
                });
    }
}
