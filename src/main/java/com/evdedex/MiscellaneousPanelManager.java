/*
 * Builds and styles the rows of a miscellaneous panel: broadcast, image, video and audio editing,
 * data storage, illegal reports, and a floating-help toggle. setupMiscellaneous does its work on
 * the UI thread, finds the row container and inserts the seven rows only once. It then restyles
 * every LinearLayout row in that container on each call, so a rerun updates colors without
 * duplicating rows. The editing rows chain a size warning dialog, a file picker and an editor
 * launch. The other rows open dialogs from other managers or flip a stored preference.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class MiscellaneousPanelManager {

    public static void setupMiscellaneous(AppCompatActivity activity) {
        // Skips a null or finishing activity so that no views are touched once the activity is
        // tearing down.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            try {
                FrameLayout panelContainer = activity.findViewById(R.id.activity_panel_container);
                // The panel view is the first child of the panel container when it has one,
                // otherwise the content root. The row container is searched under that view first
                // and then across the whole activity.
                View view = (panelContainer != null && panelContainer.getChildCount() > 0) ? panelContainer.getChildAt(0) : activity.findViewById(android.R.id.content);
                if (view == null) return;

                float dp = activity.getResources().getDisplayMetrics().density;
                // Theme darkness comes from the "isDark" key in "ThemePrefs" and defaults to
                // light. It is read once per call, and the version-info handler below keeps the
                // value current at that time.
                SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
                boolean isDark = prefs.getBoolean("isDark", false);
                int iconColor = Color.parseColor("#0070F3");

                LinearLayout container = view.findViewById(R.id.miscellaneous_container);
                if (container == null) {
                    container = activity.findViewById(R.id.miscellaneous_container);
                }
                if (container == null) return;

                // The bottom padding is 100dp against 16dp on the other sides, which leaves extra
                // space below the last row.
                container.setPadding((int)(16 * dp), (int)(16 * dp), (int)(16 * dp), (int)(100 * dp));
                
                // The broadcast row's tag shows the rows already exist; all seven are created
                // together, so finding it means none are added again on a repeat call.
                if (container.findViewWithTag("btn_broadcast_row") == null) {
                    // Broadcast menu row
                    LinearLayout broadcastRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Broadcast", 
                            com.evdedex.BroadcastManager.getBroadcastVectorDrawable(activity, iconColor), 
                            "btn_broadcast_row", isDark, dp
                    );
                    // Acts only when the host is MainActivity; elsewhere the click does nothing.
                    // Selected recipients are cleared first so each broadcast dialog opens with
                    // none chosen.
                    broadcastRow.setOnClickListener(v -> {
                        if (activity instanceof MainActivity) {
                            com.evdedex.BroadcastManager.clearSelectedRecipients();
                            com.evdedex.BroadcastManager.showBroadcastDialog((MainActivity) activity, LocalRepo.getInstance(activity));
                        }
                    });
                    // Rows go in at fixed indices 0 to 6, so they come before any children the
                    // layout already gave the container, in this order.
                    container.addView(broadcastRow, 0);

                    // IMAGE EDITING Menu Row
                    LinearLayout imgEditRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Image Editing", 
                            com.evdedex.MediaEditingIcons.getImageEditingMenuIcon(activity, iconColor), 
                            "btn_image_editing_row", isDark, dp
                    );
                    imgEditRow.setOnClickListener(v -> {
                        // Each editing row runs the same chain: the size warning dialog, whose
                        // callback opens a file picker with a mode string, whose callback starts
                        // the editor only for a non-null file that exists. The editor gets the
                        // file's absolute path as an extra.
                        com.evdedex.SettingsPanelManager.showMediaEditingSizeWarningDialog(activity, () -> {
                            com.evdedex.UIManager.openFilePicker(activity, "IMAGE_EDIT", "Select Image to Edit", file -> {
                                if (file != null && file.exists()) {
                                    // Both MainActivity static flags are set just before the
                                    // editor activity starts.
                                    MainActivity.isSwitchingActivity = true; MainActivity.mustForceLoginOnResume = false;
                                    Intent intent = new Intent(activity, ImageEditorCanvasActivity.class);
                                    intent.putExtra("image_file_path", file.getAbsolutePath());
                                    activity.startActivity(intent);
                                }
                            });
                        });
                    });
                    container.addView(imgEditRow, 1);

                    // VIDEO EDITING Menu Row
                    LinearLayout vidEditRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Video Editing", 
                            com.evdedex.MediaEditingIcons.getVideoEditingMenuIcon(activity, iconColor), 
                            "btn_video_editing_row", isDark, dp
                    );
                    vidEditRow.setOnClickListener(v -> {
                        com.evdedex.SettingsPanelManager.showMediaEditingSizeWarningDialog(activity, () -> {
                            // Same chain as image editing, with the "VIDEO_EDIT" picker mode and
                            // the path under "video_file_path".
                            com.evdedex.UIManager.openFilePicker(activity, "VIDEO_EDIT", "Select Video to Edit", file -> {
                                if (file != null && file.exists()) {
                                    MainActivity.isSwitchingActivity = true; MainActivity.mustForceLoginOnResume = false;
                                    Intent intent = new Intent(activity, VideoEditorCanvasActivity.class);
                                    intent.putExtra("video_file_path", file.getAbsolutePath());
                                    activity.startActivity(intent);
                                }
                            });
                        });
                    });
                    container.addView(vidEditRow, 2);

                    // AUDIO EDITING Menu Row
                    LinearLayout audEditRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Audio Editing", 
                            com.evdedex.MediaEditingIcons.getAudioEditingMenuIcon(activity, iconColor), 
                            "btn_audio_editing_row", isDark, dp
                    );
                    audEditRow.setOnClickListener(v -> {
                        com.evdedex.SettingsPanelManager.showMediaEditingSizeWarningDialog(activity, () -> {
                            // Same chain again, with the "AUDIO_EDIT" mode and the path under
                            // "audio_file_path".
                            com.evdedex.UIManager.openFilePicker(activity, "AUDIO_EDIT", "Select Audio to Edit", file -> {
                                if (file != null && file.exists()) {
                                    MainActivity.isSwitchingActivity = true; MainActivity.mustForceLoginOnResume = false;
                                    Intent intent = new Intent(activity, AudioEditorCanvasActivity.class);
                                    intent.putExtra("audio_file_path", file.getAbsolutePath());
                                    activity.startActivity(intent);
                                }
                            });
                        });
                    });
                    container.addView(audEditRow, 3);

                    // Storage menu row
                    LinearLayout storageRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Data Storage", 
                            SettingsPanelManager.getStorageVectorDrawable(activity, iconColor), 
                            "btn_storage_menu_row", isDark, dp
                    );
                    // Storage opens its conversation list dialog from any activity, unlike the
                    // broadcast and reports rows.
                    storageRow.setOnClickListener(vStorage -> StorageManager.showStorageConversationListDialog(activity, LocalRepo.getInstance(activity)));
                    container.addView(storageRow, 4);

                    // Illegal Reports menu row
                    LinearLayout reportsRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Illegal Reports", 
                            AppPanels.getIllegalReportsVectorDrawable(activity, Color.parseColor("#EF4444")), 
                            "btn_illegal_reports_row", isDark, dp
                    );
                    // As with broadcast, the reports dialog needs a MainActivity host and is
                    // skipped otherwise.
                    reportsRow.setOnClickListener(vReports -> {
                        if (activity instanceof MainActivity) {
                            IllegalReportsPanelManager.showIllegalReportsDialog((MainActivity) activity, LocalRepo.getInstance(activity));
                        }
                    });
                    container.addView(reportsRow, 5);

                    // Floating Help menu toggle row
                    boolean helpEnabled = HelpFloatingButtonManager.isEnabled(activity);
                    // The help state read just above sets the switch's starting position and both
                    // of its tints.
                    LinearLayout helpRow = SettingsPanelManager.createCustomSettingsMenuRow(
                            activity, "Floating Help Button", 
                            ContextCompat.getDrawable(activity, R.drawable.ic_help_vec), 
                            "btn_help_button_row", isDark, dp
                    );
                    
                    // The label is taken to be the row's second child; zero width with weight 1
                    // makes it fill the free space, so the switch added later sits at the row's
                    // end.
                    View rowText = helpRow.getChildAt(1);
                    if (rowText instanceof TextView) {
                        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        rowText.setLayoutParams(textLp);
                    }

                    androidx.appcompat.widget.SwitchCompat toggleSwitch = new androidx.appcompat.widget.SwitchCompat(activity);
                    toggleSwitch.setContentDescription("Floating Help Button");
                    // The same on/off color pairs appear here and in the listener and must stay
                    // matched: when on, thumb #0070F3 and track #660070F3; when off, thumb white
                    // and track #66000000.
                    toggleSwitch.setThumbTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(helpEnabled ? "#0070F3" : "#FFFFFF")));
                    toggleSwitch.setTrackTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(helpEnabled ? "#660070F3" : "#66000000")));
                    toggleSwitch.setChecked(helpEnabled);
                    // setChecked ran before this listener was attached, so the starting state is
                    // not written back. Each later change is persisted before the switch is
                    // re-tinted.
                    toggleSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
                        HelpFloatingButtonManager.setEnabled(activity, isChecked);
                        toggleSwitch.setThumbTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(isChecked ? "#0070F3" : "#FFFFFF")));
                        toggleSwitch.setTrackTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(isChecked ? "#660070F3" : "#66000000")));
                    });
                    HelpFloatingButtonManager.setHelpSwitch(toggleSwitch);

                    LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    helpRow.addView(toggleSwitch, switchLp);
                    // Tapping anywhere on the row calls toggle, which flips the switch and so runs
                    // the listener above, just like tapping the switch itself.
                    helpRow.setOnClickListener(v -> toggleSwitch.toggle());
                    container.addView(helpRow, 6);
                }

                // Runs on every call and covers every LinearLayout child, including any the layout
                // supplied. Each gets the glass background, a 56dp minimum height, padding and a
                // 10dp bottom margin.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View childView = container.getChildAt(i);
                    if (!(childView instanceof LinearLayout)) continue;
                    LinearLayout row = (LinearLayout) childView;

                    row.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
                    row.setClickable(true);
                    row.setFocusable(true);
                    row.setMinimumHeight((int) (56 * dp));
                    row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));

                    // Children added to a LinearLayout carry LinearLayout params, so the cast
                    // holds; when there are none, full-width, wrap-height params are used.
                    LinearLayout.LayoutParams rowLp = (LinearLayout.LayoutParams) row.getLayoutParams();
                    if (rowLp == null) rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowLp.bottomMargin = (int) (10 * dp);
                    row.setLayoutParams(rowLp);

                    for (int j = 0; j < row.getChildCount(); j++) {
                        View child = row.getChildAt(j);
                        if (child instanceof ImageView) {
                            ImageView icon = (ImageView) child;
                            // The reports icon gets #EF4444, and broadcast, help and any other row
                            // get iconColor. SRC_IN keeps each icon's shape from its alpha and
                            // paints it in that single color.
                            if ("btn_illegal_reports_row".equals(childView.getTag())) {
                                icon.setColorFilter(Color.parseColor("#EF4444"), PorterDuff.Mode.SRC_IN);
                            } else if ("btn_storage_menu_row".equals(childView.getTag()) || "btn_image_editing_row".equals(childView.getTag()) || "btn_video_editing_row".equals(childView.getTag()) || "btn_audio_editing_row".equals(childView.getTag())) {
                                // Already colored, no color filter
                            } else {
                                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                            }
                        } else if (child instanceof TextView) {
                            TextView labelText = (TextView) child;
                            boolean isReportRow = "btn_illegal_reports_row".equals(childView.getTag());
                            // Label text is #EF4444 on the reports row, white in the dark theme
                            // and #1F2937 otherwise, always bold sans-serif at 15sp.
                            labelText.setTextColor(isReportRow ? Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.parseColor("#1F2937")));
                            labelText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                            labelText.setTextSize(15);
                        }
                    }
                }

                // The version button is looked up only under the panel view, not across the
                // activity, and its dialog gets the theme value read at the start of this call.
                View miscVersionBtn = view.findViewById(R.id.btn_version_info_misc);
                if (miscVersionBtn != null) {
                    miscVersionBtn.setOnClickListener(v -> SettingsPanelManager.showVersionInfoDialog(activity, isDark));
                }
            } catch (Throwable t) {}
        });
    }

    public static void refreshReports(AppCompatActivity activity, LocalRepo localRepo) {
    }
}
