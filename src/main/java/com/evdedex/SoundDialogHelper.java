/*
 * Builds the app's notification-sound settings screens in code: a menu of sound categories, a
 * per-category chooser with live previews, and a storage browser for picking a custom audio file.
 * The menu passes each category's base file name and preference keys to the chooser. Picking the
 * custom entry in the chooser closes it and opens the browser, which reuses one dialog for every
 * folder it shows and hides that dialog while a single file is previewed. The chooser and the file
 * preview each keep one MediaPlayer in a one-element array, shared by their click handlers. Every
 * close path releases that player, and choices are written to the "SoundPrefs" SharedPreferences,
 * with custom audio copied into the app's files directory.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Visual programmatic layouts for Notification Sound, Sound Type Selection, and MP3 picker.
 * Handles sound previews and releases their players when dialogs close.
 */
public class SoundDialogHelper {

    /**
     * Caches one chooser row's child views in the row's tag, so a recycled row is rebound without
     * building its views again or searching for them.
     */
    private static class SoundViewHolder {
        ImageView ivIcon;
        TextView tvName;
        RadioButton rb;
    }

    /**
     * Returns a Drawable that paints a beamed pair of music notes in iconColor, scaled to whatever
     * bounds it is given. The density is read once here and captured, so the stem width follows
     * screen density while every other size is a fraction of the bounds.
     */
    public static Drawable getMusicNoteVectorDrawable(final android.content.Context ctx, final int iconColor) {
        // Captured by the anonymous Drawable and used only for the stroke width, e.g. 2.2 × 3.0 =
        // 6.6 px stems on a 3.0-density screen.
        final float density = ctx.getResources().getDisplayMetrics().density;
        Drawable d = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect b = getBounds();
                // Nothing is drawn until bounds with a positive width and height are set, for
                // example before the ImageView lays the drawable out.
                if (b.width() <= 0 || b.height() <= 0) return;

                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // All shape coordinates are offsets from the centre in units of 85% of the bounds,
                // which leaves a margin around the glyph. With 66×66 px bounds, w = h = 56.1, so
                // the left note head spans x from cx − 19.6 to cx − 4.5.
                float w = b.width() * 0.85f;
                float h = b.height() * 0.85f;

                // A new anti-aliased Paint is made on each draw call. Its style changes from FILL
                // to STROKE and back to FILL, so the order of the three drawing blocks below
                // matters.
                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(android.graphics.Paint.Style.FILL);

                // Draw oval heads
                canvas.save();
                // The pivot lies at about the centre of head1, whose rect centre is (−0.215w,
                // +0.225h). The −20° tilt therefore turns the oval in place and does not move it.
                // save/restore keeps the rotation from reaching later shapes.
                canvas.rotate(-20f, cx - w * 0.22f, cy + h * 0.22f);
                RectF head1 = new RectF(cx - w * 0.35f, cy + h * 0.10f, cx - w * 0.08f, cy + h * 0.35f);
                canvas.drawOval(head1, p);
                canvas.restore();

                canvas.save();
                // The same in-place tilt for the right head: the rect centre (+0.185w, +0.085h) is
                // close to the pivot (+0.18w, +0.08h). This head sits higher, to match the taller
                // right stem.
                canvas.rotate(-20f, cx + w * 0.18f, cy + h * 0.08f);
                RectF head2 = new RectF(cx + w * 0.05f, cy - h * 0.04f, cx + w * 0.32f, cy + h * 0.21f);
                canvas.drawOval(head2, p);
                canvas.restore();

                // Draw Stems
                p.setStyle(android.graphics.Paint.Style.STROKE);
                // Rounded caps make each stem end half a stroke beyond its endpoints. The end
                // points are at the head edges and the beam, so the joins show no gap.
                p.setStrokeWidth(density * 2.2f);
                p.setStrokeCap(android.graphics.Paint.Cap.ROUND);

                // The left stem rises from the first head (y +0.20h) to −0.28h. The right stem
                // rises from +0.06h to −0.42h, so both stems are 0.48h long and parallel.
                canvas.drawLine(cx - w * 0.10f, cy + h * 0.20f, cx - w * 0.10f, cy - h * 0.28f, p);
                canvas.drawLine(cx + w * 0.30f, cy + h * 0.06f, cx + w * 0.30f, cy - h * 0.42f, p);

                // Draw joining Beam
                p.setStyle(android.graphics.Paint.Style.FILL);
                // The beam is a filled quadrilateral from the top of the left stem to the top of
                // the right stem, 0.12h thick at each end (−0.28h to −0.16h on the left, −0.42h to
                // −0.30h on the right). It slants up to the right, parallel to the line joining
                // the stem tops.
                android.graphics.Path beam = new android.graphics.Path();
                beam.moveTo(cx - w * 0.11f, cy - h * 0.28f);
                beam.lineTo(cx + w * 0.31f, cy - h * 0.42f);
                beam.lineTo(cx + w * 0.31f, cy - h * 0.30f);
                beam.lineTo(cx - w * 0.11f, cy - h * 0.16f);
                beam.close();
                canvas.drawPath(beam, p);
            }

            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            // TRANSLUCENT is reported because the notes cover only part of the bounds, so views
            // behind the image must still be drawn.
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
        return d;
    }

    /**
     * Shows the menu of sound categories. Each row opens the chooser for one category, and the
     * last row clears every custom sound after a confirmation. The dialog can be closed only with
     * its Close button, since back presses and outside touches are disabled.
     */
    public static void showNotificationSoundDialog(final AppCompatActivity activity, final boolean isDark) {
        // A null or finishing activity shows nothing, since a Dialog cannot be attached to a
        // window that is going away.
        if (activity == null || activity.isFinishing()) return;
        final Dialog notificationDialog = new Dialog(activity);
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setCancelable(false);
        notificationDialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // This padding and the title margins use raw pixels, while the menu rows below are sized
        // in dp from density.
        root.setPadding(35, 35, 35, 35);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Notification Sound");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(tvTitle);

        TextView tvSub = new TextView(activity);
        tvSub.setText("Menu Option");
        tvSub.setTextSize(13);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lpSub = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSub.bottomMargin = 25;
        tvSub.setLayoutParams(lpSub);
        root.addView(tvSub);

        // Blue accent for the menu icons
        final int menuIconColor = Color.parseColor("#0070F3");
        float density = activity.getResources().getDisplayMetrics().density;
        // Rows have a fixed height rather than WRAP_CONTENT, so all seven rows stay the same size.
        // For example, 64 dp at density 2.75 gives 176 px.
        int boxSize = (int) (64 * density); // Fixed menu row height
        int iconPx = (int) (28 * density); // Menu icon size

        // items, optionIcons and baseFileNames are parallel arrays read with the same index i, so
        // an entry added to one must be added at the same position in the other two.
        String[] items = {
                "New Chats",
                "Group Chats",
                "Peer Friend Request",
                "Group Invitation",
                "Voice Call",
                "Video Call",
                "Reset All Notification"
        };

        final int[] optionIcons = {
                R.drawable.ic_chat_vec,
                R.drawable.ic_group_chat_vec,
                R.drawable.ic_group_add_vec,
                R.drawable.ic_group_invite_vec,
                R.drawable.ic_voice_call_vec,
                R.drawable.ic_video_call_vec,
                R.drawable.ic_reset_vec
        };

        // The first six entries are the base names for custom audio files and preference keys.
        // "RESET_ALL" is a marker that the click handler checks for, not a file name.
        final String[] baseFileNames = {
                "custom_chat",
                "custom_group",
                "custom_peer_request",
                "custom_group_invitation",
                "custom_voice",
                "custom_video",
                "RESET_ALL"
        };

        for (int i = 0; i < items.length; i++) {
            final int menuIndex = i;
            // Copied into final locals so that each row's click lambda keeps its own index and
            // base name rather than the loop variable.
            final String targetBaseName = baseFileNames[i];

            LinearLayout btn = new LinearLayout(activity);
            btn.setOrientation(LinearLayout.HORIZONTAL);
            btn.setGravity(Gravity.CENTER_VERTICAL);
            btn.setPadding(20, 20, 20, 20);
            btn.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));

            ImageView iv = new ImageView(activity);
            Drawable vectorDrawable = MainActivity.getSafeVectorDrawable(activity, optionIcons[i]);
            if (vectorDrawable != null) {
                // mutate() gives this row's drawable its own state, so the tint is not shared with
                // other users of the same vector resource.
                vectorDrawable.mutate().setColorFilter(menuIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                iv.setImageDrawable(vectorDrawable);
            } else {
                // When no drawable comes back, the resource is set directly and tinted through the
                // ImageView instead, so the icon keeps the same blue.
                iv.setImageResource(optionIcons[i]);
                iv.setColorFilter(menuIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            btn.addView(iv, new LinearLayout.LayoutParams(iconPx, iconPx));

            TextView tvBtn = new TextView(activity);
            tvBtn.setText(items[i]);
            // White on dark, #1F2937 on light
            tvBtn.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
            tvBtn.setTextSize(14);
            tvBtn.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tvBtn.setPadding(20, 0, 0, 0);
            btn.addView(tvBtn);

            // Full-width menu row of height boxSize
            LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, boxSize);
            lpBtn.bottomMargin = (int) (10 * density);
            root.addView(btn, lpBtn);

            btn.setOnClickListener(v -> {
                // The reset row is recognised by its marker string. Because of this, index 6 never
                // reaches the menuIndex chain below.
                if ("RESET_ALL".equals(targetBaseName)) {
                    GlassDialog.show(activity, "Reset All Sounds", "Are you sure you want to reset all custom notification sounds back to default?", "", false, false, (yes, input) -> {
                        if (yes) {
                            // Custom files are deleted for each of the six category base names.
                            // The list repeats the first six baseFileNames entries, so a new
                            // category has to be added in both places.
                            String[] allBases = {"custom_chat", "custom_group", "custom_peer_request", "custom_group_invitation", "custom_voice", "custom_video"};
                            for (String bn : allBases) {
                                SoundManager.deleteAllCustomAudioFiles(activity, bn);
                            }
                            // clear() removes every key in SoundPrefs, including all *_uri and
                            // *_title entries, so each category falls back to the "DEFAULT" value
                            // the chooser uses when a key is missing.
                            activity.getSharedPreferences("SoundPrefs", android.content.Context.MODE_PRIVATE).edit().clear().apply();
                            GlassDialog.showTransientInfo(activity, "All notification sounds reset to default!");
                        }
                    });
                } else {
                    // Each index passes matching keys: base name B, then B_uri and B_title, and a
                    // raw resource named default_ followed by B without its custom_ prefix. The
                    // picker later rebuilds B_uri and B_title from the base name, so the key
                    // pattern has to stay the same.
                    if (menuIndex == 0) {
                        showSoundSelectionDialog(activity, "custom_chat", "custom_chat_uri", "custom_chat_title", "default_chat", "New Chats", "Select a notification sound for New Chats:", RingtoneManager.TYPE_NOTIFICATION, isDark, false);
                    } else if (menuIndex == 1) {
                        showSoundSelectionDialog(activity, "custom_group", "custom_group_uri", "custom_group_title", "default_group", "Group Chats", "Select a notification sound for Group Chats:", RingtoneManager.TYPE_NOTIFICATION, isDark, false);
                    } else if (menuIndex == 2) {
                        showSoundSelectionDialog(activity, "custom_peer_request", "custom_peer_request_uri", "custom_peer_request_title", "default_peer_request", "Peer Friend Request", "Select a notification sound for Peer Request:", RingtoneManager.TYPE_NOTIFICATION, isDark, false);
                    } else if (menuIndex == 3) {
                        showSoundSelectionDialog(activity, "custom_group_invitation", "custom_group_invitation_uri", "custom_group_invitation_title", "default_group_invitation", "Group Invitation", "Select a notification sound for Group Invitation:", RingtoneManager.TYPE_NOTIFICATION, isDark, false);
                    } else if (menuIndex == 4) {
                        // The two call entries use TYPE_RINGTONE and pass isLooping = true, so
                        // their previews play as ringtones and repeat until they are stopped.
                        showSoundSelectionDialog(activity, "custom_voice", "custom_voice_uri", "custom_voice_title", "default_voice", "Voice Call", "Select a ringtone for Voice Call:", RingtoneManager.TYPE_RINGTONE, isDark, true);
                    } else if (menuIndex == 5) {
                        showSoundSelectionDialog(activity, "custom_video", "custom_video_uri", "custom_video_title", "default_video", "Video Call", "Select a ringtone for Video Call:", RingtoneManager.TYPE_RINGTONE, isDark, true);
                    }
                }
            });
        }

        // 3D blue Close button at bottom
        Button btnCancel = new Button(activity);
        btnCancel.setText("Close");
        btnCancel.setSingleLine(false);
        btnCancel.setMaxLines(2);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        // Only closes the dialog. Chooser and reset dialogs opened from this menu are separate
        // Dialogs, and their choices are saved by those dialogs.
        btnCancel.setOnClickListener(v -> notificationDialog.dismiss());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * density));
        root.addView(btnCancel, cancelLp);

        notificationDialog.setContentView(root);
        if (notificationDialog.getWindow() != null) {
            // The window background is made transparent so that the rounded glass background set
            // on root is the only visible frame.
            notificationDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            try {
                notificationDialog.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {}
            // The dialog takes 88% of the screen width, e.g. (int)(1080 × 0.88) = 950 px, and its
            // height follows the content.
            notificationDialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Exceptions from show() are ignored, so a dialog that cannot attach to the activity
        // window is simply not shown.
        try { notificationDialog.show(); } catch (Exception ignored) {}
    }

    // ========================================================================================
    // MULTIPLE SOUND SELECTION DIALOG (Radio Buttons & Preview)
    // ========================================================================================

    public static void showSoundSelectionDialog(final AppCompatActivity activity, final String targetBaseName, final String prefKeyUri, final String prefKeyTitle, final String defaultRawResName, final String dialogTitleText, final String subTitleText, final int ringtoneType, final boolean isDark, final boolean isLooping) {
        // Shows the chooser for one sound category: a two-row list (built-in default and custom
        // file) with radio marks and tap-to-preview, plus Cancel and Apply. The selection lives in
        // selectedIndex[0] and the playing preview in previewPlayer[0]. The list click handler,
        // the buttons and the dismiss listener all share these, and every path that closes the
        // dialog releases the player.
        if (activity == null || activity.isFinishing()) return;
        final Dialog soundDialog = new Dialog(activity);
        soundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog cannot be cancelled, it closes only through Cancel, Apply or the
        // Custom row, and each of those stops the preview first.
        soundDialog.setCancelable(false);
        soundDialog.setCanceledOnTouchOutside(false);

        final float density = activity.getResources().getDisplayMetrics().density;
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(dialogTitleText);
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvSub = new TextView(activity);
        tvSub.setText(subTitleText);
        tvSub.setTextSize(12);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpSub = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSub.topMargin = (int)(4 * density);
        lpSub.bottomMargin = (int)(12 * density);
        tvSub.setLayoutParams(lpSub);
        root.addView(tvSub);

        // Each row is a map with a display "title" and a "uri". The strings "DEFAULT" and "CUSTOM"
        // are markers that the click handler and Apply compare against, not parseable URIs.
        final java.util.ArrayList<HashMap<String, String>> soundList = new java.util.ArrayList<>();
        HashMap<String, String> defMap = new HashMap<>();
        defMap.put("title", "EvdeDex Default Sound");
        defMap.put("uri", "DEFAULT");
        soundList.add(defMap);

        HashMap<String, String> customMap = new HashMap<>();
        customMap.put("title", "Custom (Select Audio file...)");
        customMap.put("uri", "CUSTOM");
        soundList.add(customMap);

        SharedPreferences soundPrefs = activity.getSharedPreferences("SoundPrefs", android.content.Context.MODE_PRIVATE);
        String savedUri = soundPrefs.getString(prefKeyUri, "DEFAULT");

        // A one-element array so that the adapter and the lambdas, which can only capture final
        // locals, can still change the selection.
        final int[] selectedIndex = {0};
        File customFile = SoundManager.findCustomAudioFile(activity, targetBaseName);
        // The custom row starts selected only when the saved value is "CUSTOM" and a non-empty
        // custom file for this base name exists on disk. A "CUSTOM" preference whose file is
        // missing or empty falls through to the loop below.
        if (customFile != null && customFile.exists() && customFile.length() > 0 && "CUSTOM".equals(savedUri)) {
            selectedIndex[0] = 1;
        } else {
            // The loop looks for a row whose uri equals the saved value, skipping "CUSTOM". A
            // saved "DEFAULT" selects row 0, and any value that matches no row leaves the initial
            // 0, so the default row is marked.
            for (int i = 0; i < soundList.size(); i++) {
                if (soundList.get(i).get("uri").equals(savedUri) && !"CUSTOM".equals(savedUri)) {
                    selectedIndex[0] = i;
                    break;
                }
            }
        }

        // Holds at most one preview player at a time. It is null when nothing is loaded, so every
        // release site checks for null and then sets it back to null.
        final MediaPlayer[] previewPlayer = {null};
        final ListView lvSounds = new ListView(activity);
        // The divider colours have an alpha of 0x15 in front of white or black, giving a faint
        // line on either theme, and the transparent selector hides the default press highlight.
        lvSounds.setDivider(new android.graphics.drawable.ColorDrawable(Color.parseColor(isDark ? "#15FFFFFF" : "#15000000")));
        lvSounds.setDividerHeight((int)(4 * density));
        lvSounds.setSelector(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() { return soundList.size(); }
            @Override
            public Object getItem(int pos) { return soundList.get(pos); }
            @Override
            public long getItemId(int pos) { return pos; }

            @Override
            public View getView(final int pos, View cv, ViewGroup p) {
                SoundViewHolder holder;
                // A null convertView means a new row is built and its holder stored in the tag.
                // Otherwise the tag built earlier is cast back. Both paths then fall through to
                // the shared binding below.
                if (cv == null) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding((int)(12 * density), (int)(10 * density), (int)(12 * density), (int)(10 * density));
                    row.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
                    row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    ImageView ivIcon = new ImageView(activity);
                    ivIcon.setImageDrawable(getMusicNoteVectorDrawable(activity, Color.parseColor("#0070F3")));
                    row.addView(ivIcon, new LinearLayout.LayoutParams((int)(22 * density), (int)(22 * density)));

                    TextView tvName = new TextView(activity);
                    tvName.setTextSize(14);
                    tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    tvName.setPadding((int)(10 * density), 0, 0, 0);
                    tvName.setSingleLine(true);
                    tvName.setEllipsize(TextUtils.TruncateAt.END);
                    // Zero width with weight 1 lets the name fill the space between icon and
                    // radio, and long titles are cut with an ellipsis on one line.
                    LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    tvName.setLayoutParams(tLp);
                    row.addView(tvName);

                    RadioButton rb = new RadioButton(activity);
                    // The radio button is not clickable or focusable, so a tap on the row reaches
                    // the ListView's item click listener, and the check mark is driven only by
                    // selectedIndex during binding.
                    rb.setClickable(false);
                    rb.setFocusable(false);
                    row.addView(rb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    holder = new SoundViewHolder();
                    holder.ivIcon = ivIcon;
                    holder.tvName = tvName;
                    holder.rb = rb;

                    cv = row;
                    cv.setTag(holder);
                } else {
                    holder = (SoundViewHolder) cv.getTag();
                }

                HashMap<String, String> item = soundList.get(pos);
                holder.tvName.setText(item.get("title"));
                holder.tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                // Each bind recomputes the check state from selectedIndex[0], so
                // notifyDataSetChanged() after a tap is enough to move the mark to the new row.
                holder.rb.setChecked(pos == selectedIndex[0]);

                return cv;
            }
        };
        lvSounds.setAdapter(adapter);
        
        // A tap either starts the custom file flow or selects the row and plays it. The selection
        // is only saved when Apply is pressed.
        lvSounds.setOnItemClickListener((parent, view, position, id) -> {
            String soundUriStr = soundList.get(position).get("uri");
            
            // The Custom row releases any preview and closes this chooser before opening the file
            // browser. It does not change selectedIndex, so the chooser is not left on the custom
            // row. The file itself is saved from the preview dialog.
            if ("CUSTOM".equals(soundUriStr)) {
                if (previewPlayer[0] != null) {
                    try {
                        if (previewPlayer[0].isPlaying()) previewPlayer[0].stop();
                        previewPlayer[0].reset();
                        previewPlayer[0].release();
                    } catch (Throwable ignored) {}
                    previewPlayer[0] = null;
                }
                soundDialog.dismiss();
                openMp3FilePicker(activity, targetBaseName, isDark);
                return;
            }

            // The selection and the redraw happen before playback is attempted, so the radio mark
            // moves even when the preview then fails.
            selectedIndex[0] = position;
            adapter.notifyDataSetChanged();

            // Any earlier preview is stopped, reset and released before a new player is made, so
            // taps never leave two sounds playing. Errors while releasing are ignored so that a
            // player in a bad state does not block the new one.
            try {
                if (previewPlayer[0] != null) {
                    try {
                        if (previewPlayer[0].isPlaying()) previewPlayer[0].stop();
                        previewPlayer[0].reset();
                        previewPlayer[0].release();
                    } catch (Throwable ignored) {}
                    previewPlayer[0] = null;
                }
                // If a later step throws, this unprepared player stays in previewPlayer[0] and is
                // released by the next tap or when the dialog closes.
                previewPlayer[0] = new MediaPlayer();
                // With looping (call categories) the preview is tagged as a ringtone. Otherwise it
                // is tagged as an instant communication notification, which affects which system
                // volume stream and audio policy apply.
                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                        .setUsage(isLooping ? android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE : android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                previewPlayer[0].setAudioAttributes(attrs);

                boolean isPrepared = false;
                if ("DEFAULT".equals(soundUriStr)) {
                    // The raw resource is looked up by name at runtime, e.g. "default_chat" in
                    // res/raw. When no resource has that name, resId is 0, nothing is loaded and
                    // isPrepared stays false, so there is no sound.
                    int resId = activity.getResources().getIdentifier(defaultRawResName, "raw", activity.getPackageName());
                    if (resId != 0) {
                        android.content.res.AssetFileDescriptor afd = activity.getResources().openRawResourceFd(resId);
                        if (afd != null) {
                            previewPlayer[0].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            previewPlayer[0].prepare();
                            isPrepared = true;
                        } else {
                            // When no file descriptor is returned, the empty player is released
                            // and replaced by MediaPlayer.create, which returns a player that is
                            // already prepared, or null on failure. isPrepared follows that
                            // result.
                            previewPlayer[0].release();
                            previewPlayer[0] = MediaPlayer.create(activity, resId);
                            isPrepared = (previewPlayer[0] != null);
                        }
                    }
                } else {
                    android.net.Uri targetUri = android.net.Uri.parse(soundUriStr);
                    boolean dataSourceSet = false;
                    try {
                        // A content-resolver file descriptor is tried first, using its start
                        // offset and length so only that slice is read. If it throws or returns
                        // null, the Context/Uri form of setDataSource below is used instead.
                        android.content.res.AssetFileDescriptor afd = activity.getContentResolver().openAssetFileDescriptor(targetUri, "r");
                        if (afd != null) {
                            previewPlayer[0].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            dataSourceSet = true;
                        }
                    } catch (Throwable ignored) {}
                    // This fallback runs only when no descriptor was set. An exception from it or
                    // from prepare() goes to the outer catch and is logged, not shown to the user.
                    if (!dataSourceSet) {
                        previewPlayer[0].setDataSource(activity, targetUri);
                    }
                    previewPlayer[0].prepare();
                    isPrepared = true;
                }
                // The null check covers the MediaPlayer.create path. isPrepared guards against
                // calling start() on a player that was never given data.
                if (previewPlayer[0] != null && isPrepared) {
                    previewPlayer[0].setLooping(isLooping);
                    previewPlayer[0].setVolume(1.0f, 1.0f);
                    previewPlayer[0].start();
                }
            } catch (Throwable t) {
                // Preview failures are only logged at warning level, and the dialog stays open
                // with the tapped row still marked.
                Log.w("SoundDialogHelper", "Preview playback error: " + t.getMessage());
            }
        });
        // The list height is the smaller of 45% of the screen height and 320 dp, so on tall
        // screens the list scrolls inside a bounded area. For example, 2400 px at density 3 gives
        // min(1080, 960) = 960 px.
        int maxListHeight = Math.min((int)(dm.heightPixels * 0.45), (int)(320 * density));
        root.addView(lvSounds, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxListHeight));

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(16 * density), 0, 0);
        
        int btnWidth = (int)(110 * density);
        int btnHeight = (int)(44 * density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        // Cancel releases the preview and closes without writing anything, so the saved sound and
        // any stored custom file stay as they were.
        btnCancel.setOnClickListener(v -> {
            if (previewPlayer[0] != null) {
                try { previewPlayer[0].release(); } catch (Throwable ignored) {}
                previewPlayer[0] = null;
            }
            soundDialog.dismiss();
        });
        LinearLayout.LayoutParams btnLp1 = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        btnLp1.rightMargin = (int)(12 * density);
        btnCancel.setLayoutParams(btnLp1);
        btnRow.addView(btnCancel);

        Button btnApply = new Button(activity);
        btnApply.setText("Apply");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnApply.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnHeight));
        // The player is released before the dialog closes and before any file work, so a looping
        // ringtone preview stops as soon as Apply is pressed.
        btnApply.setOnClickListener(v -> {
            if (previewPlayer[0] != null) {
                try { previewPlayer[0].release(); } catch (Throwable ignored) {}
                previewPlayer[0] = null;
            }
            soundDialog.dismiss();
            // The bounds check protects the get() call. selectedIndex is only set from list
            // positions or the initial 0 or 1, so it is normally within range.
            if (selectedIndex[0] < soundList.size()) {
                HashMap<String, String> selectedItem = soundList.get(selectedIndex[0]);
                String chosenUriStr = selectedItem.get("uri");
                String chosenTitle = selectedItem.get("title");

                // Keep the stored custom file while the custom sound stays selected
                if (!"CUSTOM".equals(chosenUriStr)) {
                    SoundManager.deleteAllCustomAudioFiles(activity, targetBaseName);
                }
                // Choosing the default writes the "DEFAULT" marker and the fixed default title
                // under this category's keys, after the custom file was removed above. When the
                // custom row is still the selection, nothing is written and the current custom
                // sound stays in use.
                if ("DEFAULT".equals(chosenUriStr)) {
                    soundPrefs.edit()
                            .putString(prefKeyUri, "DEFAULT")
                            .putString(prefKeyTitle, "EvdeDex Default Sound")
                            .apply();
                    GlassDialog.showTransientInfo(activity, dialogTitleText + " sound reset to default.");
                } else if (!"CUSTOM".equals(chosenUriStr)) {
                    soundPrefs.edit()
                            .putString(prefKeyUri, chosenUriStr)
                            .putString(prefKeyTitle, chosenTitle)
                            .apply();
                    GlassDialog.showTransientInfo(activity, dialogTitleText + " sound updated: " + chosenTitle);
                }
            }
        });
        btnRow.addView(btnApply);
        root.addView(btnRow);

        // The dismiss listener is a backstop that releases a player still held at dismissal. The
        // buttons and the Custom row set the reference to null before dismissing, so in those
        // paths it finds nothing to release.
        soundDialog.setOnDismissListener(dialog -> {
            if (previewPlayer[0] != null) {
                try { previewPlayer[0].release(); } catch (Throwable ignored) {}
                previewPlayer[0] = null;
            }
        });

        soundDialog.setContentView(root);
        if (soundDialog.getWindow() != null) {
            soundDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            try {
                soundDialog.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {}
            // The chooser uses 90% of the screen width, slightly wider than the menu's 88%, with
            // height following the content up to the capped list.
            soundDialog.getWindow().setLayout((int)(dm.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        try { soundDialog.show(); } catch (Exception ignored) {}
    }

    // ========================================================================================
    // MP3 FILE BROWSER & SELECTION PREVIEW FRAMEWORK
    // ========================================================================================

    public static void openMp3FilePicker(final AppCompatActivity activity, final String targetBaseName, final boolean isDark) {
        // Opens the audio file browser at the root of external storage. One Dialog is created here
        // and handed to renderMp3FileList, which replaces its content on each folder change. Back
        // and outside touches may cancel it, unlike the other dialogs.
        if (activity == null || activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        // The first folder is rendered before show(), so the dialog appears with content. Later
        // navigation calls renderMp3FileList again on the same dialog that is already showing.
        renderMp3FileList(activity, d, android.os.Environment.getExternalStorageDirectory(), targetBaseName, isDark);
        d.show();
    }

    /**
     * Fills dialog d with a listing of dir: a back row, subfolders, and audio files with sizes. It
     * wires taps to go into folders, up to the parent, or on to the preview dialog. Every call
     * builds a whole new view tree and sets it as d's content.
     */
    private static void renderMp3FileList(final AppCompatActivity activity, final Dialog d, final File dir, final String targetBaseName, final boolean isDark) {
        if (activity == null || activity.isFinishing()) return;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(35, 35, 35, 35);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Choose Audio File");
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView pathText = new TextView(activity);
        pathText.setText(dir.getAbsolutePath());
        pathText.setTextColor(Color.CYAN);
        pathText.setTextSize(11);
        root.addView(pathText);

        final ListView fListView = new ListView(activity);
        // fileNames and filesList are parallel lists with the same indexes. The click handler
        // reads the File at the tapped position, so entries must always be added to both together.
        final java.util.ArrayList<String> fileNames = new java.util.ArrayList<>();
        final java.util.ArrayList<File> filesList = new java.util.ArrayList<>();

        // Position 0 is the back entry, and its File slot is null. Both the adapter and the click
        // handler treat position 0 as going up one folder.
        fileNames.add("[.. Go Back]");
        filesList.add(null);

        // listFiles() returns null when the folder cannot be read, and then only the back row is
        // listed.
        File[] files = dir.listFiles();
        if (files != null) {
            // Entries are sorted by lower-cased name, so folders and files are mixed in
            // case-insensitive alphabetical order rather than grouped.
            java.util.Arrays.sort(files, (f1, f2) -> f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()));
            for (File file : files) {
                if (file.isDirectory()) {
                    fileNames.add(file.getName() + "/");
                    filesList.add(file);
                } else {
                    String name = file.getName().toLowerCase();
                    // Only folders and files ending in .mp3, .ogg, .m4a, .wav or .aac are listed,
                    // compared after lower-casing, so "Tone.MP3" is included. Any other file is
                    // left out of both lists.
                    if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".m4a") || name.endsWith(".wav") || name.endsWith(".aac")) {
                        fileNames.add(file.getName());
                        filesList.add(file);
                    }
                }
            }
        }

        fListView.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return fileNames.size(); }
            @Override public Object getItem(int pos) { return fileNames.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override
            public View getView(int pos, View cv, ViewGroup parent) {
                if (cv == null) {
                    LinearLayout lRow = new LinearLayout(activity);
                    lRow.setOrientation(LinearLayout.HORIZONTAL);
                    lRow.setGravity(Gravity.CENTER_VERTICAL);
                    lRow.setPadding(15, 15, 15, 15);

                    ImageView ivIcon = new ImageView(activity);
                    ivIcon.setLayoutParams(new LinearLayout.LayoutParams(80, 80));
                    ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    lRow.addView(ivIcon);

                    LinearLayout textLayout = new LinearLayout(activity);
                    textLayout.setOrientation(LinearLayout.VERTICAL);
                    textLayout.setPadding(20, 0, 0, 0);

                    TextView tName = new TextView(activity);
                    tName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
                    tName.setTextSize(14);
                    tName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    textLayout.addView(tName);

                    TextView tSize = new TextView(activity);
                    tSize.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    tSize.setTextSize(11);
                    textLayout.addView(tSize);

                    lRow.addView(textLayout);
                    cv = lRow;
                    // The row's three child views are kept in an Object array tag, and the binding
                    // code below depends on the order icon, name, size when it casts them back.
                    cv.setTag(new Object[]{ivIcon, tName, tSize});
                }
                Object[] tags = (Object[]) cv.getTag();
                ImageView ivIcon = (ImageView) tags[0];
                TextView tName = (TextView) tags[1];
                TextView tSize = (TextView) tags[2];

                String fName = fileNames.get(pos);
                // Row 0 shows the back label with a revert icon and no size line. Visibility is
                // set on every bind because recycled rows may have been file rows.
                if (pos == 0) {
                    tName.setText(fName);
                    tSize.setVisibility(View.GONE);
                    ivIcon.setImageResource(android.R.drawable.ic_menu_revert);
                } else {
                    File file = filesList.get(pos);
                    if (file != null) {
                        tName.setText(com.evdedex.UIManager.formatFileNameWithExtension(file.getName()));
                        if (file.isDirectory()) {
                            tSize.setVisibility(View.GONE);
                            ivIcon.setImageResource(android.R.drawable.ic_menu_directions);
                        } else {
                            // Sizes are shown both ways. MB has two decimals, and KB uses integer
                            // division, which drops the remainder: 1,572,864 bytes gives "1.50 MB
                            // (1536 KB)".
                            double mb = (double) file.length() / (1024.0 * 1024.0);
                            long kb = file.length() / 1024;
                            tSize.setText("Size: " + String.format(java.util.Locale.US, "%.2f MB (%d KB)", mb, kb));
                            tSize.setVisibility(View.VISIBLE);
                            ivIcon.setImageResource(android.R.drawable.ic_media_play);
                        }
                    }
                }
                return cv;
            }
        });

        // Folder taps re-render the same dialog for the new folder. A file tap hides the browser
        // without dismissing it, so the preview's Cancel can show it again at the same folder.
        fListView.setOnItemClickListener((adapterView, view, pos, id) -> {
            if (pos == 0) {
                // At the top of the file system getParentFile() returns null, and the back row
                // does nothing.
                if (dir.getParentFile() != null) {
                    renderMp3FileList(activity, d, dir.getParentFile(), targetBaseName, isDark);
                }
            } else {
                File selectedFile = filesList.get(pos);
                if (selectedFile != null && selectedFile.isDirectory()) {
                    renderMp3FileList(activity, d, selectedFile, targetBaseName, isDark);
                } else if (selectedFile != null) {
                    // hide() keeps the dialog and its current listing alive. showMp3PreviewDialog
                    // gets the dialog so it can either show it again or dismiss it for good.
                    d.hide();
                    showMp3PreviewDialog(activity, selectedFile, targetBaseName, isDark, d);
                }
            }
        });
        // The list takes weight 1 with zero height, so it fills whatever space the title, path and
        // Cancel button leave in the fixed-height window.
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        root.addView(fListView, lvParams);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCancel.topMargin = 15;
        root.addView(btnCancel, lpCancel);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            try {
                d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {}
            // A fixed 88% × 78% window keeps the dialog the same size as folders with few or many
            // entries are shown. The list scrolls inside it.
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.88), (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.78));
        }
    }

    /**
     * Shows one audio file's name and size with Play/Pause, Cancel and Select. Cancel returns to
     * the hidden browser. Select copies the file into app storage as this category's custom sound,
     * records it in SoundPrefs, and closes both dialogs. player[0] is shared by the three button
     * handlers.
     */
    private static void showMp3PreviewDialog(final AppCompatActivity activity, final File audioFile, final String targetBaseName, final boolean isDark, final Dialog filePickerPicker) {
        if (activity == null || activity.isFinishing()) return;
        final Dialog previewDialog = new Dialog(activity);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This dialog cannot be cancelled, so Cancel and Select are the only ways out. Both
        // release the player and decide what happens to the browser.
        previewDialog.setCancelable(false);
        previewDialog.setCanceledOnTouchOutside(false);

        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(25 * density), (int)(30 * density), (int)(25 * density), (int)(30 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvLogo = new TextView(activity);
        tvLogo.setText("🎵");
        tvLogo.setTextSize(64);
        tvLogo.setGravity(Gravity.CENTER);
        layout.addView(tvLogo);

        TextView tvName = new TextView(activity);
        tvName.setText(audioFile.getName());
        tvName.setTextSize(16);
        tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvName.setGravity(Gravity.CENTER);
        layout.addView(tvName);

        // Uses the same size formatting as the browser rows, e.g. 524,288 bytes gives "0.50 MB
        // (512 KB)".
        double mb = (double) audioFile.length() / (1024.0 * 1024.0);
        long kb = audioFile.length() / 1024;
        TextView tvSize = new TextView(activity);
        tvSize.setText(String.format(java.util.Locale.US, "%.2f MB (%d KB)", mb, kb));
        tvSize.setTextSize(12);
        tvSize.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSize.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sizeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sizeLp.topMargin = (int)(4 * density);
        sizeLp.bottomMargin = (int)(20 * density);
        tvSize.setLayoutParams(sizeLp);
        layout.addView(tvSize);

        // null means no player exists yet. After a pause the paused player stays here, so the next
        // tap resumes it rather than starting again from the beginning.
        final MediaPlayer[] player = {null};
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int btnWidth = (int)(80 * density);
        int btnHeight = (int)(42 * density);

        Button btnPlay = new Button(activity);
        btnPlay.setText("Play");
        btnPlay.setTextColor(Color.WHITE);
        btnPlay.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnPlay.setMinimumWidth(btnWidth);
        // One button toggles: while playing it pauses and shows "Play". Otherwise it creates the
        // player if needed, starts it and shows "Pause". Any failure shows a brief error message
        // and leaves the dialog open.
        btnPlay.setOnClickListener(vPlay -> {
            try {
                // isPlaying() is false after a pause, so the else branch reuses the existing
                // player and start() continues from the paused position.
                if (player[0] != null && player[0].isPlaying()) {
                    player[0].pause();
                    btnPlay.setText("Play");
                } else {
                    if (player[0] == null) {
                        player[0] = new MediaPlayer();
                        android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        player[0].setAudioAttributes(attrs);
                        try (FileInputStream fis = new FileInputStream(audioFile)) {
                            player[0].setDataSource(fis.getFD());
                        }
                        player[0].prepare();
                        // When playback ends, the label is reset, the player released and the
                        // reference cleared, so the next tap builds a new player and plays the
                        // file from the start.
                        player[0].setOnCompletionListener(mp -> {
                            btnPlay.setText("Play");
                            try { mp.release(); } catch (Exception ignored) {}
                            player[0] = null;
                        });
                    }
                    player[0].start();
                    btnPlay.setText("Pause");
                }
            } catch (Exception e) {
                GlassDialog.showTransientInfo(activity, "Error playing preview.");
            }
        });

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setMinimumWidth(btnWidth);
        // Stops and releases any preview, then closes this dialog and shows the hidden browser
        // again at the folder it was left in.
        btnCancel.setOnClickListener(vCancel -> {
            if (player[0] != null) {
                try { player[0].stop(); player[0].release(); } catch (Exception ignored) {}
                player[0] = null;
            }
            previewDialog.dismiss();
            filePickerPicker.show(); // Go back to list
        });

        Button btnSelect = new Button(activity);
        btnSelect.setText("Select");
        btnSelect.setTextColor(Color.WHITE);
        btnSelect.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnSelect.setMinimumWidth(btnWidth);
        // Stops the preview, then stores the file under the category's base name with the source
        // file's extension. On success it records "CUSTOM" in SoundPrefs and closes both dialogs.
        // If anything throws, a failure message is shown and both dialogs stay up.
        btnSelect.setOnClickListener(vSelect -> {
            if (player[0] != null) {
                try { player[0].stop(); player[0].release(); } catch (Exception ignored) {}
                player[0] = null;
            }
            try {
                // The stored extension follows the source file, with .mp3 used when no other
                // listed extension matches. For example, "Song.WAV" is lower-cased to "song.wav"
                // and gets ".wav".
                String name = audioFile.getName().toLowerCase();
                String ext = ".mp3";
                if (name.endsWith(".ogg")) ext = ".ogg";
                else if (name.endsWith(".m4a")) ext = ".m4a";
                else if (name.endsWith(".wav")) ext = ".wav";
                else if (name.endsWith(".aac")) ext = ".aac";

                // Any audio extension is stripped from the base name, so the stored name is always
                // base plus one extension. "custom_chat" with a .ogg source becomes
                // "custom_chat.ogg".
                String cleanBase = targetBaseName.replace(".mp3", "").replace(".ogg", "").replace(".m4a", "").replace(".wav", "").replace(".aac", "").trim();
                String finalFileName = cleanBase + ext;
                File targetFile = new File(activity.getFilesDir(), finalFileName);
                
                // The copy goes to the cache directory first. If that copy throws, the catch block
                // runs before deleteAllCustomAudioFiles, so the previously stored custom file is
                // still in place.
                File stagedFile = new File(activity.getCacheDir(), finalFileName);
                ThemeHelper.copyFile(audioFile, stagedFile);
                // Earlier custom files for this base name are deleted once the new file has been
                // copied, so only one extension per base name remains stored.
                SoundManager.deleteAllCustomAudioFiles(activity, targetBaseName);
                // The staged file is moved into the files directory by rename. If rename fails, it
                // is copied across and the staged copy deleted, so the final file exists either
                // way.
                if (!stagedFile.renameTo(targetFile)) {
                    ThemeHelper.copyFile(stagedFile, targetFile);
                    stagedFile.delete();
                }

                // The keys are rebuilt from the base name, e.g. "custom_chat" gives
                // "custom_chat_uri" and "custom_chat_title". These match the keys the menu passes
                // to the chooser, so the chooser reopens with the custom row selected.
                String prefUriKey = cleanBase + "_uri";
                String prefTitleKey = cleanBase + "_title";
                activity.getSharedPreferences("SoundPrefs", android.content.Context.MODE_PRIVATE).edit()
                        .putString(prefUriKey, "CUSTOM")
                        .putString(prefTitleKey, audioFile.getName())
                        .apply();
                GlassDialog.showTransientInfo(activity, "Custom sound updated: " + audioFile.getName());

                // The browser is dismissed, not just hidden, so the whole pick flow ends. The
                // chooser was already dismissed when the Custom row was tapped, so no settings
                // dialog stays open.
                previewDialog.dismiss();
                filePickerPicker.dismiss();
            } catch (Exception e) {
                GlassDialog.showTransientInfo(activity, "Failed to save custom audio sound.");
            }
        });

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, btnHeight, 1.0f);
        btnLp.setMargins((int)(3 * density), 0, (int)(3 * density), 0);
        btnRow.addView(btnPlay, btnLp);
        btnRow.addView(btnCancel, btnLp);
        btnRow.addView(btnSelect, btnLp);
        layout.addView(btnRow);

        previewDialog.setContentView(layout);
        if (previewDialog.getWindow() != null) {
            previewDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            try {
                previewDialog.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {}
            previewDialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        try { previewDialog.show(); } catch (Exception ignored) {}
    }
}
