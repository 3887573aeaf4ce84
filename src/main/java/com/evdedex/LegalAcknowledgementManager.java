/*
 * Decides whether the user has to see the legal notice again, and shows it when they do. An
 * integer saved in the LegalPrefs preferences is compared with CURRENT_LEGAL_ACK_VERSION:
 * needsAcknowledgement reads it, markAcknowledged writes it, and showLegalNoticeDialogIfNeeded
 * ties the two together around showLegalNoticeDialog. The dialog is built entirely in code, from a
 * header with logos and version text, a scrolling HTML body from
 * buildLegalNoticeAndAcknowledgementHtml, and a button row that depends on registration mode.
 * Accepting saves the version before LegalNoticeCallback fires, and declining reports false
 * without saving anything. Side buttons open the privacy policy in an external viewer or open a
 * second, dismissable dialog that reads license text from the app's assets.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LegalAcknowledgementManager {
    // SECURITY: Legal Acknowledgement versioning. Menaikkan ini dengan konten
    // berbeda SEHINGGA user lama harus re-acknowledge. NAIKKAN nilai ini
    // SETIAP kali konten legal berubah.
    private static final String LEGAL_ACK_PREFS = "LegalPrefs";
    /**
     * Preference key holding the last legal version the user accepted. If the key is absent,
     * getInt falls back to 0, so a fresh install always counts as never acknowledged.
     */
    private static final String LEGAL_ACK_VERSION_KEY = "legal_ack_version";
    /**
     * Compared against the stored value on every check. Raising it forces every user whose stored
     * value is lower to see the dialog again. The header text shows this number automatically, but
     * the body HTML spells out its version number as plain text, so the two have to be edited
     * together.
     */
    private static final int CURRENT_LEGAL_ACK_VERSION = 6;

    /**
     * Returns true when the saved acknowledgement is older than the current legal version. A null
     * context returns false, so a caller that only checks this method treats the missing context
     * as "no dialog needed".
     */
    public static boolean needsAcknowledgement(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(LEGAL_ACK_PREFS, Context.MODE_PRIVATE);
        // Strict less-than comparison. For example, stored 0 (never accepted) or 5 (accepted an
        // older notice) gives true and shows the dialog. Stored 6 gives false. A stored value
        // above 6 also gives false, so lowering the constant never re-prompts anyone.
        return prefs.getInt(LEGAL_ACK_VERSION_KEY, 0) < CURRENT_LEGAL_ACK_VERSION;
    }

    /**
     * Saves the current version as acknowledged. It is called from the Accept and OK handlers and
     * from the wrapper in showLegalNoticeDialogIfNeeded. A null context is silently ignored.
     */
    public static void markAcknowledged(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(LEGAL_ACK_PREFS, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a needsAcknowledgement call right after this already sees the new value.
        prefs.edit().putInt(LEGAL_ACK_VERSION_KEY, CURRENT_LEGAL_ACK_VERSION).apply();
    }

    /**
     * Result hook for the dialog: true after Accept & Continue or OK, false after Decline & Exit.
     * It is invoked after the dialog has been dismissed.
     */
    public interface LegalNoticeCallback {
        void onResult(boolean accepted);
    }

    /**
     * Entry point for launch-time checks. It either reports true immediately when the stored
     * version is current, or shows the dialog in non-registration mode and saves the
     * acknowledgement on a positive result.
     */
    public static void showLegalNoticeDialogIfNeeded(final AppCompatActivity activity, LegalNoticeCallback callback) {
        // When the activity is null or finishing, it returns without invoking the callback at all,
        // so a caller waiting on the result must not depend on it arriving.
        if (activity == null || activity.isFinishing()) return;
        // Already acknowledged: the callback runs synchronously with true and no dialog is
        // created.
        if (!needsAcknowledgement(activity)) {
            if (callback != null) callback.onResult(true);
            return;
        }
        // Passing false selects the Legal Notice layout. In that layout, OK is the only button
        // that calls back, and it always passes true, while the license and privacy buttons leave
        // the dialog open.
        showLegalNoticeDialog(activity, false, accepted -> {
            // The OK handler has already saved the version before this runs, so this second write
            // stores the same value and changes nothing.
            if (accepted) markAcknowledged(activity);
            if (callback != null) callback.onResult(accepted);
        });
    }

    /**
     * Menampilkan dialog gabungan Legal Notice & Acknowledgement (v6).
     *
     * @param activity             Activity host.
     * @param isRegistrationMode   true → Serah Terima Legal: button Decline + Accept.
     * isRegistrationMode   false → Legal Notice: button 3rd Party License, Privacy Policy dan OK.
     * @param callback             true jika user men-mencentang/menyetujui.
     */
    public static void showLegalNoticeDialog(final AppCompatActivity activity,
                                             boolean isRegistrationMode,
                                             final LegalNoticeCallback callback) {
        // Both guards return silently without calling the callback. isDestroyed is checked
        // separately because a destroyed activity can no longer host a window.
        if (activity == null || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;

        // Back press and outside taps are both disabled, so the dialog can only close through
        // buttons that also deliver a callback result (Decline/Accept in registration mode, OK
        // otherwise).
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // The theme flag comes from a separate ThemePrefs store and defaults to light. It decides
        // the header colour, divider colour, background drawable and button drawables.
        SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = sp.getBoolean("isDark", false);
        // Density converts dp values to pixels throughout. The (int) casts truncate, so with
        // density 2.75, 16dp becomes 44px and 18dp becomes 49px (49.5 truncated).
        float density = activity.getResources().getDisplayMetrics().density;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The dialog takes 92% of screen width and 88% of screen height. On a 1080x2400 screen
        // that is (int) 993.6 = 993 by (int) 2112.0 = 2112 pixels. The values are applied to the
        // window only after the content is set.
        int dialogW = (int) (dm.widthPixels * 0.92);
        int dialogH = (int) (dm.heightPixels * 0.88);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Top padding is 18dp against 16dp on the other sides, giving the header a little more
        // room above.
        root.setPadding((int)(16*density), (int)(18*density), (int)(16*density), (int)(16*density));
        // Background drawable comes from AppPanels.getFlatGlass for the chosen theme. It only
        // shows cleanly because the window background is made transparent further down.
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        // 1. HEADER (Logo and Info)
        LinearLayout headerRow = new LinearLayout(activity);
        // Horizontal row: app logo, second logo, then the text block, which takes the remaining
        // width.
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        // 12dp bottom padding separates the header from the divider below it.
        headerRow.setPadding(0, 0, 0, (int)(12*density));

        ImageView ivAppLogo = new ImageView(activity);
        // App logo is 54dp square with a 10dp gap to its right, slightly larger than the 48dp
        // second logo.
        int appLogoSize = (int)(54*density);
        LinearLayout.LayoutParams appLogoLp = new LinearLayout.LayoutParams(appLogoSize, appLogoSize);
        appLogoLp.rightMargin = (int)(10*density);
        ivAppLogo.setLayoutParams(appLogoLp);
        // getIdentifier looks up the drawable by name at runtime and returns 0 when no such
        // resource exists. That 0 selects the fallback branch instead of failing.
        int resIdAppLogo = activity.getResources().getIdentifier("app_logo", "drawable", activity.getPackageName());
        if (resIdAppLogo != 0) {
            ivAppLogo.setImageResource(resIdAppLogo);
        } else {
            // Fallback icon is drawn in code by GlassDialog, so the header never shows an empty
            // slot.
            ivAppLogo.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(activity));
        }
        headerRow.addView(ivAppLogo);

        ImageView ivCompLogo = new ImageView(activity);
        int compLogoSize = (int)(48*density);
        LinearLayout.LayoutParams compLogoLp = new LinearLayout.LayoutParams(compLogoSize, compLogoSize);
        compLogoLp.rightMargin = (int)(10*density);
        ivCompLogo.setLayoutParams(compLogoLp);
        // Same name lookup as the app logo. Here a missing drawable falls back to the platform's
        // default app icon.
        int resIdCompLogo = activity.getResources().getIdentifier("logo_comp", "drawable", activity.getPackageName());
        if (resIdCompLogo != 0) {
            ivCompLogo.setImageResource(resIdCompLogo);
        } else {
            ivCompLogo.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        headerRow.addView(ivCompLogo);

        // App Name (versi aplikasi + versi Legal Notice)
        String versionName = "1.0";

        // Header text at 13sp. Colour and contents follow the theme and the legal version
        // constant.
        TextView tvHeaderInfo = new TextView(activity);
        tvHeaderInfo.setTextSize(13);
        tvHeaderInfo.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        // Built as an HTML string so bold, colour, small text and line breaks render in a single
        // TextView. Concatenating CURRENT_LEGAL_ACK_VERSION keeps the displayed "Legal Notice
        // ver." in step with the stored-version check.
        String headerHtml =
            "<b><font size=\"7\" color=\"#0070F3\">evdeDex</font></b> ver. " + versionName + "<br/>" +
            "<small>Legal Notice ver. " + CURRENT_LEGAL_ACK_VERSION + "<br/>" +
            "(c) Example Software Studio<br/>" +
            "EXAMPLESOFT June 2026-Sept. 2026.<br/>" +
            " All rights reserved.<br/>" +
            "Contact: <font color=\"#0011FF\">contact@studio.example</font></small>";
        // Html.fromHtml turns the markup into styled text. Tags that the converter does not
        // support are dropped rather than shown as text.
        tvHeaderInfo.setText(Html.fromHtml(headerHtml));
        // Zero width with weight 1 makes the text fill whatever width remains after both logos and
        // their margins, so long lines wrap instead of pushing the logos off screen.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tvHeaderInfo.setLayoutParams(textLp);
        headerRow.addView(tvHeaderInfo);
        root.addView(headerRow);

        // Separator Line
        View divHeader = new View(activity);
        // One-dp divider using a translucent colour: light on dark backgrounds, dark on light
        // ones.
        divHeader.setBackgroundColor(isDark ? Color.parseColor("#26FFFFFF") : Color.parseColor("#26000000"));
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1*density));
        // A 10dp gap below the divider before the scrolling body starts.
        divLp.bottomMargin = (int)(10 * density);
        divHeader.setLayoutParams(divLp);
        root.addView(divHeader);

        // 2. SCROLLABLE BODY CONVERGENCE (LEGAL NOTICE & ACKNOWLEDGEMENT)
        ScrollView scrollView = new ScrollView(activity);
        // The scroll bar stays visible so users can tell the long notice continues below the fold.
        scrollView.setVerticalScrollBarEnabled(true);
        // Zero height with weight 1 gives the scroll view all vertical space left after the
        // header, dividers and button rows. Because the dialog height is fixed, this keeps the
        // buttons on screen however long the notice is.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(scrollLp);

        TextView tvContent = new TextView(activity);
        tvContent.setTextSize(14);
        tvContent.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        // A line spacing multiplier of 1.25 adds 25% extra leading to make the dense legal text
        // easier to read.
        tvContent.setLineSpacing(0, 1.25f);
        tvContent.setPadding((int)(4*density), 0, (int)(6*density), 0);
        
        // The HTML is rebuilt on every call. It is a constant string, so the cost is only
        // concatenation.
        String legalAndNoticeHtml = buildLegalNoticeAndAcknowledgementHtml();
        tvContent.setText(Html.fromHtml(legalAndNoticeHtml));
        // The TextView is the scroll view's single child, as ScrollView requires.
        scrollView.addView(tvContent);
        root.addView(scrollView);

        // Separator Line Footer
        View divFooter = new View(activity);
        // Footer divider mirrors the header divider, with 10dp above and 12dp below before the
        // buttons.
        divFooter.setBackgroundColor(isDark ? Color.parseColor("#26FFFFFF") : Color.parseColor("#26000000"));
        LinearLayout.LayoutParams divFooterLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1*density));
        divFooterLp.topMargin = (int)(10 * density);
        divFooterLp.bottomMargin = (int)(12 * density);
        divFooter.setLayoutParams(divFooterLp);
        root.addView(divFooter);

        // 3. BUTTON ROWS (Registration mode adds a link row above the action row)
        if (isRegistrationMode) {
            // Only in registration mode: an extra row of compact link buttons sits above the
            // Decline/Accept row, so both actions stay reachable alongside the two decisions.
            LinearLayout topLinkRow = new LinearLayout(activity);
            topLinkRow.setOrientation(LinearLayout.HORIZONTAL);
            topLinkRow.setGravity(Gravity.START);
            // Full width with wrapped-height content, left-aligned by START gravity, and an 8dp
            // gap to the action row below.
            LinearLayout.LayoutParams topLinkRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topLinkRowLp.bottomMargin = (int)(8 * density);
            topLinkRow.setLayoutParams(topLinkRowLp);

            Button btnThirdPartyLicense = new Button(activity);
            btnThirdPartyLicense.setText("3rd Party License");
            // setAllCaps(false) keeps the label's mixed case instead of the default all-caps
            // button text.
            btnThirdPartyLicense.setAllCaps(false);
            btnThirdPartyLicense.setTextColor(Color.WHITE);
            btnThirdPartyLicense.setTextSize(11f);
            // Both link buttons use 11sp text at a fixed 34dp height, smaller than the 44dp action
            // buttons, so they read as secondary.
            btnThirdPartyLicense.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams licenseLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int)(34 * density));
            licenseLp.rightMargin = (int)(8 * density);
            btnThirdPartyLicense.setLayoutParams(licenseLp);
            // Opens the license dialog on top of this one. The legal dialog stays open underneath
            // and no callback fires.
            btnThirdPartyLicense.setOnClickListener(v -> showThirdPartyLicenseDialog(activity, isDark));
            topLinkRow.addView(btnThirdPartyLicense);

            Button btnPrivacyPolicy = new Button(activity);
            btnPrivacyPolicy.setText("Privacy Policy");
            btnPrivacyPolicy.setAllCaps(false);
            btnPrivacyPolicy.setTextColor(Color.WHITE);
            btnPrivacyPolicy.setTextSize(11f);
            btnPrivacyPolicy.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams privacyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int)(34 * density));
            btnPrivacyPolicy.setLayoutParams(privacyLp);
            // Launches the external privacy policy page. The legal dialog remains open, so the
            // user returns to it afterwards.
            btnPrivacyPolicy.setOnClickListener(v -> openPrivacyPolicy(activity));
            topLinkRow.addView(btnPrivacyPolicy);
            root.addView(topLinkRow);
        }

        // Main action row, centred. Its buttons all use zero width with weight 1, so they split
        // the row evenly.
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        
        // A common 44dp height for every action button, in both modes.
        int btnHeight = (int)(44 * density);

        if (isRegistrationMode) {
            // Button Cancel
            Button btnCancel = new Button(activity);
            btnCancel.setText("Decline & Exit");
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setTextSize(12f);
            btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            // The two buttons share the row equally. The 10dp right margin is taken from the left
            // button's share to form the gap.
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, btnHeight, 1.0f);
            cLp.rightMargin = (int)(10 * density);
            btnCancel.setLayoutParams(cLp);
            // Dismisses first, then reports false. Nothing is saved, so needsAcknowledgement stays
            // true and the dialog appears again on the next check. What "Exit" means is up to the
            // callback.
            btnCancel.setOnClickListener(v -> {
                d.dismiss();
                if (callback != null) callback.onResult(false);
            });
            btnRow.addView(btnCancel);

            // Button Agree
            Button btnAgree = new Button(activity);
            btnAgree.setText("Accept & Continue");
            btnAgree.setTextColor(Color.WHITE);
            btnAgree.setTextSize(12f);
            // Only Accept gets a bold typeface, marking it as the primary action.
            btnAgree.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnAgree.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(0, btnHeight, 1.0f);
            btnAgree.setLayoutParams(aLp);
            // The version is saved before dismissal and before the callback, so any code the
            // callback runs already sees needsAcknowledgement return false.
            btnAgree.setOnClickListener(v -> {
                markAcknowledged(activity);
                d.dismiss();
                if (callback != null) callback.onResult(true);
            });
            btnRow.addView(btnAgree);
        } else {
            // Non-registration mode puts three equal-weight buttons (license, privacy, OK) in one
            // row, each of the first two with an 8dp right margin.
            Button btnThirdPartyLicense = new Button(activity);
            btnThirdPartyLicense.setText("3rd Party License");
            btnThirdPartyLicense.setAllCaps(false);
            btnThirdPartyLicense.setTextColor(Color.WHITE);
            btnThirdPartyLicense.setTextSize(12f);
            btnThirdPartyLicense.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnThirdPartyLicense.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams licenseLp = new LinearLayout.LayoutParams(0, btnHeight, 1.0f);
            licenseLp.rightMargin = (int)(8 * density);
            btnThirdPartyLicense.setLayoutParams(licenseLp);
            // Same handler as the registration-mode link button. It shows the license dialog
            // without closing this one.
            btnThirdPartyLicense.setOnClickListener(v -> showThirdPartyLicenseDialog(activity, isDark));
            btnRow.addView(btnThirdPartyLicense);

            Button btnPrivacyPolicy = new Button(activity);
            btnPrivacyPolicy.setText("Privacy Policy");
            btnPrivacyPolicy.setAllCaps(false);
            btnPrivacyPolicy.setTextColor(Color.WHITE);
            btnPrivacyPolicy.setTextSize(12f);
            btnPrivacyPolicy.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnPrivacyPolicy.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams privacyLp = new LinearLayout.LayoutParams(0, btnHeight, 1.0f);
            privacyLp.rightMargin = (int)(8 * density);
            btnPrivacyPolicy.setLayoutParams(privacyLp);
            // Opens the privacy policy externally and leaves the dialog in place.
            btnPrivacyPolicy.setOnClickListener(v -> openPrivacyPolicy(activity));
            btnRow.addView(btnPrivacyPolicy);

            Button btnOk = new Button(activity);
            btnOk.setText("OK");
            btnOk.setTextColor(Color.WHITE);
            btnOk.setTextSize(12f);
            btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, btnHeight, 1.0f);
            btnOk.setLayoutParams(okLp);
            // OK also saves the acknowledgement, so closing the notice in this mode counts as
            // accepting the current version. It then dismisses and reports true.
            btnOk.setOnClickListener(v -> {
                markAcknowledged(activity);
                d.dismiss();
                if (callback != null) callback.onResult(true);
            });
            btnRow.addView(btnOk);
        }
        // The action row goes last, under the footer divider, so it stays pinned at the bottom of
        // the fixed-height dialog.
        root.addView(btnRow);

        // Content must be set before the window is configured below.
        d.setContentView(root);

        // The window can be null in unusual states, so all window adjustments are skipped rather
        // than risking a crash.
        if (d.getWindow() != null) {
            // A transparent window background removes the platform's default dialog frame, leaving
            // only the root layout's own background visible.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            try { 
                // If the animation style cannot be applied, the exception is ignored and the
                // dialog simply appears without a custom animation.
                d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation); 
            } catch (Exception ignored) {}
            // The fixed pixel size computed earlier overrides the default wrap-content window
            // size. This is what gives the weighted scroll view a bounded height to fill.
            d.getWindow().setLayout(dialogW, dialogH);
        }

        try { 
            // Any exception from show(), for example when the activity window is no longer valid,
            // is ignored. In that case nothing appears and no callback result is ever delivered.
            d.show(); 
        } catch (Exception ignored) {}
    }

    /**
     * Opens the privacy policy with an ACTION_VIEW intent, leaving the choice of viewer to the
     * system. It does nothing for a null or finishing activity.
     */
    private static void openPrivacyPolicy(AppCompatActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://policy.example/p2pchat/privacy-policy")
            );
            // When no app can handle the intent, startActivity throws. The catch below turns that
            // into a short on-screen message instead of a crash.
            activity.startActivity(intent);
        } catch (Exception e) {
            // Transient notice shown through GlassDialog when the policy cannot be opened.
            GlassDialog.showTransientInfo(activity, "Unable to open Privacy Policy.");
        }
    }

    /**
     * Secondary dialog showing the bundled license text. Unlike the legal dialog, it can be
     * cancelled with back or an outside tap, and it returns no result.
     */
    private static void showThirdPartyLicenseDialog(AppCompatActivity activity, boolean isDark) {
        if (activity == null || activity.isFinishing()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable and closable by an outside tap, because nothing depends on how this dialog is
        // closed.
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        float density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Same 92% by 88% sizing as the legal dialog, so it fully covers the dialog beneath it.
        int dialogW = (int) (dm.widthPixels * 0.92);
        int dialogH = (int) (dm.heightPixels * 0.88);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (14 * density));
        // The same themed background drawable as the legal dialog, using the isDark value passed
        // in by the caller.
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Third-Party Licenses");
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setPadding(0, 0, 0, (int) (10 * density));
        root.addView(tvTitle);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(true);
        // Zero height with weight 1 lets the license text fill the space between the title and the
        // Close button.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1.0f);
        scroll.setLayoutParams(scrollLp);

        TextView tvLicense = new TextView(activity);
        tvLicense.setTextSize(11f);
        // A monospace font at 11sp keeps the column alignment of plain-text license files.
        tvLicense.setTypeface(Typeface.MONOSPACE);
        tvLicense.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        // The text is selectable so users can copy license passages.
        tvLicense.setTextIsSelectable(true);
        tvLicense.setPadding((int) (6 * density), 0, (int) (6 * density), 0);
        // The asset is read synchronously on the calling thread each time the dialog opens.
        tvLicense.setText(readThirdPartyLicenseText(activity));
        scroll.addView(tvLicense);
        root.addView(scroll);

        Button btnClose = new Button(activity);
        btnClose.setText("Close");
        btnClose.setAllCaps(false);
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(12f);
        btnClose.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (int) (42 * density));
        closeLp.topMargin = (int) (10 * density);
        btnClose.setLayoutParams(closeLp);
        // Dismisses only this dialog. The legal dialog underneath stays open and unaffected.
        btnClose.setOnClickListener(v -> d.dismiss());
        root.addView(btnClose);

        d.setContentView(root);
        if (d.getWindow() != null) {
            // Same window treatment as the legal dialog: transparent background, optional fade
            // animation, fixed size.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            try {
                d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {}
            d.getWindow().setLayout(dialogW, dialogH);
        }

        try {
            // A failure to show is ignored. The user simply stays on the legal dialog.
            d.show();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the license text asset as UTF-8, line by line, and re-adds '\n' after each line. The
     * result therefore always ends with a newline when the file is non-empty, and is empty when
     * the file is empty.
     */
    private static String readThirdPartyLicenseText(Context context) {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader and the stream even when reading fails partway.
        try (InputStream in = context.getAssets().open("THIRD_PARTY_LICENSES.txt");
             BufferedReader reader = new BufferedReader(
                 new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, including CRLF, so every line ends with a
                // single '\n' in the output.
                sb.append(line).append('\n');
            }
        } catch (IOException ignored) {
            // If opening fails, the result is just this message. If an IOException occurs
            // mid-read, the lines already read stay in the builder and the message is appended
            // after them.
            sb.append("Unable to open THIRD_PARTY_LICENSES.txt.");
        }
        return sb.toString();
    }

    /**
     * Returns the fixed HTML body of the notice, made of numbered sections with coloured bold
     * headings. It uses only font, b, i, small-free inline markup and br tags, which Html.fromHtml
     * renders. The text mentions its version number directly, independent of
     * CURRENT_LEGAL_ACK_VERSION.
     */
    private static String buildLegalNoticeAndAcknowledgementHtml() {
        // Each section starts with a coloured bold heading and ends with two line breaks, giving
        // the blank-line spacing in the scroll view. Any new section should follow the same
        // pattern to keep the layout consistent.
        return "<font color=\"#0070F3\"><b>1. BINDING LEGAL AGREEMENT & AGE OF MAJORITY</b></font><br/>" +
               "By installing, registering, or accessing evdeDex, <b>you expressly agree to be bound " +
               "by these Terms of Service, Privacy Architecture, and Legal Disclaimers.</b> If you do not agree, do not register or use this software. By tapping 'Accept & Continue' you confirm that you have read and " +
               "agreed to this Legal Notice version 6, including the Enhanced Encryption, key-verification, " +
               "relay-disclosure, and third-party license sections. <b>You solemnly declare that you have " +
               "reached the legal age of majority in your jurisdiction (or are at least 18 years of age " +
               "under the laws of the Republic of Indonesia) to enter into a legally binding contract.</b><br/><br/>" +

               "<font color=\"#0070F3\"><b>2. ZERO-STORAGE & ZERO SOCIAL-GRAPH ARCHITECTURE</b></font><br/>" +
               "evdeDex operates strictly on a decentralized, zero-storage peer-to-peer (P2P) paradigm. " +
               "<b>No message archives, chat histories, call recordings, shared media, document attachments, " +
               "contacts, or social-graph relationships are ever stored, logged, or indexed on central servers.</b> " +
               "All conversational data resides exclusively on the physical storage of the communicating user devices. " +
               "Only minimal routing metadata (device or relay identifiers, timestamps, protocol message type, " +
               "probe_id, and file_id where applicable) is processed transiently to coordinate delivery; it never " +
               "contains message plaintext or media content.<br/><br/>" +

               "<font color=\"#0070F3\"><b>3. DIRECT P2P TRANSMISSION, MEDIA COLLAGE & 50MB LIMIT</b></font><br/>" +
               "Payloads, media chunks, and voice/video streams are transferred directly between peer devices " +
               "(with X3DH/Double Ratchet Enhanced Encryption when enabled, otherwise E2EE v2). <b>The maximum allowed file size for " +
               "transmission to a Peer Friend or Group is strictly 50MB.</b> Users may select and transmit up " +
               "to 10 media files simultaneously in a multi-media collage format. Transfer speed depends solely upon device specifications, Wi-Fi latency, cellular network strength, and network bandwidth.<br/><br/>" +

               "<font color=\"#0070F3\"><b>4. TIMED AUTO-DESTROY CHAT (SELF-DESTRUCT PRIVACY)</b></font><br/>" +
               "evdeDex features an on-demand Auto-Destroy mechanism (configurable from 5 to 30 minutes). " +
               "When active, sent messages and associated physical media files are permanently purged and " +
               "physically deleted from the recipient's device storage after the specified timer elapses " +
               "from the moment the message is read. <b>Disclaimer:</b> The developer cannot prevent a " +
               "recipient from viewing, photographing with an external camera, or acting upon content " +
               "prior to automatic destruction.<br/><br/>" +

               "<font color=\"#0070F3\"><b>5. MULTI-PEER VOICE & VIDEO CALLS (UP TO 8 PARTICIPANTS)</b></font><br/>" +
               "evdeDex enables Hi-grade Voice and Video Calls supporting up to 8 simultaneous participants " +
               "in a single session. Audio and video streams utilize end-to-end media encryption with " +
               "Acoustic Echo Cancellation (AEC) and Noise Suppression (NS).<br/><br/>" +

               "<font color=\"#0070F3\"><b>6. SCREEN SHARING PRIVACY & USER RESPONSIBILITY</b></font><br/>" +
               "During video calls, users may activate Screen Sharing to broadcast their live device display to " +
               "call participants. <b>Important Privacy Notice:</b> Screen sharing broadcasts everything visible " +
               "on your screen in real time, including personal notifications, incoming messages, and open " +
               "applications. <b>You assume full and exclusive legal responsibility for any sensitive or " +
               "confidential information displayed while Screen Sharing is active.</b> Screen sharing is governed " +
               "by a strict single-presenter mutual-exclusion lock per session.<br/><br/>" +

               "<font color=\"#0070F3\"><b>7. CLOSED GROUPS & SOCIAL GRAPH CONFIDENTIALITY (MAX 32 MEMBERS)</b></font><br/>" +
               "Group chats are restricted to closed, private circles with a maximum capacity of 32 members per group. " +
               "Group metadata, descriptions, avatars, and member lists are stored and verified strictly on " +
               "member devices. No group directory or membership registry is exposed to or maintained by " +
               "central servers. Group messages are protected with per-group sender keys distributed over " +
               "pairwise Enhanced Encryption sessions, and each group message is signed with the sender's long-term RSA key " +
               "so another member cannot impersonate the sender.<br/><br/>" +

               "<font color=\"#0070F3\"><b>8. ON-DEVICE MULTIMEDIA EDITING & LOCAL DSP SUITES</b></font><br/>" +
               "The application integrates on-device Image, Video, and Audio Editing suites. " +
               "All cropping, filtering (20 artistic filters), freeline drawing (20 stroke patterns), " +
               "video transcoding, and audio processing (5-band graphic equalizer, volume booster, and echo) " +
               "execute 100% locally in device memory. Edited media exceeding the 50MB transmission limit " +
               "is saved directly to the device's Downloads directory for personal use.<br/><br/>" +

               "<font color=\"#0070F3\"><b>9. ENHANCED ENCRYPTION (X3DH + DOUBLE RATCHET), KEY VERIFICATION & E2EE V2 FALLBACK</b></font><br/>" +
               "evdeDex provides two message-protection tiers. The default <b>Enhanced Encryption</b> tier uses " +
               "X3DH key agreement and a per-peer Double Ratchet with X25519 keys, RSA-signed pre-key bundles, " +
               "ChaCha20-Poly1305 authenticated encryption, and message integrity checks. If you disable Enhanced " +
               "Encryption in Settings, chats fall back to the older E2EE v2 transport layer.<br/><br/>" +
               "<b>Key Verification and TOFU Pinning:</b> On the first exchange with a peer, evdeDex pins that " +
               "peer's identity key locally. If the key changes, the app displays a security warning. Always " +
               "verify the displayed Security Code through a trusted channel before sharing sensitive " +
               "information. A key change may result from a legitimate reinstall or from an attempted " +
               "impersonation; evdeDex cannot determine which.<br/><br/>" +
               "<b>Relay Disclosure:</b> If a friend cannot be reached right now, your message stays on your " +
               "phone. evdeDex does not store your chat content, photos, videos, or personal data on the " +
               "server, and there is no conversation archive on the server. The server only helps deliver " +
               "messages while sending is in progress; if your friend is still unreachable within 3 minutes, " +
               "the message on the server is deleted and the message remains only on your phone. The app then " +
               "checks from time to time whether your friend is online and resends the message automatically. " +
               "If it still cannot be delivered after 24 hours, the message is cancelled and you will see a " +
               "notice on your phone.<br/><br/>" +
               "<b>Device Identity & Uninstall Warning:</b> evdeDex uses a strict one-device, one-user " +
               "security architecture. The device identity, local vault, and account binding are tied to this " +
               "device installation. <b>If you uninstall evdeDex without first using 'Unregister This Device' " +
               "in Settings, this device may permanently be unable to register or re-register a evdeDex " +
               "account.</b> Always use the proper unregister procedure before uninstalling, factory " +
               "reset, or changing account ownership on this device.<br/><br/>" +
               "<b>Memory Protection:</b> To counteract forensic memory dumps, all active session " +
               "cryptographic keys in RAM are physically wiped immediately when the screen is " +
               "turned off or the app enters background-activity state.<br/><br/>" +

               "<font color=\"#0070F3\"><b>10. ON-DEVICE AI MODERATION, PERCEPTUAL DHASH & ZERO CLOUD LEAKAGE</b></font><br/>" +
               "To uphold user safety and prevent illegal misuse (such as Child Sexual Abuse Material [CSAM], " +
               "terrorism, and violent exploitation) without sacrificing privacy, evdeDex incorporates " +
               "<b>On-Device Artificial Intelligence (TensorFlow Lite)</b> and <b>Perceptual Hash Matching (64-bit " +
               "dHash)</b> directly within the mobile client.<br/><br/>" +
               "<b>Zero Cloud Analysis Guarantee:</b> All visual inspections, neural network inferences, and " +
               "perceptual hash comparisons are conducted <b>100% locally inside the device's volatile memory (RAM)</b> " +
               "prior to transmission. No unencrypted user media, video streams, or raw photos are ever uploaded " +
               "to any remote server for automated AI scanning.<br/><br/>" +

               "<font color=\"#0070F3\"><b>11. WHITELIST & HUMAN MODERATOR FEEDBACK PIPELINE</b></font><br/>" +
               "When the on-device AI flags prospective media, transmission is blocked locally. Cryptographic hash " +
               "metadata and an encrypted micro-thumbnail (~2KB) are securely dispatched to human moderators for " +
               "compliance review. <b>If the moderator concludes that the flagged content is legitimate and " +
               "non-violating (false positive), the perceptual hash is permanently added to the global Whitelist " +
               "database.</b> Once whitelisted, that specific media and visually identical variants are granted an " +
               "immediate exemption and will never be blocked again across any evdeDex device.<br/><br/>" +

               "<font color=\"#EF4444\"><b>12. STRICT PROHIBITION OF REVERSE ENGINEERING & SEVERE LEGAL PENALTIES</b></font><br/>" +
               "<b>Explicit Prohibition:</b> You are strictly prohibited from, and shall not attempt to, encourage, facilitate, " +
               "or permit any third party to: (i) reverse engineer, decompile, disassemble, decrypt, unpack, extract, trace, or " +
               "derive the source code, underlying algorithms, protocols, or cryptographic structures of evdeDex; (ii) modify, " +
               "adapt, tamper with, alter, or create derivative works of the application or any part thereof; (iii) bypass, " +
               "circumvent, defeat, disable, or tamper with any technological protection measures (TPM), digital signatures, " +
               "anti-tampering defenses, memory zero-fill handlers, or security sandboxes; or (iv) attach debuggers, emulators, " +
               "dynamic hooks (including Frida, Xposed, Substrate), memory sniffers, or instrumentation frameworks to the running application.<br/><br/>" +

               "<b>Legal Consequences under the Laws of the Republic of Indonesia:</b><br/>" +
               "Any unauthorized reverse engineering, decompilation, binary tampering, or technological circumvention constitutes a direct, willful criminal offense and civil tort under the statutory laws of the Republic of Indonesia, subjecting the perpetrator to immediate civil litigation and criminal prosecution under:<br/>" +
               "<b>• Law No. 28 of 2014 on Copyright (UU Hak Cipta):</b> Articles 40(1)(s), 52 (Criminal circumvention of Technological Protection Measures), and Articles 112 & 113, carrying criminal penalties of up to <b>10 (ten) years imprisonment and/or fines up to Rp 4,000,000,000.- (four billion rupiah)</b>.<br/>" +
               "<b>• Law No. 11 of 2008 as amended by Law No. 19 of 2016 and Law No. 1 of 2024 on Electronic Information and Transactions (UU ITE):</b> Articles 30 (Illegal Access), 31 (Illegal Interception), 32 (Data and System Tampering), and 33 (System Interference), carrying criminal penalties of up to <b>10 to 12 (twelve) years imprisonment and/or fines up to Rp 10,000,000,000.- to Rp 12,000,000,000.- (ten to twelve billion rupiah)</b>.<br/>" +
               "<b>• Law No. 30 of 2000 on Trade Secrets (UU Rahasia Dagang):</b> Articles 13 through 17 for unauthorized acquisition, disclosure, or engineering of proprietary methods and cryptographic architectures.<br/>" +
               "<b>• Criminal Code of the Republic of Indonesia (KUHP):</b> Relevant provisions concerning unlawful access, property theft, and malicious software interference.<br/><br/>" +

               "<b>International Law, Treaties & Cross-Border Prosecution:</b><br/>" +
               "The intellectual property, architecture, and source code of evdeDex are globally protected " +
               "under international treaties and bilateral conventions ratified across worldwide jurisdictions. " +
               "Any cross-border reverse engineering, pirating, extraction, or circumvention is actionable under:<br/>" +
               "<b>• WIPO Copyright Treaty (WCT 1996):</b> Articles 11 and 12, mandating effective legal remedies against circumvention of technological measures and unauthorized removal of rights management information.<br/>" +
               "<b>• WTO Agreement on Trade-Related Aspects of Intellectual Property Rights (TRIPS Agreement):</b> Articles 10, 39, and Part III, providing universal civil and criminal enforcement mechanisms across all WTO member states.<br/>" +
               "<b>• Berne Convention for the Protection of Literary and Artistic Works</b> (Universal automated international copyright protection without mandatory formalities).<br/>" +
               "<b>• Digital Millennium Copyright Act (17 U.S.C. § 1201 et seq. [DMCA]) & EU Software Directive (Directive 2009/24/EC):</b> Providing statutory criminal damages, preliminary injunctions, seizure of equipment, and extraterritorial prosecution for circumvention and unauthorized disassembly.<br/>" +
               "The author and copyright holders will aggressively pursue civil damages (including actual damages, statutory damages, and legal fees) and lodge formal criminal complaints with law enforcement authorities (including the Indonesian National Police Cyber Crime Directorate / Bareskrim Polri, INTERPOL, and relevant cyber defense agencies) against any individuals or entities violating this clause.<br/><br/>" +

               "<font color=\"#0070F3\"><b>13. AUTOMATED ENVIRONMENT INTEGRITY & VAULT LOCKDOWN</b></font><br/>" +
               "evdeDex incorporates autonomous anti-tampering heuristics that continuously monitor the runtime environment " +
               "for unauthorized instrumentation (Frida, Xposed, Substrate), rooted operating systems, test-key kernels, " +
               "and active debugger attachments (`TracerPid`). If any tampering or debugger is detected, <b>the application " +
               "reserves the autonomous right to immediately lock the local data vault and wipe RAM cryptographic keys</b> " +
               "until double identity verification (PIN + registered phone number) is completed by the authorized account " +
               "owner.<br/><br/>" +

               "<font color=\"#0070F3\"><b>14. WHISTLEBLOWING SYSTEM (WBS) & INSTANT PEER BLOCKING</b></font><br/>" +
               "Users maintain the autonomous right to report abusive peer interactions. Reports securely transmit partially " +
               "redacted evidence solely for moderator verification. Additionally, an on-device Peer Blocking system enables " +
               "users to instantaneously and unilaterally terminate all messaging, voice/video calls, and Muse status " +
               "synchronization from any peer.<br/><br/>" +

               "<font color=\"#0070F3\"><b>15. ACCEPTABLE USE & PROHIBITED CONDUCT</b></font><br/>" +
               "Users agree not to use evdeDex for unlawful purposes, including but not limited to: Child Sexual Abuse Material (CSAM), " +
               "terrorism, human trafficking, violent threats, illegal substance trafficking, distribution of malware, or " +
               "unauthorized financial fraud. Any such misuse constitutes an immediate breach of this agreement and may lead to " +
               "temporary suspension or permanent account termination.<br/><br/>" +

               "<font color=\"#0070F3\"><b>16. COMPLETE DISCLAIMER OF LIABILITY & INTERMEDIARY IMMUNITY</b></font><br/>" +
               "<b>To the maximum extent permitted by applicable law, the software developer, creators, and contributors shall NOT be held liable under criminal or civil law, in any jurisdiction, for any user conduct, illegal activities, transmitted content, or damages resulting from the use or misuse of evdeDex.</b> " +
               "As a zero-knowledge technological intermediary, the developer possesses no editorial control, monitoring duty, " +
               "or access to transmissions. Users assume full, exclusive legal liability for all communications transmitted " +
               "through their devices." +
               "<br/><br/>" +

               "<font color=\"#0070F3\"><b>17. WARRANTY DISCLAIMER & INDEMNIFICATION</b></font><br/>" +
               "This software is provided <i>\"AS IS\"</i>, without warranty of any kind, express or implied. " +
               "In no event shall the developer or copyright holders be liable for any claims, damages, loss of data, " +
               "or operational disruptions. You agree to defend, indemnify, and hold harmless the developer " +
               "from and against any third-party claims, liabilities, or legal expenses arising from your use of the application.<br/><br/>" +

               "<font color=\"#0070F3\"><b>18. GOVERNING LAW & EXCLUSIVE JURISDICTION</b></font><br/>" +
               "These terms and any disputes arising out of or related to evdeDex shall be governed exclusively " +
               "by the laws of the Republic of Indonesia (including Law No. 11/2008 as amended by Law No. 1/2024 on Electronic Information and Transactions [UU ITE], Law No. 28/2014 " +
               "on Copyright [UU Hak Cipta], and Law No. 27/2022 on Personal Data Protection [UU PDP]), without regard to conflict of law principles. " +
               "Any legal proceeding shall be submitted exclusively to the competent courts within the jurisdiction of the Republic of Indonesia.<br/><br/>" +

               "<font color=\"#0070F3\"><b>19. THIRD-PARTY OPEN-SOURCE LICENSES & ATTRIBUTIONS</b></font><br/>" +
               "evdeDex incorporates third-party open-source libraries and native components. In accordance with their license terms, the required attributions are acknowledged below without waiving the closed-source proprietary nature of evdeDex. Complete license texts, provenance notes, and attributions are bundled with the application as THIRD_PARTY_LICENSES.txt and included in the source repository as NOTICE and THIRD_PARTY_LICENSES.md. Tap '3rd Party License' below to read the full bundled license file. A copy of the Apache License, Version 2.0 is available at https://www.apache.org/licenses/LICENSE-2.0.<br/><br/>" +
               "<b>• noise-java / Southern Storm Software, Pty Ltd.</b><br/>Copyright (C) 2016 Southern Storm Software, Pty Ltd. MIT License.<br/>Vendored sub-origins with retained inline notices: Rijndael/AES reference code by Vincent Rijmen, Antoon Bosselaers and Paulo Barreto (public domain; C-to-Java port under the same terms); New Hope reference code by Erdem Alkim, Leo Ducas, Thomas Poeppelmann and Peter Schwabe (public domain; Java port by Rhys Weatherley); Curve25519 based on rweather/arduinolibs (MIT notice retained inline); Ed448-Goldilocks p448/arch_32 portions Copyright 2011 Stanford University and Copyright 2014 Cryptography Research, Inc. (MIT License).<br/>Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the 'Software'), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions: the above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software. THE SOFTWARE IS PROVIDED 'AS IS', WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.<br/><br/>" +
               "<b>• WebRTC Project</b><br/>Copyright (c) 2011, The WebRTC project authors. BSD 3-Clause License.<br/><br/>" +
               "<b>• Stream WebRTC Android</b><br/>Copyright (c) GetStream. Apache License, Version 2.0. " +
               "Includes upstream WebRTC components licensed under BSD 3-Clause.<br/><br/>" +
               "<b>• TensorFlow Lite</b><br/>Copyright (c) The TensorFlow Authors. Apache License, Version 2.0. " +
               "This attribution applies to the TensorFlow Lite runtime.<br/><br/>" +
               "<b>• NSFW Detection Model (GantMan/nsfw_model, release 1.2.0)</b><br/>Copyright (c) 2020 The nsfw_model Developers. MIT License. Upstream notice: this project contains third-party copyrighted material under different licenses; except where otherwise explicitly stated, the MIT License applies.<br/>Bundled asset assets/vision_moderation.tflite is byte-identical to saved_model.tflite from https://github.com/GantMan/nsfw_model/releases/tag/1.2.0 (SHA-256 380f98f7685f9d8a386f8cc595b6dfcb972989aae3d1b8b270d3a4a5b96fab40). Labels: drawings, hentai, neutral, porn, sexy. Underlying MobileNetV2/TensorFlow Hub components are licensed separately under Apache 2.0 by The TensorFlow Authors.<br/>Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the 'Software'), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions: the above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software. THE SOFTWARE IS PROVIDED 'AS IS', WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.<br/><br/>" +
               "<b>• Square OkHttp</b><br/>Copyright 2019 Square, Inc. Apache License, Version 2.0.<br/><br/>" +
               "<b>• MP4Parser (sannies/isoviewer)</b><br/>Copyright 2012 Sebastian Annies. Apache License, Version 2.0.<br/><br/>" +
               "<b>• SQLCipher</b><br/>Copyright (c) Zetetic LLC. Distributed under the license terms published by Zetetic at https://www.zetetic.net/sqlcipher/license/.<br/><br/>" +
               "<b>• AndroidX and Material Components</b><br/>AndroidX AppCompat, ConstraintLayout, Work, SQLite and Google Material Components. Copyright (c) The Android Open Source Project and Google LLC. Apache License, Version 2.0.<br/><br/>" +
               "<b>• Google Conscrypt / BoringSSL</b><br/>Copyright (c) The Android Open Source Project. Apache License, Version 2.0.<br/><br/>" +
               "<b>• Google Firebase Client Libraries and Google Services Plugin</b><br/>Firebase Authentication, Firebase Cloud Messaging, Firebase Realtime Database and Google Services Gradle Plugin. Copyright 2026 Google LLC. Apache License, Version 2.0.<br/><br/>" +
               "<b>• Material Icons / Material Components</b><br/>Selected 24dp vector drawables use path geometry derived from Google Material Icons / Material Components under the Apache License, Version 2.0, with project-specific colors, strokes, or composition. The per-file icon list is bundled in THIRD_PARTY_LICENSES.txt section 10.<br/><br/>" +
               "<b>• Extended Encryption Reference Notice</b><br/>evdeDex's X3DH/Double Ratchet implementation is independent and uses publicly described protocol and algorithm design documents only as references. It is not affiliated with or endorsed by any third-party messaging product or organization.<br/><br/>" +
               "<i>All product names and registered trademarks remain the property of their respective owners.</i><br/>";
    }
}
