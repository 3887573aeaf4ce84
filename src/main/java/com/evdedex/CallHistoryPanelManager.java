/*
 * Builds a call-history panel inside the activity's panel container, plus two dialogs: one shows a
 * single target's calls and the other starts a new call. renderCallHistory takes the accepted
 * groups and friend contacts that have at least one logged call from buildUnifiedCallTargetsList.
 * It shows them in a searchable list, opens showPeerCallHistoryDialog on a tap and enters
 * multi-select mode on a long-press. The static multi-select flag and selected-id set are shared
 * by the panel's adapter and buttons, and each render resets them. showStartCallDialog lists
 * accepted groups and unblocked friends and passes the one chosen target to the voice, video or
 * group-call flow.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * All members are static, so the selection state below is held by the class itself rather than by
 * any one rendered panel, and it carries over from one render to the next unless it is reset.
 */
public class CallHistoryPanelManager {
    /**
     * True while the history panel is in multi-select mode. Adapter rows read it to decide whether
     * to show checkboxes and whether a tap toggles selection or opens the per-peer dialog. A
     * long-press sets it; a render, the close button and a confirmed bulk delete clear it.
     */
    private static boolean isMultiSelectMode = false;
    /**
     * Ids of the rows chosen in multi-select mode. Because it is a set, selecting the same id
     * twice (a long-press and then select-all) keeps one entry, and its size is the count shown in
     * the bulk-delete confirmation.
     */
    private static final HashSet<String> selectedPeerIds = new HashSet<>();

    /**
     * Builds the red oval background for the bulk-delete button with a thin stroke sized in dp;
     * density converts to pixels, so density 3 gives a 3px stroke.
     */
    private static Drawable getRedCircleDrawable(float density) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#EF4444")); // Red
        gd.setStroke((int)(1 * density), Color.parseColor("#33FFFFFF"));
        return gd;
    }

    /**
     * Returns a drawable that strokes two overlapping checkmarks sized from its bounds, so it
     * scales to whatever size the host view gives it. The color and density are captured when it
     * is created, and setAlpha and setColorFilter do nothing, so a filter applied to the drawable
     * leaves its color unchanged.
     */
    private static Drawable getSelectAllIcon(int color, float density) {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // Skips drawing while the bounds are empty, for example before the host view has
                // given the drawable a size.
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // All coordinates are fractions of half the width; height plays no part. For a
                // 40px-wide bounds w is 20, so the first check runs from (cx-9, cy) down to (cx-2,
                // cy+7) and up to (cx+9, cy-7).
                float w = b.width() * 0.5f;
                // Checkmark 1
                Path check1 = new Path();
                check1.moveTo(cx - w * 0.45f, cy);
                check1.lineTo(cx - w * 0.1f, cy + w * 0.35f);
                check1.lineTo(cx + w * 0.45f, cy - w * 0.35f);
                canvas.drawPath(check1, p);
                
                // Checkmark 2 (overlapping, shifted right)
                Path check2 = new Path();
                // The second check has the same vertical extent as the first but starts 0.25w
                // further right, so on a 40px icon it spans from cx-4 to cx+14.
                check2.moveTo(cx - w * 0.2f, cy + w * 0.35f);
                check2.lineTo(cx + w * 0.15f, cy);
                check2.lineTo(cx + w * 0.7f, cy - w * 0.35f);
                canvas.drawPath(check2, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            // Reports TRANSLUCENT because only the strokes are painted and the rest of the bounds
            // stays see-through.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Returns a drawable that strokes a square with a short horizontal bar across its middle,
     * sized from the smaller side of its bounds.
     */
    private static Drawable getUnselectIcon(int color, float density) {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // r is 55% of half the smaller side. For 40x30 bounds r = 15 * 0.55 = 8.25, so the
                // square is 16.5px across and the bar is about 9px long.
                float r = Math.min(b.width(), b.height()) / 2f * 0.55f;
                // Minus sign in a box (Square Minus / Deselect All icon)
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, p);
                canvas.drawLine(cx - r * 0.55f, cy, cx + r * 0.55f, cy, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Returns a drawable outlining a bin: a rim line, a shorter handle line above it, a tapered
     * body hanging from the rim, and two slightly converging inner lines.
     */
    private static Drawable getDeleteIcon(int color, float density) {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.0f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // Width and height scale separately, so the bin stretches to fit non-square
                // bounds. For 40x40 bounds w = 19.2 and h = 22, which puts the rim at cy-7.7 from
                // cx-10.56 to cx+10.56 and the body's bottom at cy+9.9.
                float w = b.width() * 0.48f;
                float h = b.height() * 0.55f;
                // Bin shape
                canvas.drawLine(cx - w * 0.55f, cy - h * 0.35f, cx + w * 0.55f, cy - h * 0.35f, p); // Rim
                canvas.drawLine(cx - w * 0.22f, cy - h * 0.5f, cx + w * 0.22f, cy - h * 0.5f, p); // Handle
                Path body = new Path();
                // The body path is open at the top, where the rim line closes it visually. Its top
                // corners sit at plus or minus 0.4w and its bottom corners at plus or minus 0.3w,
                // which gives the taper.
                body.moveTo(cx - w * 0.4f, cy - h * 0.35f);
                body.lineTo(cx - w * 0.3f, cy + h * 0.45f);
                body.lineTo(cx + w * 0.3f, cy + h * 0.45f);
                body.lineTo(cx + w * 0.4f, cy - h * 0.35f);
                canvas.drawPath(body, p);
                // Interior lines
                canvas.drawLine(cx - w * 0.12f, cy - h * 0.18f, cx - w * 0.10f, cy + h * 0.30f, p);
                canvas.drawLine(cx + w * 0.12f, cy - h * 0.18f, cx + w * 0.10f, cy + h * 0.30f, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Returns a drawable that strokes an X. It is the icon of the close-selection button.
     */
    private static Drawable getCloseIcon(int color, float density) {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.4f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // offset is 45% of half the smaller side, so for 40x40 bounds both strokes run
                // from cx-9 to cx+9 and from cy-9 to cy+9.
                float offset = Math.min(b.width(), b.height()) / 2f * 0.45f;
                // X shape
                canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, p);
                canvas.drawLine(cx + offset, cy - offset, cx - offset, cy + offset, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Rebuilds the call-history panel from the repository on every call and replaces whatever the
     * panel container held. It returns at once for a null or finishing activity; otherwise all
     * view work is posted to the UI thread. Every deletion path calls it again, so the list is
     * rebuilt from the repository after logs change.
     */
    public static void renderCallHistory(MainActivity activity, LocalRepo localRepo) {
        if (activity == null || activity.isFinishing()) return;

        // Reset multi-select mode
        isMultiSelectMode = false;
        selectedPeerIds.clear();

        activity.runOnUiThread(() -> {
            // Removing the existing views first makes repeated renders replace the panel instead
            // of stacking copies. The new root is added only at the end of this block.
            activity.activityPanelContainer.removeAllViews();
            
            // The theme flag comes from the ThemePrefs shared preferences and defaults to light
            // when it is unset. Density converts every dp size below into pixels.
            boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
            float density = activity.getResources().getDisplayMetrics().density;

            RelativeLayout rootLayout = new RelativeLayout(activity);
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.setBackgroundColor(Color.TRANSPARENT);

            // 1. Floating Search Bar
            final LinearLayout searchContainer = new LinearLayout(activity);
            // A generated id is needed because the list is placed with RelativeLayout.BELOW this
            // container.
            searchContainer.setId(View.generateViewId());
            searchContainer.setOrientation(LinearLayout.HORIZONTAL);
            searchContainer.setGravity(Gravity.CENTER_VERTICAL);
            searchContainer.setBackground(AppPanels.getPillInputBg(activity, isDark));
            int sp = (int)(8 * density);
            searchContainer.setPadding(sp, sp, sp, sp);

            RelativeLayout.LayoutParams searchBoxLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int sm = (int)(5 * density);
            // The side and bottom margins are 5dp and the top margin is 10dp; at density 2 that is
            // 10px and 20px.
            searchBoxLp.setMargins(sm, (int)(10 * density), sm, sm);
            searchBoxLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            searchContainer.setLayoutParams(searchBoxLp);

            ImageView ivSearchIcon = new ImageView(activity);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
            iconLp.leftMargin = (int)(6 * density);
            iconLp.rightMargin = (int)(8 * density);
            ivSearchIcon.setLayoutParams(iconLp);
            ivSearchIcon.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_search));
            // SRC_IN recolors the stock search icon to the same translucent white as the hint
            // text.
            ivSearchIcon.setColorFilter(Color.parseColor("#88FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
            searchContainer.addView(ivSearchIcon);

            final EditText etSearch = new EditText(activity);
            etSearch.setHint("Search Peer Friends & Groups...");
            etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
            etSearch.setTextColor(Color.WHITE);
            etSearch.setTextSize(14);
            etSearch.setSingleLine(true);
            etSearch.setBackground(null);
            etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Autofill exclusion exists only from API 26, hence the version check; older devices
            // skip it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                etSearch.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
            // A width of zero with weight 1 gives the field all the space left between the search
            // icon and the clear button.
            LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                0, (int)(38 * density), 1.0f);
            etSearch.setLayoutParams(etLp);
            searchContainer.addView(etSearch);

            final TextView btnClearSearch = new TextView(activity);
            btnClearSearch.setText("✕");
            btnClearSearch.setTextSize(16);
            btnClearSearch.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
            btnClearSearch.setTextColor(Color.parseColor("#88FFFFFF"));
            btnClearSearch.setGravity(Gravity.CENTER);
            // The clear button starts hidden. The text watcher shows it only while the field holds
            // at least one character.
            btnClearSearch.setVisibility(View.GONE);
            btnClearSearch.setClickable(true);
            btnClearSearch.setFocusable(true);
            
            // Reads the theme's borderless ripple and recycles the TypedArray straight after
            // reading. If the theme provides no drawable, the button keeps its default background.
            int[] attrs = new int[]{ android.R.attr.selectableItemBackgroundBorderless };
            android.content.res.TypedArray ta = activity.obtainStyledAttributes(attrs);
            Drawable selectBg = ta.getDrawable(0);
            ta.recycle();
            if (selectBg != null) {
                btnClearSearch.setBackground(selectBg);
            }
            
            LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams((int)(32 * density), (int)(32 * density));
            btnClearSearch.setLayoutParams(clearLp);
            searchContainer.addView(btnClearSearch);

            rootLayout.addView(searchContainer);

            // Attach custom keyboard to search bar
            CustomKeyboardManager.disableSystemKeyboard(etSearch);
            final CustomKeyboardManager searchCustomKeyboard = new CustomKeyboardManager(activity);
            searchCustomKeyboard.setStickerAllowed(false);
            searchCustomKeyboard.attachToEditText(etSearch, false);
            etSearch.setOnClickListener(vSearch -> {
                if (searchCustomKeyboard != null) searchCustomKeyboard.showKeyboard();
            });
            // Returning false lets the EditText still handle the touch itself, such as cursor
            // placement. The listener only adds a focus request and shows the keyboard when the
            // finger lifts.
            etSearch.setOnTouchListener((vSearch, evSearch) -> {
                if (evSearch.getAction() == MotionEvent.ACTION_UP) {
                    etSearch.requestFocus();
                    if (searchCustomKeyboard != null) searchCustomKeyboard.showKeyboard();
                }
                return false;
            });
            // Setting empty text fires the text watcher, which restores the full list and hides
            // this button again.
            btnClearSearch.setOnClickListener(v -> etSearch.setText(""));

            // 2. Call History List Panel
            ListView lvCalls = new ListView(activity);
            lvCalls.setDivider(new ColorDrawable(Color.parseColor("#22FFFFFF")));
            lvCalls.setDividerHeight((int)(1 * density));
            // With clipToPadding off, rows scroll through the bottom padding instead of being cut
            // off at its edge, so the last rows can be scrolled up above the floating action row.
            lvCalls.setClipToPadding(false);
            lvCalls.setPadding(0, 0, 0, (int)(110 * density)); // Leaves space below the floating action row

            RelativeLayout.LayoutParams lvLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lvLp.addRule(RelativeLayout.BELOW, searchContainer.getId());
            lvCalls.setLayoutParams(lvLp);
            rootLayout.addView(lvCalls);

            // Prepare unified contacts and groups list with calls counts
            final ArrayList<HashMap<String, String>> masterList = buildUnifiedCallTargetsList(activity, localRepo);
            final ArrayList<HashMap<String, String>> filteredList = new ArrayList<>(masterList);

            // 3. Horizontal Floating Action Row (Select All, Unselect, Clear Selected, Close)
            final LinearLayout actionRow = new LinearLayout(activity);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            actionRow.setVisibility(View.GONE); // Hidden before long-press multi-select
            // Elevation draws the row above the list, so it floats over rows that scroll beneath
            // it.
            actionRow.setElevation(10 * density);
            
            RelativeLayout.LayoutParams actionRowLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionRowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            actionRowLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            // The row is anchored to the bottom-end corner, 15dp from the end edge and 85dp above
            // the bottom.
            actionRowLp.setMargins(0, 0, (int)(15 * density), (int)(85 * density));
            actionRow.setLayoutParams(actionRowLp);

            int btnDim = (int)(42 * density);
            int btnMargin = (int)(3.5f * density);
            int padBtn = (int)(8 * density);

            // One LayoutParams instance is shared by all four buttons. Each is a 42dp square with
            // 3.5dp side margins, and a change to this object changes every button.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(btnDim, btnDim);
            itemLp.setMargins(btnMargin, 0, btnMargin, 0);

            // Multi-Select Buttons
            ImageView btnSelectAll = new ImageView(activity);
            btnSelectAll.setImageDrawable(ContactPanelManager.getSelectAllVectorDrawable(activity, Color.WHITE));
            btnSelectAll.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
            btnSelectAll.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnSelectAll.setPadding(padBtn, padBtn, padBtn, padBtn);
            btnSelectAll.setLayoutParams(itemLp);
            actionRow.addView(btnSelectAll);

            ImageView btnUnselect = new ImageView(activity);
            btnUnselect.setImageDrawable(ContactPanelManager.getUnselectVectorDrawable(activity, Color.WHITE));
            btnUnselect.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
            btnUnselect.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnUnselect.setPadding(padBtn, padBtn, padBtn, padBtn);
            btnUnselect.setLayoutParams(itemLp);
            actionRow.addView(btnUnselect);

            ImageView btnClearSelected = new ImageView(activity);
            btnClearSelected.setImageDrawable(ContactPanelManager.getDeleteVectorDrawable(activity, Color.WHITE));
            // Only the bulk-delete button gets the red circle background; the other three use the
            // blue 3D circle.
            btnClearSelected.setBackground(getRedCircleDrawable(density));
            btnClearSelected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnClearSelected.setPadding(padBtn, padBtn, padBtn, padBtn);
            btnClearSelected.setLayoutParams(itemLp);
            actionRow.addView(btnClearSelected);

            ImageView btnCloseSelection = new ImageView(activity);
            btnCloseSelection.setImageDrawable(getCloseIcon(Color.WHITE, density));
            btnCloseSelection.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
            btnCloseSelection.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnCloseSelection.setPadding(padBtn, padBtn, padBtn, padBtn);
            btnCloseSelection.setLayoutParams(itemLp);
            actionRow.addView(btnCloseSelection);

            rootLayout.addView(actionRow);

            // Populate ListView using Custom Adapter
            final LinearLayout finalActionRow = actionRow;
            final TextView finalBtnClearSearch = btnClearSearch;
            // The adapter reads filteredList directly, so every change to that list must be
            // followed by notifyDataSetChanged before the ListView shows it. Item ids are simply
            // positions.
            final android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
                @Override
                public int getCount() { return filteredList.size(); }

                @Override
                public Object getItem(int pos) { return filteredList.get(pos); }

                @Override
                public long getItemId(int pos) { return pos; }

                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // A row is inflated from the shared contact item layout only when no
                        // recycled view is passed in. Every field is rebound below because a
                        // recycled row still carries the previous item's state.
                        convertView = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                    }

                    HashMap<String, String> item = filteredList.get(pos);
                    String peerId = item.get("id");
                    String name = item.get("name");
                    // is_group must equal "1" exactly; any other value, including null, is treated
                    // as a contact. A missing call_count counts as 0.
                    boolean isGroup = "1".equals(item.get("is_group"));
                    int callCount = Integer.parseInt(item.get("call_count") != null ? item.get("call_count") : "0");
                    String lastCallTime = item.get("last_call_time");

                    TextView tvName = convertView.findViewById(R.id.tv_contact_name);
                    TextView tvPhone = convertView.findViewById(R.id.tv_contact_phone);
                    ImageView ivAvatar = convertView.findViewById(R.id.iv_avatar);
                    ImageView badgeG = convertView.findViewById(R.id.tv_badge_new);
                    CheckBox cbSelect = convertView.findViewById(R.id.cb_select_contact);

                    if (tvName != null) {
                        tvName.setText(GroupManager.sanitizeDisplayText(name));
                        tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    }

                    if (tvPhone != null) {
                        // With calls, the subtitle shows the count and the formatted last time,
                        // for example "Total: 3 calls • Last: " followed by a local dd/MM/yy HH:mm
                        // stamp. Without calls, groups get a fixed line and contacts a line that
                        // starts with their phone.
                        if (callCount > 0) {
                            String timeStr = formatCallTimestamp(lastCallTime);
                            tvPhone.setText("Total: " + callCount + " calls • Last: " + timeStr);
                            tvPhone.setTextColor(Color.parseColor("#3B82F6"));
                        } else {
                            tvPhone.setText(isGroup ? "Group • No calls yet" : item.get("phone") + " • No calls yet");
                            tvPhone.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                        }
                    }

                    if (badgeG != null) {
                        badgeG.setVisibility(isGroup ? View.VISIBLE : View.GONE);
                        if (isGroup) badgeG.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                    }

                    if (ivAvatar != null) {
                        if (isGroup) {
                            String aPath = item.get("avatar_path");
                            // A group avatar comes from its stored file path. A missing, empty or
                            // undecodable file falls back to the default group avatar, and groups
                            // always get the fixed blue border.
                            File f = (aPath != null && !aPath.isEmpty()) ? new File(aPath) : null;
                            if (f != null && f.exists() && f.length() > 0) {
                                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                                if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                                else ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                            } else {
                                ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                            }
                            ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#005BDB")));
                        } else {
                            // A contact avatar is read from avatar_<raw id>.jpg in the app's files
                            // directory. When the file is absent, the generic icon is shown and a
                            // download is requested for this view.
                            String rawId = SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
                            File f = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                            if (f.exists() && f.length() > 0) {
                                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                                if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                                else ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            } else {
                                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                                AppPanels.downloadAvatar(activity, peerId, ivAvatar);
                            }
                            // The border shows presence: status 1 gives the green border and any
                            // other value gives the gray one.
                            int status = AppPanels.getPeerActiveStatus(peerId);
                            int borderColor = (status == 1) ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");
                            ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, borderColor));
                        }
                        // The padding insets the image so the glowing border background stays
                        // visible around it.
                        int avPad = (int)(3.5f * density);
                        ivAvatar.setPadding(avPad, avPad, avPad, avPad);
                    }

                    // Setup multi-checkbox visibility and selections
                    if (cbSelect != null) {
                        cbSelect.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
                        // Removes any checked-change listener left on a recycled checkbox before
                        // setChecked. Restoring the checked state from selectedPeerIds therefore
                        // cannot trigger a stale callback.
                        cbSelect.setOnCheckedChangeListener(null);
                        cbSelect.setChecked(selectedPeerIds.contains(peerId));
                        
                        // Tinting is wrapped so that a failure leaves the checkbox with its
                        // default tint instead of breaking the row.
                        try {
                            int[][] states = new int[][]{
                                new int[]{ android.R.attr.state_checked },
                                new int[]{ -android.R.attr.state_checked }
                            };
                            int[] colors = new int[]{
                                Color.parseColor(isDark ? "#CCFFFFFF" : "#CC000000"),
                                Color.parseColor("#4B5563")
                            };
                            cbSelect.setButtonTintList(new ColorStateList(states, colors));
                        } catch (Exception ignored) {}

                        // A click on the checkbox itself updates the set without a refresh,
                        // because the checkbox already shows its new state. A tap elsewhere on the
                        // row toggles the id and then calls notifyDataSetChanged.
                        cbSelect.setOnClickListener(vCb -> {
                            boolean isChecked = ((CheckBox)vCb).isChecked();
                            if (isChecked) {
                                selectedPeerIds.add(peerId);
                            } else {
                                selectedPeerIds.remove(peerId);
                            }
                        });
                    }

                    // In multi-select mode a tap toggles this row's id. Otherwise it opens the
                    // per-peer history dialog with the name, group flag, theme and density
                    // captured when the row was bound.
                    convertView.setOnClickListener(vClick -> {
                        if (isMultiSelectMode) {
                            if (selectedPeerIds.contains(peerId)) {
                                selectedPeerIds.remove(peerId);
                            } else {
                                selectedPeerIds.add(peerId);
                            }
                            notifyDataSetChanged();
                        } else {
                            // Tap to view the call history for this specific peer or group
                            showPeerCallHistoryDialog(activity, localRepo, peerId, name, isGroup, isDark, density);
                        }
                    });

                    // A long-press acts only outside multi-select mode: it turns the mode on,
                    // shows the action row and selects the pressed row. Returning true consumes
                    // the event, so a click does not fire as well.
                    convertView.setOnLongClickListener(vLong -> {
                        if (!isMultiSelectMode) {
                            isMultiSelectMode = true;
                            finalActionRow.setVisibility(View.VISIBLE);
                            selectedPeerIds.add(peerId);
                            notifyDataSetChanged();
                        }
                        return true;
                    });

                    return convertView;
                }
            };
            lvCalls.setAdapter(adapter);

            // 4. Realtime Filter Interaction
            etSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(android.text.Editable s) {
                    // Visibility uses the raw length, so a field holding only spaces shows the
                    // clear button while the trimmed, empty query lists everything.
                    finalBtnClearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                    // The query is trimmed and lowercased, then matched as a substring of the name
                    // or phone. Group rows carry the phone text "Group Chat", so a query such as
                    // "chat" keeps every group. A blank query restores the whole master list.
                    String query = s.toString().trim().toLowerCase();
                    filteredList.clear();
                    if (query.isEmpty()) {
                        filteredList.addAll(masterList);
                    } else {
                        for (HashMap<String, String> item : masterList) {
                            String name = (item.get("name") != null) ? item.get("name").toLowerCase() : "";
                            String phone = (item.get("phone") != null) ? item.get("phone").toLowerCase() : "";
                            if (name.contains(query) || phone.contains(query)) {
                                filteredList.add(item);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // 5. Operation Bindings
            btnSelectAll.setOnClickListener(v -> {
                for (HashMap<String, String> item : filteredList) {
                    selectedPeerIds.add(item.get("id"));
                }
                adapter.notifyDataSetChanged();
            });

            // Unselect clears every selection, including ids hidden by the current filter, but
            // keeps multi-select mode and the action row.
            btnUnselect.setOnClickListener(v -> {
                selectedPeerIds.clear();
                adapter.notifyDataSetChanged();
            });

            // Close leaves multi-select mode completely: selections are dropped, the action row is
            // hidden, and the refresh hides the checkboxes.
            btnCloseSelection.setOnClickListener(v -> {
                isMultiSelectMode = false;
                selectedPeerIds.clear();
                finalActionRow.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            });

            btnClearSelected.setOnClickListener(v -> {
                // An empty selection only shows a short notice. Otherwise the confirmation takes
                // its count from the set, so two selected rows give "2 selected
                // contact(s)/group(s)".
                if (selectedPeerIds.isEmpty()) {
                    GlassDialog.showTransientInfo(activity, "No targets selected to clear.");
                    return;
                }
                String msg = "Are you sure you want to delete call history for " + selectedPeerIds.size() + " selected contact(s)/group(s)?";
                GlassDialog.show(activity, "Clear Call History", msg, null, false, false, (confirmed, input) -> {
                    if (confirmed) {
                        // The set is copied into a list before the deletion call. State is then
                        // reset and the whole panel is rendered again from the repository.
                        ArrayList<String> targets = new ArrayList<>(selectedPeerIds);
                        localRepo.deleteMultipleCallLogs(targets);
                        isMultiSelectMode = false;
                        selectedPeerIds.clear();
                        finalActionRow.setVisibility(View.GONE);
                        renderCallHistory(activity, localRepo);
                    }
                });
            });

            // The finished root is attached last, after every listener has been bound.
            activity.activityPanelContainer.addView(rootLayout);
        });
    }

    /**
     * Returns one row map for each accepted group and each FRIEND contact whose call summary shows
     * at least one call; targets with no summary or zero calls are left out. Each map holds id,
     * name, phone, is_group, avatar_path, call_count and last_call_time as strings, the keys the
     * panel adapter and filter read.
     */
    private static ArrayList<HashMap<String, String>> buildUnifiedCallTargetsList(Context ctx, LocalRepo repo) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // The summary lookups use lowercased, trimmed ids as keys, so both loops normalise their
        // ids the same way before looking them up.
        HashMap<String, HashMap<String, Object>> callSummaryMap = repo.getCallSummaryMap();

        ArrayList<HashMap<String, String>> groups = repo.getAllGroups();
        if (groups != null) {
            for (HashMap<String, String> g : groups) {
                // Only groups whose status equals ACCEPTED, ignoring case, are considered.
                if ("ACCEPTED".equalsIgnoreCase(g.get("status"))) {
                    String gId = g.get("group_id");
                    HashMap<String, Object> summary = callSummaryMap.get(gId.toLowerCase().trim());
                    // total_calls is read through Number, so any boxed numeric type works.
                    // last_time is stored as text through String.valueOf.
                    int callCount = (summary != null) ? ((Number)summary.get("total_calls")).intValue() : 0;
                    if (callCount > 0) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("id", gId);
                        item.put("name", GroupManager.sanitizeDisplayText(g.get("name")));
                        item.put("phone", "Group Chat");
                        item.put("is_group", "1");
                        item.put("avatar_path", g.get("avatar_path"));
                        item.put("call_count", String.valueOf(callCount));
                        item.put("last_call_time", String.valueOf(summary.get("last_time")));
                        list.add(item);
                    }
                }
            }
        }

        ArrayList<HashMap<String, String>> contacts = repo.getAllContacts();
        if (contacts != null) {
            for (HashMap<String, String> c : contacts) {
                if ("FRIEND".equals(c.get("type"))) {
                    String pId = c.get("id");
                    // The normalised id becomes the row id used for selection, deletion and calls.
                    // The summary key is the raw static UUID derived from that id.
                    String normId = AppPanels.normalizeId(pId);
                    HashMap<String, Object> summary = callSummaryMap.get(SecurityHelper.getRawStaticUUID(normId).toLowerCase().trim());
                    int callCount = (summary != null) ? ((Number)summary.get("total_calls")).intValue() : 0;
                    if (callCount > 0) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("id", normId);
                        // Name and phone are stored encrypted in the contact row and are decrypted
                        // here before display and search.
                        item.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                        item.put("phone", SecurityHelper.decrypt(c.get("phone")));
                        item.put("is_group", "0");
                        item.put("avatar_path", "");
                        item.put("call_count", String.valueOf(callCount));
                        item.put("last_call_time", String.valueOf(summary.get("last_time")));
                        list.add(item);
                    }
                }
            }
        }

        try {
            // Groups come before contacts, and each kind is ordered by trimmed name ignoring case,
            // so a group "Zulu" sorts ahead of a contact "alpha". A null name sorts as empty, and
            // any exception thrown while sorting is swallowed, returning the list as it then
            // stands.
            Collections.sort(list, (a, b) -> {
                boolean ga = "1".equals(a.get("is_group"));
                boolean gb = "1".equals(b.get("is_group"));
                if (ga != gb) return ga ? -1 : 1;
                String na = a.get("name") != null ? a.get("name").trim() : "";
                String nb = b.get("name") != null ? b.get("name").trim() : "";
                return na.compareToIgnoreCase(nb);
            });
        } catch (Throwable ignored) {}

        return list;
    }

    /**
     * Shows a dialog listing every call log stored for one peer or group, with buttons to call
     * again by voice or video, clear that target's logs, or close. Logs are fetched once when the
     * dialog opens and are not reloaded while it is open.
     */
    private static void showPeerCallHistoryDialog(final MainActivity activity, final LocalRepo localRepo, final String peerId, final String name, final boolean isGroup, final boolean isDark, final float density) {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        // Title
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(GroupManager.sanitizeDisplayText(name));
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        // Subtitle Sub-header
        TextView tvSub = new TextView(activity);
        tvSub.setText(isGroup ? "Group Call History" : "Peer Call History");
        tvSub.setTextSize(12);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.bottomMargin = (int)(12 * density);
        tvSub.setLayoutParams(subLp);
        root.addView(tvSub);

        // Filtered logs from localRepo
        final ArrayList<HashMap<String, Object>> logs = localRepo.getCallLogsForPeer(peerId);

        ListView lvLogs = new ListView(activity);
        lvLogs.setDivider(null);
        lvLogs.setDividerHeight(0);

        android.widget.BaseAdapter logAdapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return logs.size(); }
            @Override public Object getItem(int pos) { return logs.get(pos); }
            @Override public long getItemId(int pos) { return pos; }

            // A row is built in code on first use: child 0 is the icon, and child 1 is a vertical
            // column holding the type label and then the time label. Rebinding finds these views
            // by child index, not by the generated ids, so the addView order must stay as it is.
            @Override
            public View getView(int pos, View v, ViewGroup p) {
                if (v == null) {
                    v = new LinearLayout(activity);
                    ((LinearLayout) v).setOrientation(LinearLayout.HORIZONTAL);
                    v.setPadding((int)(8 * density), (int)(6 * density), (int)(8 * density), (int)(6 * density));
                    v.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = (int)(4 * density);
                    v.setLayoutParams(lp);

                    ImageView ivIcon = new ImageView(activity);
                    ivIcon.setId(View.generateViewId());
                    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
                    iconLp.gravity = Gravity.CENTER_VERTICAL;
                    iconLp.rightMargin = (int)(10 * density);
                    ivIcon.setLayoutParams(iconLp);
                    ((LinearLayout) v).addView(ivIcon);

                    LinearLayout textCol = new LinearLayout(activity);
                    textCol.setOrientation(LinearLayout.VERTICAL);
                    textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    TextView tvType = new TextView(activity);
                    tvType.setId(View.generateViewId());
                    tvType.setTextSize(13);
                    tvType.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                    textCol.addView(tvType);

                    TextView tvTime = new TextView(activity);
                    tvTime.setId(View.generateViewId());
                    tvTime.setTextSize(11);
                    textCol.addView(tvTime);

                    ((LinearLayout) v).addView(textCol);
                }

                HashMap<String, Object> logItem = logs.get(pos);
                String cType = (String) logItem.get("call_type");
                String dir = (String) logItem.get("direction");
                int dur = (Integer) logItem.get("duration_sec");
                String cTime = (String) logItem.get("created_at");

                LinearLayout row = (LinearLayout) v;
                ImageView ivIcon = (ImageView) row.getChildAt(0);
                LinearLayout textCol = (LinearLayout) row.getChildAt(1);
                TextView tvType = (TextView) textCol.getChildAt(0);
                TextView tvTime = (TextView) textCol.getChildAt(1);

                boolean isVoice = "VOICE".equalsIgnoreCase(cType);

                if (ivIcon != null) {
                    // Missed calls are red and all others green. Voice calls use the call-history
                    // vector in that color; video calls use the info icon, which does not take the
                    // color.
                    int iconColor = "MISSED".equalsIgnoreCase(dir) ? Color.parseColor("#EF4444") : Color.parseColor("#10B981");
                    Drawable d;
                    if (isVoice) {
                        d = AppPanels.getCallHistoryVectorDrawable(activity, iconColor);
                    } else {
                        d = GlassDialog.getCustomProgrammaticInfoIcon(activity); // icon for video calls
                    }
                    ivIcon.setImageDrawable(d);
                }

                if (tvType != null) {
                    // MISSED maps to "Missed Call", INCOMING to "Incoming Call", and any other
                    // direction, including null, to "Outgoing Call". A call_type other than VOICE
                    // is labelled Video.
                    String dirLabel = "MISSED".equalsIgnoreCase(dir) ? "Missed Call" : ("INCOMING".equalsIgnoreCase(dir) ? "Incoming Call" : "Outgoing Call");
                    tvType.setText((isVoice ? "Voice " : "Video ") + dirLabel);
                    tvType.setTextColor("MISSED".equalsIgnoreCase(dir) ? Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.parseColor("#0F172A")));
                }

                if (tvTime != null) {
                    // The duration is split into minutes and seconds, so 125 seconds gives 02:05.
                    // Past 99 minutes the minutes simply print more digits. Missed calls show only
                    // the time, with no duration.
                    int m = dur / 60;
                    int s = dur % 60;
                    String durStr = String.format(java.util.Locale.US, "%02d:%02d", m, s);
                    tvTime.setText(formatCallTimestamp(cTime) + ("MISSED".equalsIgnoreCase(dir) ? "" : " • " + durStr));
                    tvTime.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                }

                return v;
            }
        };
        lvLogs.setAdapter(logAdapter);
        // The log list has a fixed 180dp height and scrolls inside the dialog instead of making it
        // taller.
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(180 * density));
        root.addView(lvLogs, lvLp);

        // With no logs, a notice is added below the empty list, which still keeps its 180dp slot.
        if (logs.isEmpty()) {
            TextView tvEmpty = new TextView(activity);
            tvEmpty.setText("No call logs recorded with this contact/group.");
            tvEmpty.setTextSize(12);
            tvEmpty.setTextColor(Color.parseColor("#94A3B8"));
            tvEmpty.setGravity(Gravity.CENTER);
            tvEmpty.setPadding(0, (int)(20 * density), 0, (int)(20 * density));
            root.addView(tvEmpty);
        }

        // Buttons Row
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(14 * density), 0, 0);

        int iconBtnDim = (int)(44 * density);
        int innerPad = (int)(9 * density);

        // Voice
        android.widget.ImageButton btnVoice = new android.widget.ImageButton(activity);
        // The vector icon is looked up by name at run time. getIdentifier returns 0 when no such
        // drawable exists, and then the built-in pick-up icon is used.
        int resIdVoice = activity.getResources().getIdentifier("ic_voice_call_vec", "drawable", activity.getPackageName());
        Drawable voiceIcon = null;
        if (resIdVoice != 0) {
            voiceIcon = ContextCompat.getDrawable(activity, resIdVoice);
        }
        if (voiceIcon != null) {
            // mutate gives this drawable its own state, so the white filter does not recolor other
            // users of the same resource.
            voiceIcon = voiceIcon.mutate();
            voiceIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            btnVoice.setImageDrawable(voiceIcon);
        } else {
            btnVoice.setImageDrawable(P2PVoiceCallManager.getCustomPickUpPhoneIcon(activity));
        }
        btnVoice.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnVoice.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnVoice.setPadding(innerPad, innerPad, innerPad, innerPad);
        final Dialog dialogRef = d;
        // Both call buttons dismiss the dialog first. A group opens participant selection (false
        // here for voice, true for video); a contact sets the activity-switching flag and then
        // starts the call.
        btnVoice.setOnClickListener(v -> {
            dialogRef.dismiss();
            if (isGroup) {
                ChatActionMenuHelper.showGroupCallParticipantSelectionDialog(activity, localRepo, peerId, name, activity.devId, false);
            } else {
                MainActivity.isSwitchingActivity = true;
                P2PVoiceCallManager.initiateCall(activity, peerId, name);
            }
        });
        LinearLayout.LayoutParams voiceLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnRow.addView(btnVoice, voiceLp);

        View sp1 = new View(activity);
        // Fixed-width empty views act as spacers between the buttons: 10dp, then 14dp, then 10dp.
        btnRow.addView(sp1, new LinearLayout.LayoutParams((int)(10 * density), 1));

        // Video
        android.widget.ImageButton btnVideo = new android.widget.ImageButton(activity);
        int resIdVideo = activity.getResources().getIdentifier("ic_video_call_vec", "drawable", activity.getPackageName());
        Drawable videoIcon = null;
        if (resIdVideo != 0) {
            videoIcon = ContextCompat.getDrawable(activity, resIdVideo);
        }
        if (videoIcon != null) {
            videoIcon = videoIcon.mutate();
            videoIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            btnVideo.setImageDrawable(videoIcon);
        } else {
            // The fallback camera icon is tinted through the ImageView's color filter, because on
            // this path there is no mutated drawable to tint.
            btnVideo.setImageResource(android.R.drawable.ic_menu_camera);
            btnVideo.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btnVideo.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnVideo.setPadding(innerPad, innerPad, innerPad, innerPad);
        btnVideo.setOnClickListener(v -> {
            dialogRef.dismiss();
            if (isGroup) {
                ChatActionMenuHelper.showGroupCallParticipantSelectionDialog(activity, localRepo, peerId, name, activity.devId, true);
            } else {
                MainActivity.isSwitchingActivity = true;
                P2PVideoCallManager.initiateVideoCall(activity, peerId, name);
            }
        });
        LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnRow.addView(btnVideo, videoLp);

        View sp2 = new View(activity);
        btnRow.addView(sp2, new LinearLayout.LayoutParams((int)(14 * density), 1));

        // Clear
        Button btnClear = new Button(activity);
        btnClear.setText("Clear");
        btnClear.setTextColor(Color.WHITE);
        btnClear.setTextSize(12);
        GradientDrawable redBtn = new GradientDrawable();
        redBtn.setShape(GradientDrawable.RECTANGLE);
        redBtn.setCornerRadius(1000f);
        redBtn.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
        btnClear.setBackground(redBtn);
        // Clear acts at once, with no confirmation: it deletes this id's logs, dismisses the
        // dialog, renders the panel again (which also resets multi-select) and shows a notice.
        btnClear.setOnClickListener(v -> {
            localRepo.deleteCallLogsForPeer(peerId);
            dialogRef.dismiss();
            renderCallHistory(activity, localRepo);
            GlassDialog.showTransientInfo(activity, "Call history cleared.");
        });
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams((int)(80 * density), (int)(42 * density));
        btnRow.addView(btnClear, clearLp);

        View sp3 = new View(activity);
        btnRow.addView(sp3, new LinearLayout.LayoutParams((int)(10 * density), 1));

        // Close
        Button btnClose = new Button(activity);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(12);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnClose.setOnClickListener(v -> dialogRef.dismiss());
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams((int)(80 * density), (int)(42 * density));
        btnRow.addView(btnClose, closeLp);

        root.addView(btnRow);

        dialogRef.setContentView(root);
        // The window background is made transparent so only the root's glass background shows. The
        // width is set to 90% of the screen, for example 972px on a 1080px display.
        if (dialogRef.getWindow() != null) {
            dialogRef.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogRef.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialogRef.show();
    }

    /**
     * Parses a timestamp in yyyy-MM-dd HH:mm:ss as UTC and formats it as dd/MM/yy HH:mm in the
     * device's zone and locale, so 10:00:00 UTC shows as 12:00 in a UTC+2 zone. Null or blank
     * input gives "-", and text that fails to parse is returned unchanged.
     */
    private static String formatCallTimestamp(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) return "-";
        try {
            // A new SimpleDateFormat is built on every call. That class keeps mutable parse state,
            // and per-call instances mean none is shared between callers.
            java.text.SimpleDateFormat sdff = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            sdff.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdff.parse(dateStr);
            if (d == null) return dateStr;

            java.text.SimpleDateFormat sdfFormat = new java.text.SimpleDateFormat("dd/MM/yy HH:mm", java.util.Locale.getDefault());
            sdfFormat.setTimeZone(TimeZone.getDefault());
            return sdfFormat.format(d);
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Shows a dialog for picking one accepted group or unblocked friend and starting a voice or
     * video call with it. Unlike the history panel, it lists targets whether or not they have any
     * calls. Selection is single: tapping a row records its id, name and group flag, and the call
     * buttons read those values.
     */
    public static void showStartCallDialog(final MainActivity activity, final LocalRepo localRepo) {
        if (activity == null || activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        // The width is 80% of the screen, capped at 380dp; 1080px at density 2.75 gives min(864,
        // 1045) = 864px.
        final int dialogW = Math.min(screenW * 4 / 5, (int)(380 * density));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding((int)(20*density),(int)(20*density),(int)(20*density),(int)(20*density));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Start Call"); 
        tvTitle.setTextSize(18); 
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setGravity(Gravity.CENTER); 
        tvTitle.setPadding(0,0,0,(int)(14*density));
        root.addView(tvTitle);

        // Floating Search Bar
        LinearLayout searchTray = new LinearLayout(activity);
        searchTray.setOrientation(LinearLayout.HORIZONTAL);
        searchTray.setGravity(Gravity.CENTER_VERTICAL);
        searchTray.setBackground(AppPanels.getPillInputBg(activity, isDark));
        int sp = (int)(12 * density);
        int spv = (int)(6 * density);
        searchTray.setPadding(sp, spv, sp, spv);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.bottomMargin = (int)(12 * density);
        searchTray.setLayoutParams(stLp);

        ImageView ivSearchIcon = new ImageView(activity);
        ivSearchIcon.setImageResource(android.R.drawable.ic_menu_search);
        // The one-argument setColorFilter tints with SRC_ATOP, giving the search icon a gray tint.
        ivSearchIcon.setColorFilter(Color.parseColor("#88808080"));
        searchTray.addView(ivSearchIcon, new LinearLayout.LayoutParams((int)(20*density), (int)(20*density)));

        final EditText etSearch = new EditText(activity);
        etSearch.setHint("Search name or phone...");
        etSearch.setTextColor(Color.WHITE);
        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etSearch.setTextSize(14);
        etSearch.setBackground(null);
        etSearch.setSingleLine(true);
        searchTray.addView(etSearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final TextView btnClearSearch = new TextView(activity);
        btnClearSearch.setText("✕");
        btnClearSearch.setTextColor(Color.parseColor("#88808080"));
        btnClearSearch.setTextSize(16);
        btnClearSearch.setGravity(Gravity.CENTER);
        btnClearSearch.setVisibility(View.GONE);
        searchTray.addView(btnClearSearch, new LinearLayout.LayoutParams((int)(28*density), (int)(28*density)));
        root.addView(searchTray);

        // Prepare unified groups and contacts
        final ArrayList<HashMap<String, String>> combinedList = new ArrayList<>();
        ArrayList<HashMap<String, String>> groups = localRepo.getAllGroups();
        if (groups != null) {
            for (HashMap<String, String> g : groups) {
                if ("ACCEPTED".equalsIgnoreCase(g.get("status"))) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("id", g.get("group_id"));
                    item.put("name", GroupManager.sanitizeDisplayText(g.get("name")));
                    item.put("phone", "Group Chat");
                    item.put("is_group", "1");
                    item.put("avatar_path", g.get("avatar_path"));
                    combinedList.add(item);
                }
            }
        }
        ArrayList<HashMap<String, String>> contacts = localRepo.getAllContacts();
        if (contacts != null) {
            for (HashMap<String, String> c : contacts) {
                if ("FRIEND".equals(c.get("type"))) {
                    String normId = AppPanels.normalizeId(c.get("id"));
                    // A peer is skipped when either its normalised id or its stored id is blocked.
                    if (localRepo.isPeerBlocked(normId) || localRepo.isPeerBlocked(c.get("id"))) continue;
                    HashMap<String, String> item = new HashMap<>();
                    item.put("id", normId);
                    item.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                    item.put("phone", SecurityHelper.decrypt(c.get("phone")));
                    item.put("is_group", "0");
                    item.put("avatar_path", "");
                    combinedList.add(item);
                }
            }
        }

        try {
            // Same ordering as the history list: groups first, then by trimmed name ignoring case.
            Collections.sort(combinedList, (a, b) -> {
                boolean ga = "1".equals(a.get("is_group"));
                boolean gb = "1".equals(b.get("is_group"));
                if (ga != gb) return ga ? -1 : 1;
                String na = a.get("name") != null ? a.get("name").trim() : "";
                String nb = b.get("name") != null ? b.get("name").trim() : "";
                return na.compareToIgnoreCase(nb);
            });
        } catch (Throwable ignored) {}

        // displayedList is what the adapter shows and what the search rebuilds; combinedList stays
        // the full source.
        final ArrayList<HashMap<String, String>> displayedList = new ArrayList<>(combinedList);
        // The selection lives in one-element arrays so the listener lambdas can update it. It
        // survives filtering, so a row hidden by a later search stays the call target until
        // another row is tapped.
        final String[] selectedId = {null};
        final String[] selectedName = {null};
        final boolean[] selectedIsGroup = {false};

        ListView lv = new ListView(activity);
        lv.setDivider(null); lv.setDividerHeight(0);
        // The highlight is drawn by the adapter from selectedId, not from the list's own checked
        // state.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return displayedList.size(); }
            @Override public Object getItem(int p) { return displayedList.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(final int pos, View v, ViewGroup p) {
                if (v == null) v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                HashMap<String,String> map = displayedList.get(pos);
                String itemId = map.get("id");
                // A row is highlighted when its id equals the stored selection; a null id never
                // matches.
                boolean selected = (itemId != null && itemId.equals(selectedId[0]));
                v.setBackgroundColor(selected ? Color.parseColor(isDark ? "#334A90E2" : "#1A005BDB") : Color.TRANSPARENT);
                TextView tN = v.findViewById(R.id.tv_contact_name);
                if (tN != null) { 
                    tN.setText(map.get("name")); 
                    tN.setTextSize(16);
                    tN.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                    tN.setTextColor(isDark? Color.WHITE : Color.parseColor("#0F172A")); 
                }
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                if (tP != null) { 
                    tP.setText(map.get("phone")); 
                    tP.setTextSize(13);
                    tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark)); 
                }
                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                // The shared layout's checkbox is hidden because this dialog selects by tap.
                if (cb != null) cb.setVisibility(View.GONE);
                
                boolean isGroup = "1".equals(map.get("is_group"));
                ImageView badgeG = v.findViewById(R.id.tv_badge_new);
                if (badgeG != null) {
                    badgeG.setVisibility(isGroup ? View.VISIBLE : View.GONE);
                    if (isGroup) badgeG.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                }

                // Avatar binding follows the history panel: groups use their file path; contacts
                // use avatar_<raw id>.jpg and request a download when it is missing, with a green
                // or gray border by presence status.
                ImageView ivAvatar = v.findViewById(R.id.iv_avatar);
                if (ivAvatar != null) {
                    if (isGroup) {
                        String avatarPath = map.get("avatar_path");
                        File dest = (avatarPath != null && !avatarPath.isEmpty()) ? new File(avatarPath) : null;
                        if (dest != null && dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        } else {
                            ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        }
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#005BDB")));
                    } else {
                        String rawId = SecurityHelper.getRawStaticUUID(map.get("id")).toLowerCase();
                        File dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            AppPanels.downloadAvatar(activity, map.get("id"), ivAvatar);
                        }
                        int status = AppPanels.getPeerActiveStatus(map.get("id"));
                        int borderColor = (status == 1) ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, borderColor));
                    }
                    int avPad = (int)(3.5f * density);
                    ivAvatar.setPadding(avPad, avPad, avPad, avPad);
                }
                return v;
            }
        };
        lv.setAdapter(adapter);

        // The bounds check tests the position against the current displayed list before recording
        // the tapped row and refreshing the highlight.
        lv.setOnItemClickListener((ad, view, pos, id) -> {
            if (pos >= 0 && pos < displayedList.size()) {
                HashMap<String, String> map = displayedList.get(pos);
                selectedId[0] = map.get("id");
                selectedName[0] = map.get("name");
                selectedIsGroup[0] = "1".equals(map.get("is_group"));
                adapter.notifyDataSetChanged();
            }
        });

        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                String query = s.toString().trim().toLowerCase();
                // Here the clear button follows the trimmed query, so spaces alone keep it hidden.
                btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                displayedList.clear();
                if (query.isEmpty()) {
                    displayedList.addAll(combinedList);
                } else {
                    for (HashMap<String, String> item : combinedList) {
                        String name = (item.get("name") != null) ? item.get("name").toLowerCase() : "";
                        String phone = (item.get("phone") != null) ? item.get("phone").toLowerCase() : "";
                        if (name.contains(query) || phone.contains(query)) {
                            displayedList.add(item);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        btnClearSearch.setOnClickListener(v -> etSearch.setText(""));

        // Custom Keyboard Support for Search Bar
        CustomKeyboardManager.disableSystemKeyboard(etSearch);
        final CustomKeyboardManager customKeyboard = new CustomKeyboardManager(activity);
        customKeyboard.setStickerAllowed(false);
        customKeyboard.attachToEditText(etSearch, false);

        // Both a click and a touch focus the field and show the custom keyboard. The touch handler
        // does this on both down and up and returns false, so the EditText still handles the
        // touch.
        View.OnClickListener showKb = vKb -> { etSearch.requestFocus(); customKeyboard.showKeyboard(); };
        etSearch.setOnClickListener(showKb);
        etSearch.setOnTouchListener((vT, evT) -> {
            if (evT.getAction() == MotionEvent.ACTION_UP || evT.getAction() == MotionEvent.ACTION_DOWN) { 
                etSearch.requestFocus(); 
                customKeyboard.showKeyboard(); 
            }
            return false;
        });
        // The dismiss listener runs for every dismissal, whether by cancel, an outside tap, back
        // or a call button, so the custom keyboard is hidden each time. Errors from hiding it are
        // swallowed.
        d.setOnDismissListener(dialog -> { try { customKeyboard.hideKeyboard(); } catch (Throwable ignored) {} });

        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int)(260*density));
        root.addView(lv, lvLp);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_VERTICAL);
        btnRow.setPadding(0,(int)(14*density),0,0);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel"); 
        btnCancel.setTextColor(Color.WHITE); 
        btnCancel.setTextSize(12);
        btnCancel.setSingleLine(true);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        // Cancel hides the keyboard before dismissing, and the dismiss listener then hides it
        // again.
        btnCancel.setOnClickListener(v -> { try { customKeyboard.hideKeyboard(); } catch (Throwable ignored){} d.dismiss(); });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
            0, (int)(44*density), 1);
        btnRow.addView(btnCancel, cancelLp);

        View spacer = new View(activity); 
        // The weighted spacer shares the leftover width with the Cancel button, which pushes the
        // two round call buttons to the end of the row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        btnRow.addView(spacer);

        // Voice Call Button
        int iconBtnDim = (int)(42*density);
        int innerPad = (int)(8*density);

        android.widget.ImageButton btnVoice = new android.widget.ImageButton(activity);
        int resIdVoice = activity.getResources().getIdentifier("ic_voice_call_vec", "drawable", activity.getPackageName());
        Drawable voiceIcon = (resIdVoice != 0) ? ContextCompat.getDrawable(activity, resIdVoice) : null;
        if (voiceIcon != null) {
            voiceIcon = voiceIcon.mutate();
            voiceIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            btnVoice.setImageDrawable(voiceIcon);
        } else {
            btnVoice.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_call));
            btnVoice.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btnVoice.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnVoice.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnVoice.setPadding(innerPad, innerPad, innerPad, innerPad);
        LinearLayout.LayoutParams voiceLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        voiceLp.setMargins(0, 0, (int)(8*density), 0);
        // The call buttons need a selection; without one they show a prompt and leave the dialog
        // open. With one, they hide the keyboard and dismiss, then send groups to participant
        // selection and contacts to a direct call after setting the switching flag.
        btnVoice.setOnClickListener(v -> {
            if (selectedId[0] == null) {
                GlassDialog.showTransientInfo(activity, "Select a contact or group first.");
                return;
            }
            try { customKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            d.dismiss();
            if (selectedIsGroup[0]) {
                ChatActionMenuHelper.showGroupCallParticipantSelectionDialog(activity, localRepo, selectedId[0], selectedName[0], activity.devId, false);
            } else {
                MainActivity.isSwitchingActivity = true;
                P2PVoiceCallManager.initiateCall(activity, selectedId[0], selectedName[0]);
            }
        });
        btnRow.addView(btnVoice, voiceLp);

        // Video Call Button
        android.widget.ImageButton btnVideo = new android.widget.ImageButton(activity);
        int resIdVideo = activity.getResources().getIdentifier("ic_video_call_vec", "drawable", activity.getPackageName());
        Drawable videoIcon = (resIdVideo != 0) ? ContextCompat.getDrawable(activity, resIdVideo) : null;
        if (videoIcon != null) {
            videoIcon = videoIcon.mutate();
            videoIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            btnVideo.setImageDrawable(videoIcon);
        } else {
            btnVideo.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.presence_video_online));
            btnVideo.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btnVideo.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnVideo.setPadding(innerPad, innerPad, innerPad, innerPad);
        btnVideo.setOnClickListener(v -> {
            if (selectedId[0] == null) {
                GlassDialog.showTransientInfo(activity, "Select a contact or group first.");
                return;
            }
            try { customKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            d.dismiss();
            if (selectedIsGroup[0]) {
                ChatActionMenuHelper.showGroupCallParticipantSelectionDialog(activity, localRepo, selectedId[0], selectedName[0], activity.devId, true);
            } else {
                MainActivity.isSwitchingActivity = true;
                P2PVideoCallManager.initiateVideoCall(activity, selectedId[0], selectedName[0]);
            }
        });
        btnRow.addView(btnVideo, new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim));

        root.addView(btnRow);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // The fade animation style is applied where possible, and any failure is ignored.
            try { d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation); } catch (Exception ignored) {}
            d.getWindow().setLayout(dialogW, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The system soft keyboard stays hidden and the window is not resized for input, which
            // leaves the custom keyboard as the only way to type.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // The custom keyboard is attached to the dialog and its root before the dialog is shown.
        // Any exception from show is swallowed.
        customKeyboard.attachToDialog(d, root);
        try { d.show(); } catch (Exception ignored) {}
    }
}
