package com.evdedex;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The chat's attachment side: the "+" tray (gallery, camera, video chat, documents, several files,
 * emoji, poke, position, peer card), the emoji panel, the one-message auto-destroy timer, the
 * caption prompts and the hand-off to the photo, video and audio editors.
 */
public class ChatMediaMenuManager {

    public interface CaptionCallback {
        void onCaption(String caption);
    }

    private static final int REQ_CAMERA_PHOTO = 110;
    private static final int REQ_EDITOR_RESULT = 119;
    private static final int VIDEO_CHAT_MAX_SECONDS = 30;
    /** Set while the camera permission asked for a chat photo is pending; ChatActivity opens the camera once it is granted. */
    static boolean pendingCameraPhoto = false;

    private static final int[] AUTO_DESTROY_SECONDS = {0, 10, 30, 60, 300, 3600, 86400};
    private static final String[] AUTO_DESTROY_LABELS = {"Off", "10 seconds", "30 seconds", "1 minute", "5 minutes", "1 hour", "24 hours"};

    private static PopupWindow emojiPanel;

    public static void applyDynamicInputBackground(EditText et, Context ctx, int lineCount) {
        if (et == null || ctx == null) return;
        boolean isDark = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;
        int lines = Math.max(1, Math.min(5, lineCount));
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // One line keeps the pill of AppPanels.getPillInputBg; each further line rounds less, from
        // 22 dp at two lines down to 12 dp at five.
        gd.setCornerRadius(lines == 1 ? 1000f : (22f - (lines - 2) * (10f / 3f)) * density);
        if (isDark) {
            gd.setColor(Color.parseColor("#991E293B"));
            gd.setStroke((int) (1.2f * density), Color.parseColor("#33FFFFFF"));
        } else {
            gd.setColor(Color.parseColor("#AD626262"));
            gd.setStroke((int) (1.2f * density), Color.parseColor("#33E2E8F0"));
        }
        et.setBackground(gd);
    }

    // ---------------------------------------------------------------- emoji panel

    public static boolean isEmojiPanelShowing() {
        return emojiPanel != null && emojiPanel.isShowing();
    }

    public static void hideEmojiPanel(ChatActivity activity) {
        if (emojiPanel == null) return;
        PopupWindow panel = emojiPanel;
        emojiPanel = null;
        try {
            if (panel.isShowing()) panel.dismiss();
        } catch (Throwable ignored) {
        }
        if (activity != null && !activity.isDestroyed() && !CustomKeyboardManager.isActiveKeyboardShowing()) {
            activity.restoreChatFooterPosition();
        }
    }

    private static void showEmojiPanel(ChatActivity activity, EditText input) {
        if (activity == null || activity.isFinishing() || input == null) return;
        CustomKeyboardManager.closeActiveKeyboard();
        hideEmojiPanel(activity);
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(isDark ? "#F2121212" : "#F2D1D5DB"));
        float r = 14 * density;
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(bg);
        int pad = (int) (6 * density);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView del = createPanelButton(activity, "⌫", isDark);
        del.setOnClickListener(v -> CustomKeyboardManager.deleteBeforeCursor(input));
        bar.addView(del, new LinearLayout.LayoutParams((int) (52 * density), (int) (34 * density)));
        TextView close = createPanelButton(activity, "✕", isDark);
        close.setOnClickListener(v -> hideEmojiPanel(activity));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams((int) (52 * density), (int) (34 * density));
        closeLp.leftMargin = (int) (6 * density);
        bar.addView(close, closeLp);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = CustomKeyboardManager.createEmojiGrid(activity, isDark, emoji -> {
            input.requestFocus();
            CustomKeyboardManager.insertAtCursor(input, emoji);
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (210 * density)));

        PopupWindow panel = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        panel.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        panel.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        panel.setOutsideTouchable(false);
        View decor = activity.getWindow().getDecorView();
        try {
            panel.showAtLocation(decor, Gravity.BOTTOM | Gravity.START, 0, 0);
        } catch (Throwable t) {
            return;
        }
        emojiPanel = panel;
        input.requestFocus();
        input.setCursorVisible(true);
        root.post(() -> {
            if (emojiPanel != panel) return;
            int overlap = CustomKeyboardManager.navigationBarOverlap(activity, root);
            if (overlap > 0) root.setPadding(pad, pad, pad, pad + overlap);
            root.post(() -> {
                if (emojiPanel == panel) activity.liftChatFooterPosition(root.getHeight());
            });
        });
    }

    private static TextView createPanelButton(Context ctx, String label, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(17f);
        tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(isDark ? "#1E293B" : "#AEB4BE"));
        gd.setCornerRadius(8 * density);
        tv.setBackground(gd);
        return tv;
    }

    // ---------------------------------------------------------------- auto-destroy timer

    public static void showAutoDestroyTimerSelectionDialog(ChatActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        CustomKeyboardManager.closeActiveKeyboard();
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (18 * density));

        TextView title = new TextView(activity);
        title.setText("Auto-Destroy Timer");
        title.setTextSize(17f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(activity);
        sub.setText("Applies to the next message you send, which then deletes itself after the selected time.");
        sub.setTextSize(12.5f);
        sub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = (int) (6 * density);
        subLp.bottomMargin = (int) (12 * density);
        root.addView(sub, subLp);

        int current = activity.getAutoDestroyDurationSeconds();
        for (int i = 0; i < AUTO_DESTROY_SECONDS.length; i++) {
            final int seconds = AUTO_DESTROY_SECONDS[i];
            final String label = AUTO_DESTROY_LABELS[i];
            boolean selected = seconds == current;
            TextView option = new TextView(activity);
            option.setText(selected ? "✓  " + label : label);
            option.setTextSize(15f);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
            option.setTextColor(selected ? Color.parseColor("#0070F3") : (isDark ? Color.WHITE : Color.parseColor("#1F2937")));
            option.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
            option.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            option.setOnClickListener(v -> {
                d.dismiss();
                activity.setAutoDestroyDurationSeconds(seconds);
                GlassDialog.showTransientInfo(activity, seconds > 0
                        ? "Your next message will auto-destroy after " + label + "."
                        : "Auto-destroy is off.");
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * density));
            lp.bottomMargin = (int) (8 * density);
            root.addView(option, lp);
        }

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

    // ---------------------------------------------------------------- "+" tray

    public static void showAddMoreMenu(ChatActivity activity, EditText input) {
        if (activity == null || activity.isFinishing()) return;
        CustomKeyboardManager.closeActiveKeyboard();
        hideEmojiPanel(activity);
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding((int) (14 * density), (int) (18 * density), (int) (14 * density), (int) (18 * density));

        TextView title = new TextView(activity);
        title.setText("Attach & Share");
        title.setTextSize(16f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, (int) (12 * density));
        root.addView(title);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boolean isGroup = activity.isGroupChat();
        addTrayItem(activity, grid, d, "Gallery", resourceIcon(activity, R.drawable.ic_image_vec), () -> pickFromGallery(activity));
        addTrayItem(activity, grid, d, "Camera", MediaPickerHelper.getSelfieCameraVectorIcon(activity, Color.WHITE), () -> launchCameraPhoto(activity));
        addTrayItem(activity, grid, d, "Video Chat", resourceIcon(activity, R.drawable.ic_video_call_vec), () -> startVideoChatRecording(activity));
        addTrayItem(activity, grid, d, "Video", resourceIcon(activity, R.drawable.ic_muse_video_vec), () ->
                UIManager.openFilePicker(activity, "VIDEO", "Select Video", file -> offerPickedFile(activity, file)));
        addTrayItem(activity, grid, d, "Audio", resourceIcon(activity, R.drawable.ic_muse_audio_vec), () ->
                UIManager.openFilePicker(activity, "AUDIO", "Select Audio", file -> offerPickedFile(activity, file)));
        addTrayItem(activity, grid, d, "Document", resourceIcon(activity, R.drawable.ic_doc_vec), () ->
                UIManager.openFilePicker(activity, "DOCUMENT", "Select Document", file -> offerPickedFile(activity, file)));
        addTrayItem(activity, grid, d, "Multiple", MediaPickerHelper.getFolderVectorIcon(activity, Color.WHITE), () ->
                UIManager.openMultiFilePicker(activity, "MEDIA", "Select Files to Send", files -> {
                    if (files == null || files.isEmpty()) return;
                    promptMediaCaption(activity, "Caption for " + files.size() + " file(s)", caption ->
                            activity.transmitMultipleMediaFilesWithCaption(new ArrayList<>(files), caption));
                }));
        addTrayItem(activity, grid, d, "Emoji", resourceIcon(activity, R.drawable.ic_emoji_vec), () -> showEmojiPanel(activity, input));
        if (!isGroup) {
            addTrayItem(activity, grid, d, "Poke", resourceIcon(activity, R.drawable.ic_poke_vec), activity::sendPokeMessage);
            addTrayItem(activity, grid, d, "My Position", resourceIcon(activity, R.drawable.ic_my_position_vec), activity::sendMyPositionMessage);
        }
        addTrayItem(activity, grid, d, "Peer Card", resourceIcon(activity, R.drawable.ic_share_peer_vec), () ->
                ChatActionMenuHelper.showSharePeerFriendDialogFromChatOptions(activity, activity.getLocalRepo(), activity.getMyDeviceId(), activity.targetId));

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.96), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.y = (int) (12 * density) + CustomKeyboardManager.getBottomNavigationInset(activity);
            w.setAttributes(lp);
            try {
                w.setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {
            }
        }
        try {
            d.show();
        } catch (Exception ignored) {
        }
    }

    private static Drawable resourceIcon(Context ctx, int resId) {
        Drawable icon = AppCompatResources.getDrawable(ctx, resId);
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }

    private static void addTrayItem(ChatActivity activity, GridLayout grid, Dialog tray, String label, Drawable icon, Runnable action) {
        float density = activity.getResources().getDisplayMetrics().density;
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(0, (int) (6 * density), 0, (int) (8 * density));
        item.setClickable(true);

        ImageView iv = new ImageView(activity);
        iv.setImageDrawable(icon);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        int ivPad = (int) (13 * density);
        iv.setPadding(ivPad, ivPad, ivPad, ivPad);
        item.addView(iv, new LinearLayout.LayoutParams((int) (52 * density), (int) (52 * density)));

        TextView tv = new TextView(activity);
        tv.setText(label);
        tv.setTextSize(11.5f);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLp.topMargin = (int) (5 * density);
        item.addView(tv, tvLp);

        View.OnClickListener click = v -> {
            tray.dismiss();
            action.run();
        };
        item.setOnClickListener(click);
        iv.setOnClickListener(click);

        GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
        glp.width = 0;
        glp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        grid.addView(item, glp);
    }

    private static void pickFromGallery(ChatActivity activity) {
        UIManager.openFilePicker(activity, "MEDIA", "Select Photo, Video or File", file -> offerPickedFile(activity, file));
    }

    /** Photos, videos and audio get the caption prompt with an Edit option; other files a plain caption. */
    private static void offerPickedFile(ChatActivity activity, File file) {
        if (file == null || !file.exists() || activity.isFinishing()) return;
        int category = MediaPickerHelper.getFileTabCategory(file);
        switch (category) {
            case MediaPickerHelper.TAB_IMAGE:
                promptMediaCaptionWithEditOption(activity, "Photo", file, caption -> activity.transmitFileMsgWithCaption(file, "IMAGE", caption), null);
                break;
            case MediaPickerHelper.TAB_GIF:
            case MediaPickerHelper.TAB_PNG:
                promptMediaCaption(activity, "Add Image Caption", caption -> activity.transmitFileMsgWithCaption(file, "IMAGE", caption));
                break;
            case MediaPickerHelper.TAB_VIDEO:
                promptMediaCaptionWithEditOption(activity, "Video", file, caption -> activity.transmitFileMsgWithCaption(file, "MEDIA", caption), null);
                break;
            case MediaPickerHelper.TAB_AUDIO:
                promptMediaCaptionWithEditOption(activity, "Audio", file, caption -> activity.transmitFileMsgWithCaption(file, "MEDIA", caption), null);
                break;
            default:
                promptMediaCaption(activity, "Add Document Caption", caption -> activity.transmitFileMsgWithCaption(file, "DOCUMENT", caption));
                break;
        }
    }

    /** Camera photo into cacheDir/temp_camera.jpg; ChatActivity reads it back under request 110. */
    static void launchCameraPhoto(ChatActivity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.isRequestingPermission = true;
            ChatActivity.isExternalIntentActive = true;
            pendingCameraPhoto = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PHOTO);
            return;
        }
        try {
            File temp = new File(activity.getCacheDir(), "temp_camera.jpg");
            if (temp.exists()) temp.delete();
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", temp);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ChatActivity.isExternalIntentActive = true;
            MainActivity.isSwitchingActivity = true;
            activity.startActivityForResult(intent, REQ_CAMERA_PHOTO);
        } catch (Throwable t) {
            ChatActivity.isExternalIntentActive = false;
            GlassDialog.showTransientInfo(activity, "Cannot open the camera.");
        }
    }

    private static void startVideoChatRecording(ChatActivity activity) {
        boolean camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean mic = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!camera || !mic) {
            MainActivity.isRequestingPermission = true;
            ChatActivity.isExternalIntentActive = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, CameraRecorder.REQ_VIDEO_CHAT_RECORD);
            return;
        }
        launchVideoChatRecorder(activity);
    }

    public static void launchVideoChatRecorder(ChatActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        CameraRecorder.bukaKameraPerekam(activity, CameraRecorder.REQ_VIDEO_CHAT_RECORD, VIDEO_CHAT_MAX_SECONDS);
    }

    // ---------------------------------------------------------------- caption prompts

    public static void promptMediaCaption(ChatActivity activity, String title, CaptionCallback cb) {
        showCaptionDialog(activity, title, null, cb, null);
    }

    public static void promptMediaCaptionWithEditOption(ChatActivity activity, String label, File file, CaptionCallback cb, Runnable onCancelOrNull) {
        showCaptionDialog(activity, "Send " + (label != null ? label : "Media"), file, cb, onCancelOrNull);
    }

    /**
     * Opens the editor matching the file: the chat canvas for a camera photo or a recorded video
     * chat clip, else the image, video or audio editor for result 119.
     */
    private static void openEditorFor(ChatActivity activity, File file) {
        int category = MediaPickerHelper.getFileTabCategory(file);
        boolean isImage = category == MediaPickerHelper.TAB_IMAGE || category == MediaPickerHelper.TAB_PNG;
        if (isImage && file.getName().startsWith("temp_camera")) {
            ChatPhotoCanvasManager.openPhotoEditor(activity, file, activity.targetId, activity.targetName);
        } else if (isImage) {
            startEditor(activity, ImageEditorCanvasActivity.class, "image_file_path", file);
        } else if (category == MediaPickerHelper.TAB_VIDEO && (file.getName().startsWith("chat_vc_rec_") || file.getName().startsWith("captured_vc_"))) {
            ChatVideoCanvasManager.openVideoEditor(activity, file, true, activity.targetId, activity.targetName);
        } else if (category == MediaPickerHelper.TAB_VIDEO) {
            startEditor(activity, VideoEditorCanvasActivity.class, "video_file_path", file);
        } else if (category == MediaPickerHelper.TAB_AUDIO) {
            startEditor(activity, AudioEditorCanvasActivity.class, "audio_file_path", file);
        }
    }

    /** Starts an editor activity on the file in its chat mode, for result 119. */
    private static void startEditor(ChatActivity activity, Class<?> editor, String pathExtra, File file) {
        Intent intent = new Intent(activity, editor);
        intent.putExtra(pathExtra, file.getAbsolutePath());
        intent.putExtra("from_chat", true);
        ChatActivity.isExternalIntentActive = true;
        MainActivity.isSwitchingActivity = true;
        activity.startActivityForResult(intent, REQ_EDITOR_RESULT);
    }

    private static boolean isEditable(File file) {
        int category = MediaPickerHelper.getFileTabCategory(file);
        return category == MediaPickerHelper.TAB_IMAGE || category == MediaPickerHelper.TAB_PNG
                || category == MediaPickerHelper.TAB_VIDEO || category == MediaPickerHelper.TAB_AUDIO;
    }

    private static void showCaptionDialog(ChatActivity activity, String title, File file, CaptionCallback cb, Runnable onCancel) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        CustomKeyboardManager.closeActiveKeyboard();
        hideEmojiPanel(activity);
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;

        RelativeLayout fullScreenContainer = new RelativeLayout(activity);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (screenW * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(panelLp);
        layout.setOnClickListener(v -> { });
        fullScreenContainer.addView(layout);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title != null ? title : "Add Caption");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        if (file != null) {
            layout.addView(buildPreview(activity, file, isDark, density));
        }

        final EditText etCaption = new EditText(activity);
        etCaption.setHint("Write a caption (optional)...");
        etCaption.setTextSize(14f);
        etCaption.setSingleLine(false);
        etCaption.setMaxLines(5);
        etCaption.setVerticalScrollBarEnabled(true);
        etCaption.setTextColor(Color.WHITE);
        etCaption.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etCaption.setPadding((int) (18 * density), (int) (10 * density), (int) (18 * density), (int) (10 * density));
        applyDynamicInputBackground(etCaption, activity, 1);
        etCaption.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int lines = etCaption.getLineCount();
                applyDynamicInputBackground(etCaption, activity, lines > 0 ? lines : 1);
            }
        });
        CustomKeyboardManager.disableSystemKeyboard(etCaption);
        final CustomKeyboardManager captionKeyboard = new CustomKeyboardManager(activity);
        captionKeyboard.setStickerAllowed(false);
        captionKeyboard.attachToEditText(etCaption, false);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etLp.topMargin = (int) (14 * density);
        etLp.bottomMargin = (int) (16 * density);
        layout.addView(etCaption, etLp);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        int btnHeight = (int) (44 * density);
        Runnable cancel = () -> {
            captionKeyboard.hideKeyboard();
            d.dismiss();
            if (onCancel != null) onCancel.run();
        };

        Button btnCancel = createDialogButton(activity, "Cancel", isDark);
        btnCancel.setOnClickListener(v -> cancel.run());
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(0, btnHeight, 1f));

        if (file != null && isEditable(file)) {
            Button btnEdit = createDialogButton(activity, "Edit", isDark);
            btnEdit.setOnClickListener(v -> {
                captionKeyboard.hideKeyboard();
                d.dismiss();
                openEditorFor(activity, file);
            });
            LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(0, btnHeight, 1f);
            editLp.leftMargin = (int) (10 * density);
            btnRow.addView(btnEdit, editLp);
        }

        Button btnSend = createDialogButton(activity, "Send", isDark);
        btnSend.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnSend.setOnClickListener(v -> {
            captionKeyboard.hideKeyboard();
            d.dismiss();
            if (cb != null) cb.onCaption(ChatTextHelper.toHtmlSafe(etCaption.getText()).trim());
        });
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(0, btnHeight, 1f);
        sendLp.leftMargin = (int) (10 * density);
        btnRow.addView(btnSend, sendLp);
        layout.addView(btnRow);

        fullScreenContainer.setOnClickListener(v -> cancel.run());

        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        try {
            d.show();
        } catch (Exception e) {
            return;
        }
        captionKeyboard.attachToDialog(d, layout);
    }

    private static Button createDialogButton(Context ctx, String text, boolean isDark) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(12f);
        b.setAllCaps(false);
        b.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        return b;
    }

    /** Image or video frame preview, or the file name for audio and other files. */
    private static View buildPreview(ChatActivity activity, File file, boolean isDark, float density) {
        int category = MediaPickerHelper.getFileTabCategory(file);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * density);
        if (category == MediaPickerHelper.TAB_IMAGE || category == MediaPickerHelper.TAB_PNG
                || category == MediaPickerHelper.TAB_GIF || category == MediaPickerHelper.TAB_VIDEO) {
            int maxH = (int) (220 * density);
            ImageView iv = new ImageView(activity);
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight(maxH);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(lp);
            new Thread(() -> {
                Bitmap bmp = null;
                try {
                    if (category == MediaPickerHelper.TAB_VIDEO) {
                        bmp = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                        opts.inSampleSize = UIManager.calculateInSampleSize(opts, 720, 720);
                        opts.inJustDecodeBounds = false;
                        bmp = ChatImageHelper.rotateBitmapIfRequired(BitmapFactory.decodeFile(file.getAbsolutePath(), opts), file);
                    }
                } catch (Throwable ignored) {
                }
                final Bitmap fBmp = bmp;
                if (fBmp != null) activity.runOnUiThread(() -> iv.setImageBitmap(fBmp));
            }).start();
            return iv;
        }
        TextView tv = new TextView(activity);
        tv.setText((category == MediaPickerHelper.TAB_AUDIO ? "♪  " : "") + file.getName() + "  (" + formatSize(file.length()) + ")");
        tv.setTextSize(13f);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tv.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
        int pad = (int) (12 * density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setLayoutParams(lp);
        return tv;
    }

    private static String formatSize(long bytes) {
        if (bytes >= 1024L * 1024L) return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
        return String.format(Locale.US, "%.0f KB", Math.max(1f, bytes / 1024f));
    }
}
