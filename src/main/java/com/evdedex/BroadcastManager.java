/*
 * Lets the user pick friend contacts in a searchable list, write a text or choose files, and send
 * the same content to every picked peer; it also draws a megaphone icon for the entry point.
 * showBroadcastDialog fills a static recipient set, and its Compose button opens
 * showBroadcastComposeDialog. From there, Send moderates the text on a worker thread and hands it
 * to executeBroadcastTextMessageBackground, while the media and document buttons go through a file
 * picker and promptBroadcastCaption into executeBroadcastMediaFilesWithThumbnails. Both send paths
 * save one local chat row per unblocked recipient and push payloads through
 * sendBroadcastPayloadToTargets in batches of 25. The static isBroadcastingInProgress flag is set
 * before work is queued and cleared on the UI thread when it ends, so the compose controls refuse
 * to start a second broadcast meanwhile; the selection is cleared once a broadcast starts.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BroadcastManager {

    private static final String TAG = "BroadcastManager";

    /**
     * Holds the normalized ids of picked friends. Because it is static it outlives each dialog, so
     * reopening the picker shows earlier picks as checked and counted. Checkbox clicks, row taps
     * and Select All change it on the UI thread. The send paths copy it into their own list before
     * work starts, and clearSelectedRecipients empties it once a broadcast begins.
     */
    private static final HashSet<String> selectedBroadcastRecipients = new HashSet<String>();
    /**
     * Runs the text job and the media job off the UI thread; the flag below makes the compose
     * controls refuse to queue a new job while one is marked running.
     */
    private static final ExecutorService broadcastExecutor = Executors.newFixedThreadPool(2);
    /**
     * Set true before a job is queued and set false on the UI thread when the job finishes, fails
     * or is blocked by moderation. Being volatile, each write is visible to every thread that
     * reads it.
     */
    private static volatile boolean isBroadcastingInProgress = false;

    /**
     * Draws a broadcast-speaker icon (megaphone with sound waves).
     */
    public static Drawable getBroadcastVectorDrawable(final android.content.Context ctx, final int iconColor) {
        // Only the stroke width uses density; every shape position is a fraction of the bounds
        // width, so the icon scales with whatever size it is given. The color is fixed at creation
        // because setAlpha and setColorFilter below do nothing.
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new android.graphics.drawable.Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect b = getBounds();
                // Nothing is drawn until the drawable has non-empty bounds, for example before a
                // view lays it out.
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                // The vertical center is lifted by 5 raw pixels, a fixed amount that does not
                // scale with density.
                float cy = b.exactCenterY() - 5f;
                // All offsets are fractions of w, which is 1.2 times the bounds width. For bounds
                // 100 px wide, w is 120: the horn runs from cx - 26.4 to cx + 14.4, and its wide
                // end spans 31.2 px above and below cy.
                float w = b.width() * 1.20f;

                android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                fill.setColor(iconColor);
                fill.setStyle(android.graphics.Paint.Style.FILL);

                // Megaphone horn (trapezoid, pointing right)
                android.graphics.Path horn = new android.graphics.Path();
                // The horn is a trapezoid whose narrow left edge is 0.20 w tall and whose wide
                // right edge is 0.52 w tall.
                horn.moveTo(cx - w * 0.22f, cy - w * 0.10f);
                horn.lineTo(cx + w * 0.12f, cy - w * 0.26f);
                horn.lineTo(cx + w * 0.12f, cy + w * 0.26f);
                horn.lineTo(cx - w * 0.22f, cy + w * 0.10f);
                horn.close();
                canvas.drawPath(horn, fill);

                // Back cap of the horn
                android.graphics.RectF handle = new android.graphics.RectF(
                        cx - w * 0.28f, cy - w * 0.12f,
                        cx - w * 0.18f, cy + w * 0.12f);
                // The cap spans -0.28 w to -0.18 w horizontally, so it overlaps the horn's left
                // edge at -0.22 w and the two read as one solid shape; its corners are rounded by
                // 0.05 w.
                canvas.drawRoundRect(handle, w * 0.05f, w * 0.05f, fill);

                // Handle
                android.graphics.Paint stroke = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                stroke.setStyle(android.graphics.Paint.Style.STROKE);
                // The stroke is 2.4 dp wide, for example 7.2 px at density 3, and its round caps
                // soften the ends of the handle and the arcs.
                stroke.setStrokeWidth(2.4f * density);
                stroke.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                stroke.setColor(iconColor);
                android.graphics.Path neck = new android.graphics.Path();
                neck.moveTo(cx - w * 0.08f, cy + w * 0.12f);
                // The handle starts inside the horn body and slopes down and slightly left to 0.32
                // w below the center.
                neck.lineTo(cx - w * 0.14f, cy + w * 0.32f);
                canvas.drawPath(neck, stroke);

                // Sound waves (right side)
                android.graphics.RectF wave1 = new android.graphics.RectF(
                        cx + w * 0.16f, cy - w * 0.15f,
                        cx + w * 0.24f, cy + w * 0.15f);
                // Android measures angles clockwise from 3 o'clock, so a start of -45 with a 90
                // degree sweep draws an open arc facing right and centered on the horizontal axis;
                // useCenter false leaves out the radii.
                canvas.drawArc(wave1, -45f, 90f, false, stroke);

                android.graphics.RectF wave2 = new android.graphics.RectF(
                        cx + w * 0.24f, cy - w * 0.25f,
                        cx + w * 0.36f, cy + w * 0.25f);
                // The outer wave uses a larger oval and a 100 degree sweep from -50, so it is
                // taller and farther from the horn than the first wave.
                canvas.drawArc(wave2, -50f, 100f, false, stroke);
            }

            // Alpha and color filter requests are ignored, so a tint set on a hosting ImageView
            // has no effect and the icon keeps iconColor.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
            @Override public int getOpacity() {
                // Reported as TRANSLUCENT because only parts of the bounds are painted and the
                // rest stays see-through.
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Opens the recipient picker. The layout has a search pill at the top, a count with Select All
     * below it, Cancel and Compose pinned to the bottom, and the friend list filling the space
     * between header and footer. Only unblocked contacts of type FRIEND are listed, sorted by
     * name, and picks go straight into the static set. Nothing happens if the activity is null or
     * finishing, so no dialog is attached to a dying window.
     */
    public static void showBroadcastDialog(final com.evdedex.MainActivity activity, final LocalRepo localRepo) {
        if (activity == null || activity.isFinishing()) return;

        SyncService.notifyUserInteraction();

        // The theme choice is read from the ThemePrefs preferences; with no stored value the light
        // palette is used.
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        RelativeLayout root = new RelativeLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        // Pixel sizes are dp values times density, truncated by the int cast; at density 2.75 this
        // 8 dp padding becomes 22 px.
        root.setPadding((int)(8 * density), (int)(8 * density), (int)(8 * density), (int)(8 * density));

        LinearLayout searchContainer = new LinearLayout(activity);
        // Generated ids let the header and list below be placed with BELOW and ABOVE rules that
        // refer to them.
        final int searchBoxId = View.generateViewId();
        searchContainer.setId(searchBoxId);
        searchContainer.setOrientation(LinearLayout.HORIZONTAL);
        searchContainer.setGravity(android.view.Gravity.CENTER_VERTICAL);
        searchContainer.setBackground(AppPanels.getPillInputBg(activity, isDark));
        searchContainer.setPadding((int)(8 * density), (int)(8 * density), (int)(8 * density), (int)(8 * density));
        RelativeLayout.LayoutParams searchBoxLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchBoxLp.setMargins((int)(5 * density), (int)(5 * density), (int)(5 * density), (int)(5 * density));
        searchBoxLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        searchContainer.setLayoutParams(searchBoxLp);

        final android.widget.ImageView ivSearchIcon = new android.widget.ImageView(activity);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
        iconLp.leftMargin = (int)(6 * density);
        iconLp.rightMargin = (int)(8 * density);
        ivSearchIcon.setLayoutParams(iconLp);
        ivSearchIcon.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_search));
        ivSearchIcon.setColorFilter(Color.parseColor("#88FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
        searchContainer.addView(ivSearchIcon);

        final EditText etSearch = new EditText(activity);
        etSearch.setHint("Search peer friends...");
        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etSearch.setTextColor(Color.parseColor("#FFFFFF"));
        etSearch.setTextSize(14);
        etSearch.setSingleLine(true);
        etSearch.setBackground(null);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // setImportantForAutofill exists only from API 26 (Android O), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            etSearch.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // Zero width with weight 1 gives the field all the space left between the search icon and
        // the clear button.
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(0, (int)(38 * density), 1);
        etSearch.setLayoutParams(etLp);
        searchContainer.addView(etSearch);

        // Clear button (✕) on the right — hidden while query empty.
        final android.widget.TextView btnClearSearch = new android.widget.TextView(activity);
        btnClearSearch.setText("✕");
        btnClearSearch.setTextSize(16);
        btnClearSearch.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnClearSearch.setTextColor(Color.parseColor("#88FFFFFF"));
        btnClearSearch.setGravity(android.view.Gravity.CENTER);
        // Hidden at start; the search TextWatcher shows it only while the trimmed query is
        // non-empty.
        btnClearSearch.setVisibility(View.GONE);
        btnClearSearch.setClickable(true);
        btnClearSearch.setFocusable(true);
        // Ripple feedback when tapped.
        int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
        // Resolves the theme's borderless ripple. The TypedArray is recycled right after, and if
        // the theme yields no drawable the view keeps its default background.
        android.content.res.TypedArray ta = activity.obtainStyledAttributes(attrs);
        android.graphics.drawable.Drawable selectBg = ta.getDrawable(0);
        ta.recycle();
        if (selectBg != null) btnClearSearch.setBackground(selectBg);
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams((int)(32 * density), (int)(32 * density));
        btnClearSearch.setLayoutParams(clearLp);
        searchContainer.addView(btnClearSearch);

        root.addView(searchContainer);

        // Use the CustomKeyboardManager instead of the system keyboard; it opens on explicit taps.
        CustomKeyboardManager.disableSystemKeyboard(etSearch);
        // The search keyboard has stickers turned off. The system keyboard is disabled on this
        // field, so the touch and click listeners below are what open this one.
        final CustomKeyboardManager searchCustomKeyboard = new CustomKeyboardManager(activity);
        searchCustomKeyboard.setStickerAllowed(false);
        searchCustomKeyboard.attachToEditText(etSearch, false);
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vSearch) {
                if (searchCustomKeyboard != null) searchCustomKeyboard.showKeyboard();
            }
        });
        // On finger-up the field takes focus and the custom keyboard opens; returning false lets
        // the EditText still handle the touch itself, such as placing the cursor.
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View vSearch, android.view.MotionEvent evSearch) {
                if (evSearch.getAction() == android.view.MotionEvent.ACTION_UP) {
                    etSearch.requestFocus();
                    if (searchCustomKeyboard != null) searchCustomKeyboard.showKeyboard();
                }
                return false;
            }
        });
        // Setting empty text fires the TextWatcher, which restores the full list and hides this
        // button again.
        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { etSearch.setText(""); }
        });

        LinearLayout topHeader = new LinearLayout(activity);
        final int headerId = View.generateViewId();
        topHeader.setId(headerId);
        topHeader.setOrientation(LinearLayout.HORIZONTAL);
        topHeader.setGravity(android.view.Gravity.CENTER_VERTICAL);
        topHeader.setPadding((int)(10 * density), (int)(4 * density), (int)(10 * density), (int)(4 * density));
        RelativeLayout.LayoutParams headerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.addRule(RelativeLayout.BELOW, searchBoxId);
        topHeader.setLayoutParams(headerLp);

        final TextView tvSelectedCount = new TextView(activity);
        // The count starts from the static set, so picks from an earlier opening are included.
        tvSelectedCount.setText("Recipients: " + selectedBroadcastRecipients.size() + " selected");
        tvSelectedCount.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvSelectedCount.setTextSize(13.5f);
        tvSelectedCount.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        topHeader.addView(tvSelectedCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // The label starts as Select All even when everything is already picked; the click handler
        // decides what to do from set sizes, not from this text.
        final Button btnSelectAll = new Button(activity);
        btnSelectAll.setText("Select All");
        btnSelectAll.setTextSize(11f);
        btnSelectAll.setTextColor(Color.WHITE);
        btnSelectAll.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams allLp = new LinearLayout.LayoutParams((int)(95 * density), (int)(36 * density));
        btnSelectAll.setLayoutParams(allLp);
        topHeader.addView(btnSelectAll);
        root.addView(topHeader);

        LinearLayout footer = new LinearLayout(activity);
        final int footerId = View.generateViewId();
        footer.setId(footerId);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes Cancel and Compose to the trailing edge of the footer.
        footer.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        // Pin the compose/cancel buttons to the absolute bottom of the dialog.
        footer.setPadding((int)(10 * density), (int)(8 * density), (int)(10 * density), (int)(8 * density));
        RelativeLayout.LayoutParams footerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerLp);

        final Button btnCancelBroadcast = new Button(activity);
        btnCancelBroadcast.setText("Cancel");
        btnCancelBroadcast.setTextColor(Color.WHITE);
        btnCancelBroadcast.setTextSize(12f);
        btnCancelBroadcast.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancelBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams((int)(110 * density), (int)(42 * density));
        cancelLp.rightMargin = (int)(8 * density);
        footer.addView(btnCancelBroadcast, cancelLp);

        final Button btnCompose = new Button(activity);
        btnCompose.setText("Compose");
        btnCompose.setTextColor(Color.WHITE);
        btnCompose.setTextSize(12f);
        btnCompose.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnCompose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams composeLp = new LinearLayout.LayoutParams((int)(130 * density), (int)(42 * density));
        footer.addView(btnCompose, composeLp);
        root.addView(footer);

        final ListView lvContacts = new ListView(activity);
        lvContacts.setDivider(new android.graphics.drawable.ColorDrawable(Color.parseColor("#22FFFFFF")));
        lvContacts.setDividerHeight((int)(1 * density));
        lvContacts.setScrollbarFadingEnabled(true);
        // Zero height with BELOW the header and ABOVE the footer makes the list fill the gap
        // between them at any dialog height; the 6 dp bottom margin keeps it off the buttons.
        RelativeLayout.LayoutParams lvLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lvLp.addRule(RelativeLayout.BELOW, headerId);
        lvLp.addRule(RelativeLayout.ABOVE, footerId);
        lvLp.bottomMargin = (int)(6 * density);
        lvContacts.setLayoutParams(lvLp);

        // The repository may return null, in which case the list stays empty.
        ArrayList<HashMap<String, String>> rawContacts = localRepo.getAllContacts();
        final ArrayList<HashMap<String, String>> masterList = new ArrayList<HashMap<String, String>>();
        if (rawContacts != null) {
            for (HashMap<String, String> c : rawContacts) {
                if ("FRIEND".equals(c.get("type"))) {
                    // A contact is kept only if neither its normalized id nor its stored id is
                    // blocked. The normalized form is the one stored in the item, and so the one
                    // that enters the recipient set.
                    String normId = AppPanels.normalizeId(c.get("id"));
                    if (!localRepo.isPeerBlocked(normId) && !localRepo.isPeerBlocked(c.get("id"))) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("id", normId);
                        // Name and phone are stored encrypted and are decrypted here for display
                        // and search; the name also passes through sanitizeDisplayText. A missing
                        // avatar_version becomes "0", which still yields a cache key below.
                        item.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                        item.put("phone", SecurityHelper.decrypt(c.get("phone")));
                        item.put("avatar_version", c.get("avatar_version") != null ? c.get("avatar_version") : "0");
                        masterList.add(item);
                    }
                }
            }
        }

        // Sorts case-insensitively by name, treating a null name as empty so it sorts first; for
        // example null, "bob", "Alice" sorts as null, "Alice", "bob".
        Collections.sort(masterList, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                String nameA = (a.get("name") != null) ? a.get("name") : "";
                String nameB = (b.get("name") != null) ? b.get("name") : "";
                return nameA.compareToIgnoreCase(nameB);
            }
        });

        // The adapter shows displayedList, a filtered copy that the search watcher rebuilds from
        // masterList; row positions in the listeners index this list, not masterList.
        final ArrayList<HashMap<String, String>> displayedList = new ArrayList<HashMap<String, String>>(masterList);
        final BaseAdapter contactAdapter = new BaseAdapter() {
            @Override public int getCount() { return displayedList.size(); }
            @Override public Object getItem(int i) { return displayedList.get(i); }
            // The id is just the row position, so it changes whenever the filter changes.
            @Override public long getItemId(int i) { return i; }
            @Override
            public View getView(final int pos, View v, ViewGroup p) {
                // Rows are recycled, so every field below, including the checkbox state and its
                // listeners, is set again on each call rather than only on inflation.
                if (v == null) {
                    // Reuse the contact row layout (avatar + name + phone + checkbox).
                    v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                }
                final HashMap<String, String> item = displayedList.get(pos);
                android.widget.TextView tN = (android.widget.TextView) v.findViewById(R.id.tv_contact_name);
                android.widget.TextView tP = (android.widget.TextView) v.findViewById(R.id.tv_contact_phone);
                android.widget.CheckBox cb = (android.widget.CheckBox) v.findViewById(R.id.cb_select_contact);
                android.widget.ImageView ivAvatar = (android.widget.ImageView) v.findViewById(R.id.iv_avatar);

                final String friendId = item.get("id");
                if (tN != null) {
                    tN.setText(item.get("name"));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    tN.setTextSize(16f);
                    tN.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                }
                if (tP != null) {
                    tP.setText(item.get("phone"));
                    tP.setTextSize(13f);
                    tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                }
                if (ivAvatar != null) {
                    // The avatar file and cache key use the lowercased raw id, and the key also
                    // carries avatar_version, so a newer version misses the cache. For example,
                    // raw id ab12 with version 3 uses file avatar_ab12.jpg and key avatar_ab12_3.
                    String rawId = SecurityHelper.getRawStaticUUID(friendId).toLowerCase().trim();
                    File dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                    String avatarVer = item.get("avatar_version");
                    String avatarCacheKey = "avatar_" + rawId + "_" + avatarVer;
                    Bitmap cachedBmp = UIManager.getCachedCircularAvatar(avatarCacheKey, dest);
                    // On a cache miss the row shows the default app icon and hands the view to
                    // downloadAvatar.
                    if (cachedBmp != null) {
                        ivAvatar.setImageBitmap(cachedBmp);
                    } else {
                        ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        AppPanels.downloadAvatar(activity, friendId, ivAvatar);
                    }

                    int status = AppPanels.getPeerActiveStatus(friendId);
                    // Status 1 gives a green ring; any other value gives grey.
                    int colorVal = (status == 1) ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");

                    ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
                    ivAvatar.setPadding((int)(2.5f * density), (int)(2.5f * density), (int)(2.5f * density), (int)(2.5f * density));
                }
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                    // Removing any checked-change listener first keeps setChecked on a recycled
                    // row from running a handler bound to another row; the toggling itself is done
                    // by the click listener below.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(selectedBroadcastRecipients.contains(friendId));
                    // A failure while tinting is swallowed and the box keeps its default tint.
                    try {
                        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
                        int[] colors = new int[]{
                                Color.parseColor(isDark ? "#CCFFFFFF" : "#CC000000"),
                                Color.parseColor("#4B5563")
                        };
                        cb.setButtonTintList(new android.content.res.ColorStateList(states, colors));
                    } catch (Exception ignore) {}
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked is
                    // the new state. The box already shows it, so only the count text needs
                    // refreshing.
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View cView) {
                            SyncService.notifyUserInteraction();
                            boolean isChecked = ((android.widget.CheckBox) cView).isChecked();
                            if (isChecked) {
                                selectedBroadcastRecipients.add(friendId);
                            } else {
                                selectedBroadcastRecipients.remove(friendId);
                            }
                            tvSelectedCount.setText("Recipients: " + selectedBroadcastRecipients.size() + " selected");
                        }
                    });
                }
                return v;
            }
        };
        lvContacts.setAdapter(contactAdapter);
        root.addView(lvContacts);

        // A tap anywhere on the row toggles the same set, then redraws the list so the row's
        // checkbox matches.
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> ad, View view, int pos, long id) {
                SyncService.notifyUserInteraction();
                // Ignores a position past the end of the current filtered list.
                if (pos >= displayedList.size()) return;
                String fId = displayedList.get(pos).get("id");
                if (selectedBroadcastRecipients.contains(fId)) {
                    selectedBroadcastRecipients.remove(fId);
                } else {
                    selectedBroadcastRecipients.add(fId);
                }
                tvSelectedCount.setText("Recipients: " + selectedBroadcastRecipients.size() + " selected");
                contactAdapter.notifyDataSetChanged();
            }
        });

        // Compares sizes only. When the set holds at least as many ids as masterList it is cleared
        // entirely; otherwise every listed friend is added, ignoring the search filter. With 10
        // friends and 3 picked, a tap picks all 10 and relabels the button to Deselect All; a
        // second tap clears them.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncService.notifyUserInteraction();
                if (selectedBroadcastRecipients.size() >= masterList.size()) {
                    selectedBroadcastRecipients.clear();
                    btnSelectAll.setText("Select All");
                } else {
                    for (HashMap<String, String> m : masterList) {
                        selectedBroadcastRecipients.add(m.get("id"));
                    }
                    btnSelectAll.setText("Deselect All");
                }
                tvSelectedCount.setText("Recipients: " + selectedBroadcastRecipients.size() + " selected");
                contactAdapter.notifyDataSetChanged();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                SyncService.notifyUserInteraction();
                // The query is trimmed, lowercased and matched as a substring of the lowercased
                // name or phone; for example " 555 " matches the phone "+1 555 0100". An empty
                // query restores every friend.
                String query = s.toString().trim().toLowerCase();
                btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                displayedList.clear();
                if (query.isEmpty()) {
                    displayedList.addAll(masterList);
                } else {
                    for (HashMap<String, String> item : masterList) {
                        String name = (item.get("name") != null) ? item.get("name").toLowerCase() : "";
                        String phone = (item.get("phone") != null) ? item.get("phone").toLowerCase() : "";
                        if (name.contains(query) || phone.contains(query)) {
                            displayedList.add(item);
                        }
                    }
                }
                contactAdapter.notifyDataSetChanged();
            }
        });

        // Compose refuses while a broadcast is running or nothing is picked. It passes its own
        // button on so the send paths can show Sending... and restore it later.
        btnCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncService.notifyUserInteraction();
                if (isBroadcastingInProgress) {
                    GlassDialog.showTransientInfo(activity, "Broadcasting already in progress, please wait...");
                    return;
                }
                if (selectedBroadcastRecipients.isEmpty()) {
                    GlassDialog.showTransientInfo(activity, "Please select at least one recipient.");
                    return;
                }
                showBroadcastComposeDialog(activity, localRepo, dialog, btnCompose);
            }
        });

        dialog.setContentView(root);
        // A transparent window background lets the glass panel show its own shape; the dialog
        // takes 94% of screen width and 75% of screen height.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.94),
                    (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.75)
            );
        }
        dialog.show();
    }

    /**
     * Empties the shared selection; the send paths call it on the UI thread once a broadcast
     * starts.
     */
    public static void clearSelectedRecipients() {
        selectedBroadcastRecipients.clear();
    }

    /**
     * Receives the caption entered in the full-screen broadcast caption prompt.
     * Dismissing the prompt without sending never invokes it, so nothing is sent.
     */
    private interface BroadcastCaptionCallback {
        void onCaptionReady(String caption);
    }

    /**
     * Shows a centered card with a caption field prefilled from initialCaption, and hands the
     * trimmed HTML of the caption to callback only when Send is pressed. Back presses cannot
     * dismiss it; Cancel and taps on the backdrop close it without calling back. Returns at once
     * if the activity is null or finishing.
     */
    private static void promptBroadcastCaption(final MainActivity activity,
                                      String title,
                                      final CharSequence initialCaption,
                                      final BroadcastCaptionCallback callback) {
        if (activity == null || activity.isFinishing()) return;
        SyncService.notifyUserInteraction();
        // Closes whichever custom keyboard is open, such as the compose card's, before this prompt
        // attaches its own.
        CustomKeyboardManager.closeActiveKeyboard();
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        android.widget.RelativeLayout fullScreenContainer = new android.widget.RelativeLayout(activity);
        fullScreenContainer.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));
        android.widget.RelativeLayout.LayoutParams panelLp = new android.widget.RelativeLayout.LayoutParams(
                (int) (dm.widthPixels * 0.90), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(panelLp);
        fullScreenContainer.addView(layout);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title != null ? title : "Add Caption");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        final EditText etCaption = new EditText(activity);
        etCaption.setHint("Write a caption (optional)...");
        etCaption.setTextSize(14f);
        etCaption.setSingleLine(false);
        etCaption.setMaxLines(5);
        etCaption.setVerticalScrollBarEnabled(true);
        etCaption.setBackground(AppPanels.getPillInputBg(activity, isDark));
        etCaption.setPadding((int) (18 * density), (int) (10 * density), (int) (18 * density), (int) (10 * density));
        // The input background is sized for one line first; the watcher below resizes it as the
        // line count changes, using 1 when getLineCount reports 0.
        ChatMediaMenuManager.applyDynamicInputBackground(etCaption, activity, 1);
        // Prefill with the initial caption, if any.
        if (initialCaption != null && initialCaption.length() > 0) {
            // toString drops any spans, so only the plain text of the prefill is kept.
            etCaption.setText(initialCaption.toString());
        }
        etCaption.setTextColor(Color.WHITE);
        etCaption.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etCaption.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                SyncService.notifyUserInteraction();
                int lines = etCaption.getLineCount();
                ChatMediaMenuManager.applyDynamicInputBackground(etCaption, activity, lines > 0 ? lines : 1);
            }
        });
        // Rich-text actions are optional: any failure while enabling them is ignored and the field
        // stays plain.
        try { com.evdedex.ChatDialogManager.enableRichTextContextActions(activity, etCaption); } catch (Throwable ignore) {}
        // Hide the system keyboard and route input through the custom keyboard.
        CustomKeyboardManager.disableSystemKeyboard(etCaption);
        final CustomKeyboardManager captionKeyboard = new CustomKeyboardManager(activity);
        captionKeyboard.setStickerAllowed(false);
        captionKeyboard.attachToEditText(etCaption, false);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(-1, -2);
        etLp.topMargin = (int) (14 * density);
        etLp.bottomMargin = (int) (16 * density);
        layout.addView(etCaption, etLp);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        int btnWidth = (int) (110 * density);
        int btnHeight = (int) (44 * density);
        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12f);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> {
            captionKeyboard.hideKeyboard();
            d.dismiss();
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnWidth, btnHeight));
        View spacer = new View(activity);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int) (10 * density), 1));
        Button btnSend = new Button(activity);
        btnSend.setText("Send");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setTextSize(12f);
        btnSend.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnSend.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        // Send hides the keyboard and dismisses the prompt before calling back, so the callback
        // runs with the prompt already gone; the caption it receives is HTML from toHtmlSafe,
        // trimmed.
        btnSend.setOnClickListener(v -> {
            captionKeyboard.hideKeyboard();
            d.dismiss();
            if (callback != null) {
                callback.onCaptionReady(ChatTextHelper.toHtmlSafe(etCaption.getText()).trim());
            }
        });
        btnRow.addView(btnSend, new LinearLayout.LayoutParams(btnWidth, btnHeight));
        layout.addView(btnRow);

        // Tap outside the panel to cancel.
        fullScreenContainer.setOnClickListener(vOutside -> {
            captionKeyboard.hideKeyboard();
            d.dismiss();
        });
        layout.setOnClickListener(vCard -> { /* swallow clicks inside the card */ });

        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // -1 is MATCH_PARENT for both sides, so the transparent backdrop covers the screen and
            // catches outside taps.
            d.getWindow().setLayout(-1, -1);
            // Keep the system soft keyboard hidden; the custom keyboard is used instead.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // If show throws, for example because the activity window is gone, the method stops before
        // attaching the keyboard.
        try {
            d.show();
        } catch (Exception e) {
            return;
        }

        // Attach the custom keyboard to the shown dialog.
        try { captionKeyboard.attachToDialog(d, layout); } catch (Throwable ignore) {}
        // After 180 ms the field takes focus and the keyboard opens, but only if the prompt is
        // still showing and the activity is alive, since either may have closed by then.
        etCaption.postDelayed(() -> {
            if (d.isShowing() && !activity.isFinishing()) {
                etCaption.requestFocus();
                captionKeyboard.showKeyboard();
            }
        }, 180L);
    }

    /**
     * Opens the compose card over the recipient picker, which stays open underneath. The card has
     * a message field, tool buttons for formatting, media and documents, and Cancel and Send. Text
     * goes through moderation and HTML conversion on the executor, while files go through the
     * picker and then the caption prompt. Each path copies the recipient set when it starts. The
     * card cannot be closed with back, only by its buttons or a backdrop tap.
     */
    private static void showBroadcastComposeDialog(final com.evdedex.MainActivity activity,
                                                  final LocalRepo localRepo,
                                                  final Dialog parentDialog,
                                                  final Button btnCompose) {
        SyncService.notifyUserInteraction();
        CustomKeyboardManager.closeActiveKeyboard();
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        android.widget.RelativeLayout fullScreenContainer = new android.widget.RelativeLayout(activity);
        fullScreenContainer.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));
        android.widget.RelativeLayout.LayoutParams panelLp = new android.widget.RelativeLayout.LayoutParams(
                (int) (dm.widthPixels * 0.92), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(panelLp);
        fullScreenContainer.addView(layout);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Broadcast Message");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        final EditText etMessage = new EditText(activity);
        etMessage.setHint("Type broadcast message...");
        etMessage.setTextSize(16f);
        etMessage.setSingleLine(false);
        etMessage.setMaxLines(5);
        etMessage.setVerticalScrollBarEnabled(true);
        etMessage.setBackground(AppPanels.getPillInputBg(activity, isDark));
        etMessage.setPadding((int) (18 * density), (int) (10 * density), (int) (18 * density), (int) (10 * density));
        ChatMediaMenuManager.applyDynamicInputBackground(etMessage, activity, 1);
        etMessage.setTextColor(Color.WHITE);
        etMessage.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etMessage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                SyncService.notifyUserInteraction();
                int lines = etMessage.getLineCount();
                ChatMediaMenuManager.applyDynamicInputBackground(etMessage, activity, lines > 0 ? lines : 1);
            }
        });
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(-1, -2);
        etLp.topMargin = (int) (14 * density);
        etLp.bottomMargin = (int) (10 * density);
        layout.addView(etMessage, etLp);

        // Tools row: formatting / media / document icons.
        LinearLayout tools = new LinearLayout(activity);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        // Tool icons are 38 dp circles with 8 dp inner padding and an 8 dp gap after each of the
        // first two.
        int iconBtnSize = (int) (38f * density);
        int innerPad = (int) (8f * density);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(iconBtnSize, iconBtnSize);
        tLp.rightMargin = (int) (8f * density);

        ImageView btnFormat = new ImageView(activity);
        btnFormat.setImageResource(android.R.drawable.ic_menu_manage);
        btnFormat.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        btnFormat.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnFormat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFormat.setPadding(innerPad, innerPad, innerPad, innerPad);
        btnFormat.setLayoutParams(tLp);
        tools.addView(btnFormat);

        ImageView btnMedia = new ImageView(activity);
        btnMedia.setImageResource(android.R.drawable.ic_menu_gallery);
        btnMedia.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        btnMedia.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnMedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnMedia.setPadding(innerPad, innerPad, innerPad, innerPad);
        btnMedia.setLayoutParams(new LinearLayout.LayoutParams(iconBtnSize, iconBtnSize));
        // The margin is set by reading back the params just applied, changing them and writing
        // them again.
        LinearLayout.LayoutParams mediaLp = (LinearLayout.LayoutParams) btnMedia.getLayoutParams();
        mediaLp.rightMargin = (int) (8f * density);
        btnMedia.setLayoutParams(mediaLp);
        tools.addView(btnMedia);

        ImageView btnDoc = new ImageView(activity);
        // Looks up a drawable named ic_doc_vec at run time; getIdentifier returns 0 when none
        // exists, and the stock save icon is used instead.
        int resIdDoc = activity.getResources().getIdentifier("ic_doc_vec", "drawable", activity.getPackageName());
        btnDoc.setImageResource(resIdDoc != 0 ? resIdDoc : android.R.drawable.ic_menu_save);
        btnDoc.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        btnDoc.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnDoc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDoc.setPadding(innerPad, innerPad, innerPad, innerPad);
        btnDoc.setLayoutParams(new LinearLayout.LayoutParams(iconBtnSize, iconBtnSize));
        tools.addView(btnDoc);

        layout.addView(tools, new LinearLayout.LayoutParams(-1, -2));

        // Rich-text context actions and the custom keyboard, as in the chat input.
        try { com.evdedex.ChatDialogManager.enableRichTextContextActions(activity, etMessage); } catch (Throwable ignore) {}
        // Suppress the system keyboard in favour of the custom one.
        CustomKeyboardManager.disableSystemKeyboard(etMessage);
        final CustomKeyboardManager kb = new CustomKeyboardManager(activity);
        kb.setStickerAllowed(false);
        kb.attachToEditText(etMessage, false);

        // Formatting button: operate on current cursor selection or the whole draft when nothing is selected.
        final EditText text = etMessage;
        // Aliases that the lambdas below capture.
        final CustomKeyboardManager manager = kb;
        final Dialog d1 = d;
        btnFormat.setOnClickListener(v -> {
            int start = text.getSelectionStart();
            int end = text.getSelectionEnd();
            // Without a real selection the whole draft is used. Start equal to end (a bare
            // cursor), or both at or below zero (no cursor), widens the range to 0..length. For
            // example, a cursor at 4 in a 10-character draft gives 0..10, while a selection of
            // 2..7 stays as it is.
            if (start == end || (start <= 0 && end <= 0)) {
                start = 0;
                end = text.getText().length();
            }
            // A range that is still empty after widening means the draft is empty, so there is
            // nothing to format.
            if (start == end) {
                GlassDialog.showTransientInfo(activity, "Type or highlight text first to format.");
                return;
            }
            com.evdedex.ChatDialogManager.showFormattingDialog(activity, text, start, end);
        });

        // Media button: open the file picker, then prompt for a caption once files are selected.
        // If the caption popup is dismissed, nothing is sent.
        btnMedia.setOnClickListener(v -> {
            // Refuses while a broadcast runs; the draft's current text becomes the caption
            // prompt's prefill.
            if (isBroadcastingInProgress) return;
            final CharSequence initialCaption = text.getText();
            UIManager.openMultiFilePicker(activity, "BROADCAST_MEDIA", "Select Media to Broadcast...",
                    selectedFiles -> {
                        // An empty or cancelled pick ends here and nothing is sent.
                        if (selectedFiles == null || selectedFiles.isEmpty()) return;
                        // Recipients are copied when the files come back, so later changes to the
                        // shared set do not alter this send.
                        final ArrayList<String> recipients = new ArrayList<String>(selectedBroadcastRecipients);
                        // The prompt builds views, so its creation is posted to the UI thread.
                        activity.runOnUiThread(() -> promptBroadcastCaption(activity, "Broadcast Media Caption", initialCaption,
                                caption -> {
                                    manager.hideKeyboard();
                                    // Sending starts only after a caption is confirmed: the
                                    // compose card closes and the files go to the media
                                    // broadcaster with that caption and the copied recipients.
                                    d1.dismiss();
                                    executeBroadcastMediaFilesWithThumbnails(activity, localRepo, selectedFiles, caption, recipients, btnCompose);
                                }));
                    });
        });

        // Works like the media button apart from the picker key and titles. The broadcaster sorts
        // files by extension either way, so an image picked here still goes out as IMAGE.
        btnDoc.setOnClickListener(v -> {
            if (isBroadcastingInProgress) return;
            final CharSequence initialCaption = text.getText();
            UIManager.openMultiFilePicker(activity, "BROADCAST_DOCUMENT", "Select Document to Broadcast...",
                    selectedFiles -> {
                        if (selectedFiles == null || selectedFiles.isEmpty()) return;
                        final ArrayList<String> recipients = new ArrayList<String>(selectedBroadcastRecipients);
                        activity.runOnUiThread(() -> promptBroadcastCaption(activity, "Broadcast Document Caption", initialCaption,
                                caption -> {
                                    manager.hideKeyboard();
                                    d1.dismiss();
                                    executeBroadcastMediaFilesWithThumbnails(activity, localRepo, selectedFiles, caption, recipients, btnCompose);
                                }));
                    });
        });

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = (int) (16 * density);
        layout.addView(btnRow, rowLp);
        int btnW = (int) (120 * density);
        int btnH = (int) (44 * density);
        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> { manager.hideKeyboard(); d1.dismiss(); });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnW, btnH));

        View sp = new View(activity);
        btnRow.addView(sp, new LinearLayout.LayoutParams((int) (10 * density), 1));

        Button btnSend = new Button(activity);
        btnSend.setText("Send");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnSend.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnSend.setOnClickListener(v -> {
            // This card checks the flag itself, because the compose button's check ran before the
            // card opened.
            if (isBroadcastingInProgress) return;
            final String msgRaw = etMessage.getText().toString();
            // Whitespace-only drafts are refused.
            if (msgRaw.trim().isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please write a message to broadcast.");
                return;
            }
            // Snapshot recipients + keep raw Spanned so styling survives the broadcast; we serialize to HTML when saving.
            final ArrayList<String> recipientsCopy = new ArrayList<String>(selectedBroadcastRecipients);
            // The Editable is kept with its spans so the formatting can be turned into HTML on the
            // worker thread.
            final CharSequence rawCharSequence = etMessage.getText();
            manager.hideKeyboard();
            d1.dismiss();
            // The compose button is disabled and the flag is set before the job is queued, so no
            // button can queue a second job while this one runs.
            btnCompose.setEnabled(false);
            btnCompose.setText("Sending...");
            isBroadcastingInProgress = true;

            broadcastExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Moderation sees the plain string. If it blocks the text,
                        // reportBroadcastBlocked restores the button and explains why, and nothing
                        // is saved or sent.
                        TextModerator.ModerationResult mod = TextModerator.analyzeText(activity, msgRaw);
                        if (mod.isBlocked) {
                            reportBroadcastBlocked(activity, btnCompose, mod);
                            return;
                        }
                        // An EditText's text is an Editable, which is Spanned, so the cast
                        // normally applies; if the HTML comes back null or blank the plain text is
                        // used. The payload is tagged with the [BC_REF]:1||| prefix, so plain text
                        // hello becomes [BC_REF]:1|||hello when the HTML is empty.
                        String msgHtml = ChatTextHelper.toHtmlSafe((rawCharSequence instanceof Spanned) ? (Spanned) rawCharSequence : null);
                        if (msgHtml == null || msgHtml.trim().isEmpty()) msgHtml = msgRaw;
                        String broadcastTaggedPayload = "[BC_REF]:1|||" + msgHtml;
                        executeBroadcastTextMessageBackground(activity, localRepo, broadcastTaggedPayload, recipientsCopy, btnCompose);
                    } catch (Throwable t) {
                        // Any failure in moderation, conversion or sending restores the compose
                        // button and the flag and shows the message.
                        activity.runOnUiThread(() -> {
                            isBroadcastingInProgress = false;
                            btnCompose.setEnabled(true);
                            btnCompose.setText("Compose");
                            GlassDialog.showTransientInfo(activity, "Broadcast failed: " + t.getMessage());
                        });
                    }
                }
            });
        });
        btnRow.addView(btnSend, new LinearLayout.LayoutParams(btnW, btnH));

        // Dismiss the keyboard AND the whole dialog when the user taps outside the panel.
        fullScreenContainer.setOnClickListener(vOutside -> {
            manager.hideKeyboard();
            d1.dismiss();
        });
        layout.setOnClickListener(vCard -> { /* swallow clicks inside the card so they don't propagate to backdrop */ });

        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(-1, -1);
            // Keep the system soft keyboard hidden; the custom keyboard is used instead.
            d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        try {
            d.show();
        } catch (Exception e) {
            return;
        }

        // After show(): attach the custom keyboard to the dialog.
        try { manager.attachToDialog(d, layout); } catch (Throwable ignore) {}
        // As in the caption prompt, focus and keyboard wait 180 ms and are skipped if the card or
        // the activity has gone.
        etMessage.postDelayed(() -> {
            if (d.isShowing() && !activity.isFinishing()) {
                etMessage.requestFocus();
                manager.showKeyboard();
            }
        }, 180L);
    }

    /**
     * Drops null targets and, when a map is given, any target without an entry, which excludes
     * peers skipped as blocked while rows were saved. The rest go out in chunks of 25 ids; for
     * example, 60 targets become three calls with 25, 25 and 10 ids. Each chunk is a new ArrayList
     * built from the subList, not the subList view itself.
     */
    private static void sendBroadcastPayloadToTargets(Context ctx,
                                                     ArrayList<String> targets,
                                                     HashMap<String, Long> localIdsMap,
                                                     String msgType,
                                                     String payload,
                                                     String myLocalIp) {
        if (ctx == null || targets == null || payload == null) return;
        ArrayList<String> sendTargets = new ArrayList<String>();
        for (String target : targets) {
            if (target == null) continue;
            if (localIdsMap != null && !localIdsMap.containsKey(target)) continue;
            sendTargets.add(target);
        }
        if (sendTargets.isEmpty()) return;

        for (int i = 0; i < sendTargets.size(); i += 25) {
            int end = Math.min(i + 25, sendTargets.size());
            ArrayList<String> chunk = new ArrayList<String>(sendTargets.subList(i, end));
            NetworkHelper.sendBatchSystemMsgAESByUuid(ctx, chunk, msgType, payload, localIdsMap, null);
        }
    }

    /** Ends a broadcast that moderation blocked: the button comes back and the user is told why. */
    private static void reportBroadcastBlocked(MainActivity activity, Button button, TextModerator.ModerationResult mod) {
        // Runs on the UI thread because callers are on the worker thread; the notice's callback
        // does nothing.
        activity.runOnUiThread(() -> {
            isBroadcastingInProgress = false;
            if (button != null) {
                button.setEnabled(true);
                button.setText("Compose");
            }
            GlassDialog.show(activity, "Security Notice",
                    "Broadcast Blocked: Prohibited content detected (" + mod.category + ").", null, false, true,
                    (yes, in) -> {});
        });
    }

    /**
     * Runs on the worker thread. It saves one outgoing TEXT row for each recipient that is
     * non-null and not blocked under either id form, keeps each row id in a map, then sends the
     * payload to just those recipients. On success the compose button returns, a notice shows and
     * the conversation list is redrawn. On any throwable the button and flag are reset and an
     * error notice shows instead.
     */
    private static void executeBroadcastTextMessageBackground(final MainActivity activity, final LocalRepo repo,
                                                              final String broadcastPayload, final ArrayList<String> recipients,
                                                              final Button btnSendBroadcast) {
        activity.runOnUiThread(() -> {
            // Clearing here empties the picker for the next broadcast; the recipients list passed
            // in is a separate copy and is not affected.
            clearSelectedRecipients();
            GlassDialog.showTransientInfo(activity, "Broadcasting to " + recipients.size() + " recipient(s)...");
        });

        try {
            String myId = DeviceHelper.getDeviceID(activity);
            String myLocalIp = NetworkHelper.getLocalIpAddress();
            HashMap<String, Long> localIdsMap = new HashMap<String, Long>();

            for (String targetId : recipients) {
                if (targetId == null) continue;
                if (repo != null && repo.isPeerBlocked(targetId)) continue;
                if (repo != null && repo.isPeerBlocked(SecurityHelper.getRawStaticUUID(targetId))) continue;

                long localId = -1;
                if (repo != null) {
                    // The row is saved with an empty attachment path and status 0. Without a
                    // repository the id stays -1, yet the recipient still gets a map entry and is
                    // still sent to.
                    localId = repo.saveChatWithStatus(targetId, myId, "TEXT", broadcastPayload, "", 0);
                }
                localIdsMap.put(targetId, localId);
            }

            sendBroadcastPayloadToTargets(activity, recipients, localIdsMap, "TEXT", broadcastPayload, myLocalIp);

            // Success here means only that the loop and the batch calls returned without throwing.
            activity.runOnUiThread(() -> {
                isBroadcastingInProgress = false;
                if (btnSendBroadcast != null) {
                    btnSendBroadcast.setEnabled(true);
                    btnSendBroadcast.setText("Compose");
                }
                GlassDialog.showTransientInfo(activity, "Broadcast sent successfully!");
                AppPanels.renderConversations(activity, repo);
            });
        } catch (Throwable t) {
            Log.e(TAG, "executeBroadcastTextMessageBackground exception: " + t.getMessage(), t);
            activity.runOnUiThread(() -> {
                isBroadcastingInProgress = false;
                if (btnSendBroadcast != null) {
                    btnSendBroadcast.setEnabled(true);
                    btnSendBroadcast.setText("Compose");
                }
                GlassDialog.showTransientInfo(activity, "Broadcast finished with errors.");
            });
        }
    }


    /**
     * Called on the UI thread from the caption callback. Each file is copied into app storage and
     * sent in up to three payload phases that share one JSON object. Phase 0 is a placeholder
     * without a thumbnail and creates the saved rows. For images and videos, phase 1 adds a
     * thumbnail and phase 2 marks the message ready with the compressed copy; documents and audio
     * go straight from the placeholder to ready. Each later phase updates the rows, is resent, and
     * is followed by a redraw of the conversation list.
     */
    private static void executeBroadcastMediaFilesWithThumbnails(
            final MainActivity activity,
            final LocalRepo repo,
            final ArrayList<File> files,
            final String caption,
            final ArrayList<String> recipients,
            final Button btnSendBroadcast) {
        // With nothing to send or no one to send to, it returns before touching the flag or the
        // button.
        if (activity == null || files == null || files.isEmpty() || recipients == null || recipients.isEmpty()) return;
        // This path does not pass through the text Send handler, so it marks the broadcast as
        // running itself.
        isBroadcastingInProgress = true;
        activity.runOnUiThread(() -> {
            clearSelectedRecipients();
        });
        // The button is changed directly, which is valid because both callers reach this method
        // from the caption callback on the UI thread.
        if (btnSendBroadcast != null) {
            btnSendBroadcast.setEnabled(false);
            btnSendBroadcast.setText("Sending...");
        }
        GlassDialog.showTransientInfo(activity, "Broadcasting media to " + recipients.size() + " recipient(s)...");

        broadcastExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String myId = DeviceHelper.getDeviceID(activity);
                    String myLocalIp = NetworkHelper.getLocalIpAddress();

                    if (caption != null && !caption.trim().isEmpty()) {
                        // The caption is HTML, so it is turned back into plain text before
                        // moderation; a blocked caption stops the whole batch before any file is
                        // copied or sent.
                        TextModerator.ModerationResult mod = TextModerator.analyzeText(activity, android.text.Html.fromHtml(caption).toString());
                        if (mod.isBlocked) {
                            reportBroadcastBlocked(activity, btnSendBroadcast, mod);
                            return;
                        }
                    }
                    // A one-element array lets the UI lambda posted after the loop read a flag
                    // that is set inside the loop.
                    final boolean[] hadErrors = new boolean[] { false };

                    for (File file : files) {
                        // Null or missing files are skipped without counting as errors.
                        if (file == null || !file.exists()) continue;

                        // Step 1: Determine file metadata and active Extension
                        String fName = file.getName();
                        // The extension is the text after the last dot, lowercased; a name with no
                        // dot is treated as jpg and so as an image. For example, Report.PDF gives
                        // pdf and is sent as a DOCUMENT, while notes gives jpg and is sent as an
                        // IMAGE.
                        String extTemp = fName.contains(".") ? fName.substring(fName.lastIndexOf(".") + 1).toLowerCase() : "jpg";

                        boolean isImg = extTemp.endsWith("jpg") || extTemp.endsWith("jpeg") || extTemp.endsWith("png") || extTemp.endsWith("bmp") || extTemp.endsWith("gif") || extTemp.endsWith("webp");
                        boolean isVideo = extTemp.endsWith("mp4") || extTemp.endsWith("3gp") || extTemp.endsWith("mkv") || extTemp.endsWith("webm");
                        boolean isAudio = extTemp.endsWith("mp3") || extTemp.endsWith("wav") || extTemp.endsWith("m4a") || extTemp.endsWith("flac");

                        // Images become IMAGE, video and audio both become MEDIA, and anything
                        // else becomes DOCUMENT; a prefix chosen the same way starts the stored
                        // name.
                        String finalMediaType = isImg ? "IMAGE" : (isVideo || isAudio) ? "MEDIA" : "DOCUMENT";
                        String origPrefix = isImg ? "EvdeDex_Img_" : (isVideo || isAudio) ? "EvdeDex_Med_" : "EvdeDex_Doc_";
                        // The millisecond timestamp keeps names apart when the same file is
                        // broadcast more than once. For example, cat.png becomes
                        // EvdeDex_Img_<millis>_cat.png.
                        String originalName = origPrefix + System.currentTimeMillis() + "_" + file.getName();
                        // The broadcast works on a private copy in the app files directory, named
                        // with an original_ prefix, and every later step uses that copy instead of
                        // the picked file.
                        File internalOriginal = new File(activity.getFilesDir(), "original_" + originalName);
                        // A file that fails from here on is skipped; the remaining files are still sent.
                        try {
                            ThemeHelper.copyFile(file, internalOriginal);
                            // originalFileSize is the copy's size. It fills both size fields until
                            // compression replaces file_size.
                            long originalFileSize = internalOriginal.length();
                            String cleanBase = ChatImageHelper.getCleanFileName(originalName);
                            // The last extension is cut from the cleaned name to form a base. For
                            // a cleaned name x.png the base is x, and the expected compressed name
                            // becomes compressed_x.webp for an image or compressed_x.mp4 for a
                            // video. Documents and audio keep originalName.
                            int dotIdx = cleanBase.lastIndexOf('.');
                            if (dotIdx != -1) cleanBase = cleanBase.substring(0, dotIdx);
                            String compressedFileName = originalName;


                            String thumbBase64 = "";
                            if (isImg) {
                                compressedFileName = "compressed_" + cleanBase + ".webp";
                            } else if (isVideo) {
                                compressedFileName = "compressed_" + cleanBase + ".mp4";
                            }


                            // The placeholder carries both names, an empty thumbnail, the original
                            // size in both size fields and is_ready false. is_video is present
                            // only for media (false for audio), and caption only when it is
                            // non-blank.
                            JSONObject phase0Obj = new JSONObject();
                            phase0Obj.put("original_name", originalName);
                            phase0Obj.put("compressed_name", compressedFileName);
                            phase0Obj.put("thumb_base64", "");
                            phase0Obj.put("file_size", originalFileSize);
                            phase0Obj.put("original_size", originalFileSize);
                            if (isVideo || isAudio) phase0Obj.put("is_video", isVideo);
                            phase0Obj.put("is_ready", false);
                            if (caption != null && !caption.trim().isEmpty()) phase0Obj.put("caption", caption.trim());

                            // Images get [JSON_IMG]:, video and audio get [JSON_MED]:, and others
                            // get [JSON_DOC]:. The full payload reads [BC_REF]:1||| followed by
                            // the prefix and then the JSON text.
                            String jsonPrefix = "[JSON_DOC]:";
                            if (isImg) jsonPrefix = "[JSON_IMG]:";
                            else if (isVideo || isAudio) jsonPrefix = "[JSON_MED]:";
                            else if (finalMediaType.equals("VOICE")) jsonPrefix = "[JSON_VOICE]:";

                            String phase0Payload = "[BC_REF]:1|||" + jsonPrefix + phase0Obj.toString();


                            // A fresh map per file means each file gets its own saved row per
                            // recipient, holding the private copy's path. Null or blocked
                            // recipients get no row and so are not sent to.
                            HashMap<String, Long> localIdsMap = new HashMap<String, Long>();
                            for (String targetId : recipients) {
                                if (targetId == null) continue;
                                if (repo != null && repo.isPeerBlocked(targetId)) continue;
                                if (repo != null && repo.isPeerBlocked(SecurityHelper.getRawStaticUUID(targetId))) continue;
                                long localId = -1;
                                if (repo != null) localId = repo.saveChatWithStatus(targetId, myId, finalMediaType, phase0Payload, internalOriginal.getAbsolutePath(), 0);
                                localIdsMap.put(targetId, localId);
                            }

                            // Push initial placeholder
                            sendBroadcastPayloadToTargets(activity, recipients, localIdsMap, finalMediaType, phase0Payload, myLocalIp);
                            // After the placeholder goes out, the conversation list is redrawn so
                            // the pending item appears.
                            activity.runOnUiThread(() -> AppPanels.renderConversations(activity, repo));

                            // For Documents and Audio: Fast exit path (No background preview compression required)
                            if (!isImg && !isVideo) {
                                // Documents and audio need no preview, so the same JSON is marked
                                // ready at once. Each row is updated and the file is recorded as
                                // local media for each recipient. The final upload step then gets
                                // the private copy, with its original name in every name slot.
                                phase0Obj.put("is_ready", true);
                                String readyPayload = "[BC_REF]:1|||" + jsonPrefix + phase0Obj.toString();
                                for (String targetId : recipients) {
                                    if (!localIdsMap.containsKey(targetId)) continue;
                                    // The containsKey check above keeps the unboxing of get from
                                    // hitting a missing entry.
                                    long lId = localIdsMap.get(targetId);
                                    repo.updateLocalChatPayloadOnly(lId, readyPayload);
                                    repo.recordDownloadedMedia(targetId, originalName, internalOriginal.getAbsolutePath(), finalMediaType, originalFileSize);
                                }
                                activity.runOnUiThread(() -> AppPanels.renderConversations(activity, repo));
                                sendBroadcastPayloadToTargets(activity, recipients, localIdsMap, finalMediaType, readyPayload, myLocalIp);
                                ChatTransmissionManager.broadcastMediaReadyAfterUploadToTargets(activity, repo, myId, recipients, "broadcast", internalOriginal, originalName, originalName, originalName, originalFileSize, originalFileSize, finalMediaType, caption);
                                continue; // Proceed instantly to next attachment in multi-selection loop
                            }


                            if (isImg) {
                                // The thumbnail file is read into a buffer sized from its length
                                // and encoded as Base64 without line breaks. A read failure leaves
                                // the thumbnail empty, and the file still goes on.
                                File thumbFile = ChatImageHelper.compressImageToThumbnail(activity, internalOriginal, cleanBase);
                                if (thumbFile != null && thumbFile.exists()) {
                                    try (java.io.FileInputStream fis = new java.io.FileInputStream(thumbFile)) {
                                        byte[] bytes = new byte[(int) thumbFile.length()];
                                        fis.read(bytes);
                                        thumbBase64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                                    } catch (Exception ignore) {}
                                }
                            } else if (isVideo) {
                                // Videos of 1024 bytes or less get no thumbnail.
                                if (internalOriginal.length() > 1024) {
                                    File thumbFile = new File(activity.getFilesDir(), "thumb_" + cleanBase);
                                    thumbBase64 = com.evdedex.StatusVideoEngine.generateVideoChatThumbnail4k(activity, internalOriginal, thumbFile);
                                }
                            }

                            // Phase 1 resends the same JSON with the thumbnail filled in and
                            // is_ready still false, before compression starts.
                            phase0Obj.put("thumb_base64", thumbBase64);
                            String phase1Payload = "[BC_REF]:1|||" + jsonPrefix + phase0Obj.toString();
                            for (String targetId : recipients) {
                                if (!localIdsMap.containsKey(targetId)) continue;
                                long lId = localIdsMap.get(targetId);
                                repo.updateLocalChatPayloadOnly(lId, phase1Payload);
                            }
                            sendBroadcastPayloadToTargets(activity, recipients, localIdsMap, finalMediaType, phase1Payload, myLocalIp);
                            activity.runOnUiThread(() -> AppPanels.renderConversations(activity, repo));


                            // These default to the private copy, so a failed compression still
                            // ends in a ready message that points at the original.
                            File fileToRegister = internalOriginal;
                            long compressedFileSize = originalFileSize;

                            if (isImg) {
                                // A successful WebP result replaces the file, name, size and
                                // thumbnail; otherwise the defaults above stay.
                                ChatImageHelper.WebpCompressionResult webpRes = ChatImageHelper.compressImageToWebpMax1920(activity, internalOriginal, originalName);
                                if (webpRes != null && webpRes.compressedWebpFile.exists()) {
                                    fileToRegister = webpRes.compressedWebpFile;
                                    compressedFileName = webpRes.cleanCompressedName;
                                    compressedFileSize = webpRes.compressedSize;
                                    thumbBase64 = webpRes.thumbBase64;
                                }
                            } else if (isVideo) {
                                ChatImageHelper.VideoCompressionResult videoRes = ChatImageHelper.compressVideoToAdaptiveQuality(activity, internalOriginal, originalName, false);
                                // A compressed video is used only if it exists and is larger than
                                // 1024 bytes.
                                if (videoRes != null && videoRes.compressedVideoFile.exists() && videoRes.compressedVideoFile.length() > 1024) {
                                    fileToRegister = videoRes.compressedVideoFile;
                                    compressedFileName = videoRes.cleanCompressedName;
                                    compressedFileSize = videoRes.compressedSize;
                                    thumbBase64 = videoRes.thumbBase64;
                                }
                            }


                            // Phase 2 marks the JSON ready with the compressed name and size,
                            // while original_size keeps the copy's size. For example, a 4,000,000
                            // byte photo compressed to 600,000 bytes ends with file_size 600000
                            // and original_size 4000000.
                            phase0Obj.put("thumb_base64", thumbBase64);
                            phase0Obj.put("compressed_name", compressedFileName);
                            phase0Obj.put("file_size", compressedFileSize);
                            phase0Obj.put("is_ready", true);

                            String phase2Payload = "[BC_REF]:1|||" + jsonPrefix + phase0Obj.toString();
                            for (String targetId : recipients) {
                                if (!localIdsMap.containsKey(targetId)) continue;
                                long lId = localIdsMap.get(targetId);
                                repo.updateLocalChatPayloadOnly(lId, phase2Payload);
                                // Each recipient's chat gets both names mapped to their local
                                // paths, and both the compressed and the original file are
                                // recorded as local media.
                                repo.updateAttachmentPath(targetId, compressedFileName, fileToRegister.getAbsolutePath());
                                repo.updateAttachmentPath(targetId, originalName, internalOriginal.getAbsolutePath());
                                repo.recordDownloadedMedia(targetId, compressedFileName, fileToRegister.getAbsolutePath(), finalMediaType, compressedFileSize);
                                repo.recordDownloadedMedia(targetId, originalName, internalOriginal.getAbsolutePath(), finalMediaType, originalFileSize);
                            }
                            sendBroadcastPayloadToTargets(activity, recipients, localIdsMap, finalMediaType, phase2Payload, myLocalIp);
                            activity.runOnUiThread(() -> AppPanels.renderConversations(activity, repo));


                            // Hands the compressed file and both names to the upload-and-ready
                            // step for all recipients.
                            ChatTransmissionManager.broadcastMediaReadyAfterUploadToTargets(activity, repo, myId, recipients, "broadcast", fileToRegister, compressedFileName, originalName, compressedFileName, compressedFileSize, originalFileSize, finalMediaType, caption);
                        } catch (Exception e) {
                            // Skip this file and continue with the next one.
                            Log.e(TAG, "Broadcast of " + file.getName() + " failed: " + e.getMessage(), e);
                            // Marks the batch as having errors; the loop moves on to the next
                            // file.
                            hadErrors[0] = true;
                        }
                    }

                    // Reports the result once the loop ends; skipped files are reported as errors.
                    activity.runOnUiThread(() -> {
                        // Runs once after all files, whether or not some failed. A caption blocked
                        // by moderation returns earlier and is reported by reportBroadcastBlocked
                        // instead.
                        isBroadcastingInProgress = false;
                        if (btnSendBroadcast != null) {
                            btnSendBroadcast.setEnabled(true);
                            btnSendBroadcast.setText("Compose");
                        }
                        GlassDialog.showTransientInfo(activity, hadErrors[0] ? "Broadcast media finished with errors." : "Broadcast media sent successfully!");
                    });

                } catch (Throwable t) {
                    // Reached only for failures outside the per-file try, such as in moderation or
                    // the device id lookup; the button and flag are reset here too.
                    Log.e(TAG, "executeBroadcastMediaFilesWithThumbnails error: " + t.getMessage(), t);
                    activity.runOnUiThread(() -> {
                        isBroadcastingInProgress = false;
                        if (btnSendBroadcast != null) {
                            btnSendBroadcast.setEnabled(true);
                            btnSendBroadcast.setText("Compose");
                        }
                        GlassDialog.showTransientInfo(activity, "Broadcast media finished with errors.");
                    });
                }
            }
        });
    }
}
