/*
 * Shows a dialog that lists content reports in which this device is either the reporter or the
 * reported party, and lets the user open a report, check that reported content is gone, or send an
 * appeal. The list first fills from LocalRepo at once. A background thread then asks the report
 * endpoint for this device's reports, writes each one into LocalRepo and reloads the list on the
 * UI thread. Verification and appeal post a signed form to the same endpoint, told apart only by
 * the action field. Afterwards they rerun the sync with no list attached, so only the local store
 * is refreshed. View work runs on the UI thread, and network calls run on plain threads.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state. Every method is static and receives the activity, the repository, the theme flag
 * and, where needed, the display density as arguments.
 */
public class IllegalReportsPanelManager {

    /**
     * Can be called from any thread because the whole panel is built inside runOnUiThread. It
     * returns without effect when the activity is null or finishing, since a Dialog needs a live
     * window to attach to.
     */
    public static void showIllegalReportsDialog(MainActivity activity, LocalRepo localRepo) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            // The dark flag defaults to false when it was never stored, which gives the light
            // palette throughout.
            boolean isDark = prefs.getBoolean("isDark", false);
            // Every size below is a dp value multiplied by density and then truncated by the int
            // cast. At density 2.75, the 12 dp side padding becomes 33 px and the 100 dp list
            // bottom padding becomes 275 px.
            float density = activity.getResources().getDisplayMetrics().density;

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            LinearLayout rootLayout = new LinearLayout(activity);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.setPadding((int) (12 * density), (int) (14 * density), (int) (12 * density), (int) (12 * density));
            rootLayout.setBackground(AppPanels.getFlatGlass(activity, isDark));

            TextView tvHeader = new TextView(activity);
            tvHeader.setText("Illegal Content Compliance & Reports");
            tvHeader.setTextSize(16f);
            tvHeader.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tvHeader.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
            rootLayout.addView(tvHeader);

            TextView tvSub = new TextView(activity);
            tvSub.setText("Overview of reports filed by you or received against your account:");
            tvSub.setTextSize(12f);
            tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = (int) (2 * density);
            subLp.bottomMargin = (int) (12 * density);
            tvSub.setLayoutParams(subLp);
            rootLayout.addView(tvSub);

            // The spinner sits above the list and stays visible while the cached rows show. Only
            // the UI callback of the sync hides it.
            ProgressBar pbLoading = new ProgressBar(activity);
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams((int) (36 * density), (int) (36 * density));
            pbLp.gravity = Gravity.CENTER_HORIZONTAL;
            pbLp.topMargin = (int) (20 * density);
            pbLoading.setLayoutParams(pbLp);
            rootLayout.addView(pbLoading);

            ListView lvReports = new ListView(activity);
            lvReports.setDivider(null);
            lvReports.setDividerHeight(0);
            lvReports.setClipToPadding(false);
            // Bottom padding combined with clipToPadding off lets the last row scroll up clear of
            // the bottom edge instead of being cut at the padding.
            lvReports.setPadding(0, 0, 0, (int) (100 * density));
            // Zero height with weight 1 gives the list whatever height is left after the header,
            // subtitle, spinner and close button, so the button stays on screen however many rows
            // there are.
            LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            lvReports.setLayoutParams(lvLp);
            rootLayout.addView(lvReports);

            // Backing list shared by the adapter and the sync. It is changed only on the UI
            // thread, and each change is followed by notifyDataSetChanged.
            ArrayList<HashMap<String, String>> reportsList = new ArrayList<>();
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() { return reportsList.size(); }

                @Override
                public Object getItem(int pos) { return reportsList.get(pos); }

                @Override
                public long getItemId(int pos) { return pos; }

                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = new LinearLayout(activity);
                        ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
                        convertView.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
                        convertView.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark));
                        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        itemLp.bottomMargin = (int) (8 * density);
                        convertView.setLayoutParams(itemLp);

                        LinearLayout topRow = new LinearLayout(activity);
                        topRow.setOrientation(LinearLayout.HORIZONTAL);
                        topRow.setGravity(Gravity.CENTER_VERTICAL);
                        topRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView tvRole = new TextView(activity);
                        tvRole.setId(View.generateViewId());
                        tvRole.setTextSize(11f);
                        tvRole.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        topRow.addView(tvRole);

                        View spacer = new View(activity);
                        // A zero-width weighted spacer pushes the status label to the right end of
                        // the top row, whatever the role text's length.
                        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(0, 1, 1.0f);
                        topRow.addView(spacer, spLp);

                        TextView tvStatus = new TextView(activity);
                        tvStatus.setId(View.generateViewId());
                        tvStatus.setTextSize(11f);
                        tvStatus.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        topRow.addView(tvStatus);

                        ((LinearLayout) convertView).addView(topRow);

                        TextView tvTopic = new TextView(activity);
                        tvTopic.setId(View.generateViewId());
                        tvTopic.setTextSize(13.5f);
                        tvTopic.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        LinearLayout.LayoutParams topicLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        topicLp.topMargin = (int) (6 * density);
                        tvTopic.setLayoutParams(topicLp);
                        ((LinearLayout) convertView).addView(tvTopic);

                        TextView tvDate = new TextView(activity);
                        tvDate.setId(View.generateViewId());
                        tvDate.setTextSize(11f);
                        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dateLp.topMargin = (int) (4 * density);
                        tvDate.setLayoutParams(dateLp);
                        ((LinearLayout) convertView).addView(tvDate);
                    }

                    // A key absent from the map yields null here, and each field handles null at
                    // display time.
                    HashMap<String, String> item = reportsList.get(pos);
                    String uuid = item.get("report_uuid");
                    String role = item.get("role");
                    String status = item.get("status");
                    String topic = item.get("topic");
                    String dateStr = item.get("created_at");

                    // Child positions follow the layout built above: role, spacer, status in the top row
                    LinearLayout rootItem = (LinearLayout) convertView;
                    LinearLayout topRow = (LinearLayout) rootItem.getChildAt(0);
                    TextView tvRole = (TextView) topRow.getChildAt(0);
                    TextView tvStatus = (TextView) topRow.getChildAt(2);
                    TextView tvTopic = (TextView) rootItem.getChildAt(1);
                    TextView tvDate = (TextView) rootItem.getChildAt(2);

                    // Only a role equal to REPORTER, ignoring case, counts as the reporter side.
                    // Any other value, including null or an empty string, is shown as the reported
                    // side.
                    boolean isReporter = "REPORTER".equalsIgnoreCase(role);

                    if (tvRole != null) {
                        tvRole.setText(isReporter ? "YOUR REPORT (REPORTER)" : "ACTION REQUIRED (REPORTED)");
                        tvRole.setTextColor(isReporter ? Color.parseColor("#38BDF8") : Color.parseColor("#EF4444"));
                    }

                    if (tvStatus != null) {
                        tvStatus.setText(status != null ? status : "PENDING");
                        // Rows where this device is reported are always red, whatever the status.
                        // For the reporter, RESOLVED is green, VALID or ESCALATED is red, INVALID
                        // is grey, and anything else is amber, including a null status shown as
                        // PENDING.
                        if (!isReporter) {
                            tvStatus.setTextColor(Color.parseColor("#EF4444"));
                        } else {
                            if ("RESOLVED".equalsIgnoreCase(status)) {
                                tvStatus.setTextColor(Color.parseColor("#10B981"));
                            } else if ("VALID".equalsIgnoreCase(status) || "ESCALATED".equalsIgnoreCase(status)) {
                                tvStatus.setTextColor(Color.parseColor("#EF4444"));
                            } else if ("INVALID".equalsIgnoreCase(status)) {
                                tvStatus.setTextColor(Color.parseColor("#94A3B8"));
                            } else {
                                tvStatus.setTextColor(Color.parseColor("#F59E0B"));
                            }
                        }
                    }

                    if (tvTopic != null) {
                        // A null or empty topic falls back to a generic violation label.
                        tvTopic.setText(topic != null && !topic.isEmpty() ? topic : "Illegal Content Violation");
                        tvTopic.setTextColor(!isReporter ? Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.parseColor("#0F172A")));
                    }

                    if (tvDate != null) {
                        // A null uuid prints as the word null through string concatenation. The
                        // time goes through formatTimestamp, which returns a dash for a blank
                        // value.
                        tvDate.setText("Report ID: " + uuid + " • " + formatTimestamp(dateStr));
                        tvDate.setTextColor(!isReporter ? Color.parseColor("#F87171") : ThemeHelper.getDialogBodyTextColor(isDark));
                    }

                    // The listener is set again on every bind, so a recycled row opens the report
                    // now at this position, not the one it was first built for.
                    convertView.setOnClickListener(vClick -> showReportDetailDialog(activity, localRepo, item, isDark, density));

                    return convertView;
                }
            };
            lvReports.setAdapter(adapter);

            // Cached rows show before the network sync starts. The sync later clears this same
            // list and reloads it.
            reportsList.addAll(localRepo.getAllLocalReports());
            adapter.notifyDataSetChanged();

            Button btnClosePanel = new Button(activity);
            btnClosePanel.setText("Close");
            btnClosePanel.setTextColor(Color.WHITE);
            btnClosePanel.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnClosePanel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams((int)(110 * density), (int)(42 * density));
            closeLp.gravity = Gravity.CENTER_HORIZONTAL;
            closeLp.topMargin = (int) (8 * density);
            btnClosePanel.setLayoutParams(closeLp);
            // Close only dismisses the panel. A sync still running finishes and posts its update
            // to this panel's list even after it is gone.
            btnClosePanel.setOnClickListener(v -> dialog.dismiss());
            rootLayout.addView(btnClosePanel);

            dialog.setContentView(rootLayout);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The window takes 94% of the screen width and 82% of its height, so a 1080 by
                // 2400 px screen gives 1015 by 1968 px. The transparent window background lets the
                // panel's own drawable show without the default dialog frame.
                dialog.getWindow().setLayout(
                        (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94),
                        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82)
                );
            }
            dialog.show();

            // Started after show so the spinner is visible during the request. The list, adapter
            // and spinner are handed over so the sync can update them when it ends.
            syncReportsAndRenderList(activity, localRepo, reportsList, adapter, pbLoading, isDark);
        });
    }

    /**
     * Fetches this device's reports, writes each into LocalRepo, then on the UI thread hides pb
     * and reloads reportsList from LocalRepo. The UI step sits in finally, so it runs alike on
     * success, HTTP failure, bad JSON or any thrown error, and the list always ends up showing
     * whatever LocalRepo holds. Callers passing null for the list, adapter and spinner refresh
     * only the store.
     */
    private static void syncReportsAndRenderList(MainActivity activity, LocalRepo localRepo, ArrayList<HashMap<String, String>> reportsList, BaseAdapter adapter, ProgressBar pb, boolean isDark) {
        new Thread(() -> {
            try {
                String myDevId = DeviceHelper.getDeviceID(activity);
                // The body is a signed form built by SecurityHelper for this device id. The same
                // id is also sent as dev_id.
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, myDevId)
                        .add("action", "get_my_reports")
                        .add("dev_id", myDevId)
                        .build();

                Request req = new Request.Builder()
                        .url("https://api.example/p2pchat/submit_report.php")
                        .post(body)
                        .build();

                Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                // A failed status or a missing body closes the response here, and the check below
                // then skips parsing. On success, the response is closed right after its body
                // string is read.
                if (!res.isSuccessful() || res.body() == null) res.close();
                if (res.isSuccessful() && res.body() != null) {
                    String resStr = res.body().string();
                    res.close();
                    JSONObject root = new JSONObject(resStr);
                    // Any status other than SUCCESS, ignoring case, or a missing reports array
                    // leaves LocalRepo untouched.
                    if ("SUCCESS".equalsIgnoreCase(root.optString("status"))) {
                        JSONArray array = root.optJSONArray("reports");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                // optString returns an empty string for a missing key, so absent
                                // fields are stored as empty text rather than null.
                                String rUuid = obj.optString("report_uuid");
                                String role = obj.optString("role");
                                String pId = obj.optString("peer_id");
                                String topic = obj.optString("topic");
                                String status = obj.optString("status");
                                String deadline = obj.optString("deadline_at");
                                String notes = obj.optString("notes");
                                String appeal = obj.optString("appeal_text");

                                // Reports are only saved or updated here. A report that no longer
                                // appears in the response is not removed by this loop.
                                localRepo.saveOrUpdateLocalReport(rUuid, role, pId, topic, status, "", deadline, notes, appeal);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {} finally {
                // Views may only be touched on the UI thread, so hiding the spinner and reloading
                // the list are posted back to it.
                activity.runOnUiThread(() -> {
                    if (pb != null) pb.setVisibility(View.GONE);
                    if (reportsList != null && adapter != null) {
                        reportsList.clear();
                        reportsList.addAll(localRepo.getAllLocalReports());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens a modal with the full report rendered as escaped HTML, plus action buttons chosen by
     * role and status.
     */
    private static void showReportDetailDialog(MainActivity activity, LocalRepo localRepo, HashMap<String, String> item, boolean isDark, float density) {
        Dialog detailDialog = new Dialog(activity);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setCancelable(true);
        detailDialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22 * density), (int) (24 * density), (int) (22 * density), (int) (24 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        String uuid = item.get("report_uuid");
        String role = item.get("role");
        String status = item.get("status");
        String topic = item.get("topic");
        String deadline = item.get("deadline_at");
        String notes = item.get("notes");
        // A missing key gives null. htmlText shows that as the text null, and the emptiness checks
        // below skip it.
        String appeal = item.get("appeal_text");

        boolean isReporter = "REPORTER".equalsIgnoreCase(role);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(isReporter ? "Report Detail (Reporter)" : "Compliance Warning (Reported)");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isReporter ? Color.parseColor("#38BDF8") : Color.parseColor("#EF4444"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvInfo = new TextView(activity);
        StringBuilder sb = new StringBuilder();
        // The reported side gets every line in red font tags. The reporter side uses plain bold
        // labels in the theme body colour.
        if (!isReporter) {
            sb.append("<font color='#EF4444'><b>Report ID:</b> ").append(htmlText(uuid)).append("</font><br>");
            sb.append("<font color='#EF4444'><b>Status:</b> ").append(htmlText(status)).append("</font><br><br>");
            sb.append("<font color='#EF4444'><b>Violation Topic:</b><br>").append(htmlText(topic)).append("</font><br><br>");
            // The deletion deadline and its warning appear only for the reported side, only when
            // the status is VALID, and only when a deadline is present.
            if (deadline != null && !deadline.isEmpty() && "VALID".equalsIgnoreCase(status)) {
                sb.append("<font color='#B91C1C'><b>Deletion Deadline:</b> ").append(htmlText(deadline)).append("</font><br><br>");
                sb.append("<font color='#EF4444'><i>Please delete the violating chat from your conversation before the deadline to prevent administrative sanctions.</i></font><br><br>");
            }
            if (notes != null && !notes.isEmpty()) {
                sb.append("<font color='#EF4444'><b>Moderator Notes:</b><br>").append(htmlText(notes)).append("</font><br><br>");
            }
            if (appeal != null && !appeal.isEmpty()) {
                sb.append("<font color='#EF4444'><b>Submitted Appeal:</b><br>").append(htmlText(appeal)).append("</font><br><br>");
            }
        } else {
            sb.append("<b>Report ID:</b> ").append(htmlText(uuid)).append("<br>");
            sb.append("<b>Status:</b> ").append(htmlText(status)).append("<br><br>");
            sb.append("<b>Violation Topic:</b><br>").append(htmlText(topic)).append("<br><br>");
            if (notes != null && !notes.isEmpty()) {
                sb.append("<b>Moderator Notes:</b><br>").append(htmlText(notes)).append("<br><br>");
            }
            if (appeal != null && !appeal.isEmpty()) {
                sb.append("<b>Submitted Appeal:</b><br>").append(htmlText(appeal)).append("<br><br>");
            }
        }

        // Html.fromHtml turns the b, i, br and font tags built above into styled text. The
        // user-supplied values inside them were escaped first.
        tvInfo.setText(Html.fromHtml(sb.toString()));
        tvInfo.setTextSize(13f);
        tvInfo.setTextColor(!isReporter ? Color.parseColor("#EF4444") : ThemeHelper.getDialogBodyTextColor(isDark));
        root.addView(tvInfo);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int) (12 * density), 0, 0);

        // A reporter with VALID status gets Verify, a reported party with VALID gets Appeal, and
        // every other combination gets only Close. Each extra button is followed by a 10 dp spacer
        // before Close.
        if (isReporter && "VALID".equalsIgnoreCase(status)) {
            Button btnVerify = new Button(activity);
            btnVerify.setText("Verify Deletion Now");
            btnVerify.setTextColor(Color.WHITE);
            btnVerify.setTextSize(12f);
            btnVerify.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnVerify.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
            btnVerify.setOnClickListener(vClick -> {
                // The detail dialog is dismissed before the check starts, so any prompt or result
                // appears as a separate dialog.
                detailDialog.dismiss();
                verifyReportDeletion(activity, localRepo, uuid, isDark);
            });
            btnRow.addView(btnVerify, new LinearLayout.LayoutParams((int)(160 * density), (int)(42 * density)));
            View sp = new View(activity);
            btnRow.addView(sp, new LinearLayout.LayoutParams((int)(10 * density), 1));
        }

        if (!isReporter && "VALID".equalsIgnoreCase(status)) {
            Button btnAppeal = new Button(activity);
            btnAppeal.setText("Submit Appeal");
            btnAppeal.setTextColor(Color.WHITE);
            btnAppeal.setTextSize(12f);
            btnAppeal.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnAppeal.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            btnAppeal.setOnClickListener(vClick -> {
                detailDialog.dismiss();
                promptAppealDialog(activity, localRepo, uuid, isDark);
            });
            btnRow.addView(btnAppeal, new LinearLayout.LayoutParams((int)(130 * density), (int)(42 * density)));
            View sp = new View(activity);
            btnRow.addView(sp, new LinearLayout.LayoutParams((int)(10 * density), 1));
        }

        Button btnClose = new Button(activity);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(12f);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnClose.setOnClickListener(vClick -> detailDialog.dismiss());
        btnRow.addView(btnClose, new LinearLayout.LayoutParams((int)(90 * density), (int)(42 * density)));

        root.addView(btnRow);

        detailDialog.setContentView(root);
        if (detailDialog.getWindow() != null) {
            detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 90% of the screen, and height wraps the content.
            detailDialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        detailDialog.show();
    }

    /**
     * Decides whether the reported message is gone, either from a stored binding or by asking the
     * user, and hands that verdict to executeVerification.
     */
    private static void verifyReportDeletion(MainActivity activity, LocalRepo localRepo, String reportId, boolean isDark) {
        // Maps a report id to the id of the locally stored message it refers to
        SharedPreferences prefs = activity.getSharedPreferences("ReportBindings", Context.MODE_PRIVATE);
        // A report without a binding returns null and leads to the manual prompt below.
        String localMsgId = prefs.getString(reportId, null);

        if (localMsgId == null) {
            GlassDialog.show(activity, "Manual Verification", "We couldn't automatically locate the message in your local database. Has the reported user deleted the illegal content?", "Type YES if deleted, NO if still exists", true, true, (yes, input) -> {
                // Only a confirming answer with non-null input is acted on. Dismissing the prompt
                // sends nothing.
                if (yes && input != null) {
                    // YES means deleted and resolves the report, while NO means still present and
                    // escalates it. The match ignores case and surrounding spaces, so " yes " also
                    // resolves. Any other text shows a hint and sends nothing.
                    boolean isDeletedManual = input.trim().equalsIgnoreCase("YES");
                    boolean isStillPresentManual = input.trim().equalsIgnoreCase("NO");
                    if (isDeletedManual) {
                        executeVerification(activity, localRepo, reportId, true, isDark);
                    } else if (isStillPresentManual) {
                        executeVerification(activity, localRepo, reportId, false, isDark);
                    } else {
                        GlassDialog.showTransientInfo(activity, "Invalid input. Type YES or NO.");
                    }
                }
            });
            // Returning here keeps the automatic check below from running without a binding.
            return;
        }

        // Starts false, so if the stored id is not a number or the lookup throws, the message
        // counts as deleted and the report is resolved.
        boolean isStillPresent = false;
        try {
            long msgId = Long.parseLong(localMsgId);
            isStillPresent = localRepo.isMessageExistsById(msgId);
        } catch (Exception ignored) {}

        boolean isDeleted = !isStillPresent;
        executeVerification(activity, localRepo, reportId, isDeleted, isDark);
    }

    /**
     * Posts resolve_report when isDeleted is true and escalate_report otherwise, then shows the
     * outcome on the UI thread.
     */
    private static void executeVerification(MainActivity activity, LocalRepo localRepo, String reportId, boolean isDeleted, boolean isDark) {
        String action = isDeleted ? "resolve_report" : "escalate_report";
        // Shown on the calling thread before the request starts. Both callers here run from UI
        // callbacks.
        GlassDialog.showTransientInfo(activity, "Verifying deletion status...");

        new Thread(() -> {
            try {
                String myDevId = DeviceHelper.getDeviceID(activity);
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, myDevId)
                        .add("action", action)
                        .add("report_id", reportId)
                        .build();

                Request req = new Request.Builder()
                        .url("https://api.example/p2pchat/submit_report.php")
                        .post(body)
                        .build();

                Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                // The response is closed without being read. A failed HTTP status shows an error
                // message; otherwise the result dialog below is chosen only by isDeleted.
                boolean accepted = res.isSuccessful();
                res.close();
                if (!accepted) {
                    // Returning here skips the result dialogs, so only the failure message shows.
                    activity.runOnUiThread(() -> GlassDialog.showTransientInfo(activity, "Verification failed. Please try again later."));
                    return;
                }

                activity.runOnUiThread(() -> {
                    if (isDeleted) {
                        // Which dialog appears depends only on isDeleted, since the response body
                        // is never read.
                        GlassDialog.show(activity, "Case Resolved", "Verification complete. The reported content has been successfully deleted from your device. The case is now closed.", null, false, true, (yes, answer) -> {
                            // The dialog callback reruns the sync with no list attached, so only
                            // LocalRepo is refreshed. The list panel behind keeps its current rows
                            // until it is reopened.
                            syncReportsAndRenderList(activity, localRepo, null, null, null, isDark);
                        });
                    } else {
                        GlassDialog.show(activity, "Escalation Sent", "Verification complete. The content is STILL PRESENT on your device. The case has been escalated to the Administrator for final review.", null, false, true, (yes, answer) -> {
                            syncReportsAndRenderList(activity, localRepo, null, null, null, isDark);
                        });
                    }
                });
            } catch (Throwable e) {
                // Any thrown error, from building the signed body to the call itself, ends here
                // with the network error message.
                activity.runOnUiThread(() -> GlassDialog.showTransientInfo(activity, "Verification failed due to network error."));
            }
        }).start();
    }

    /**
     * Collects appeal text in its own dialog and posts it with the report id on a background
     * thread.
     */
    private static void promptAppealDialog(MainActivity activity, LocalRepo localRepo, String reportId, boolean isDark) {
        Dialog appealDialog = new Dialog(activity);
        appealDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appealDialog.setCancelable(true);

        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        panel.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView title = new TextView(activity);
        title.setText("Submit Content Appeal");
        title.setTextSize(16f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        EditText etAppeal = new EditText(activity);
        etAppeal.setHint("State your explanation and reasons why the content is not illegal...");
        etAppeal.setTextSize(13.5f);
        etAppeal.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        etAppeal.setHintTextColor(Color.parseColor("#94A3B8"));
        etAppeal.setMinLines(3);
        etAppeal.setMaxLines(6);
        etAppeal.setGravity(Gravity.TOP);
        etAppeal.setBackground(AppPanels.getPillInputBg(activity, isDark));
        etAppeal.setPadding((int) (18 * density), (int) (12 * density), (int) (18 * density), (int) (12 * density));
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etLp.topMargin = (int) (12 * density);
        etLp.bottomMargin = (int) (16 * density);
        etAppeal.setLayoutParams(etLp);
        panel.addView(etAppeal);

        CustomKeyboardManager appealKeyboard = new CustomKeyboardManager(activity);
        // Stickers are turned off on the custom keyboard attached to the appeal field.
        appealKeyboard.setStickerAllowed(false);
        appealKeyboard.attachToEditText(etAppeal, false);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        // Both buttons share one size, 105 by 42 dp, which is 210 by 84 px at density 2.
        int btnWidth = (int) (105 * density);
        int btnHeight = (int) (42 * density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12f);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(vCancel -> appealDialog.dismiss());
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        View spacer = new View(activity);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int) (12 * density), 1));

        Button btnSend = new Button(activity);
        btnSend.setText("Submit");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setTextSize(12f);
        btnSend.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnSend.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnSend.setOnClickListener(vSend -> {
            // The text is trimmed, so input of only spaces counts as empty and keeps the dialog
            // open with a hint.
            String appealText = etAppeal.getText().toString().trim();
            if (appealText.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please enter your appeal statement.");
                return;
            }
            // The dialog closes before the request is sent. A failed request shows an error
            // message.
            appealDialog.dismiss();

            new Thread(() -> {
                try {
                    String myDevId = DeviceHelper.getDeviceID(activity);
                    RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, myDevId)
                            .add("action", "submit_appeal")
                            .add("reported_dev_id", myDevId)
                            .add("report_id", reportId)
                            .add("appeal_text", appealText)
                            .build();

                    Request req = new Request.Builder()
                            .url("https://api.example/p2pchat/submit_report.php")
                            .post(body)
                            .build();

                    Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                    boolean accepted = res.isSuccessful();
                    res.close();
                    if (!accepted) {
                        activity.runOnUiThread(() -> GlassDialog.showTransientInfo(activity, "Appeal submission failed. Please try again later."));
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        GlassDialog.showTransientInfo(activity, "Appeal submitted successfully.");
                        // As after verification, the sync runs without a list, so only LocalRepo
                        // is refreshed.
                        syncReportsAndRenderList(activity, localRepo, null, null, null, isDark);
                    });
                } catch (Throwable e) {
                    activity.runOnUiThread(() -> GlassDialog.showTransientInfo(activity, "Appeal submission failed due to network error."));
                }
            }).start();
        });
        btnRow.addView(btnSend, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        panel.addView(btnRow);
        appealDialog.setContentView(panel);
        if (appealDialog.getWindow() != null) {
            appealDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            appealDialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        appealDialog.show();
    }

    /**
     * String.valueOf turns null into the text null. Escaping then stops characters such as < and &
     * in stored text from being read as markup by Html.fromHtml.
     */
    private static String htmlText(String value) {
        return Html.escapeHtml(String.valueOf(value));
    }

    /**
     * Reads a UTC timestamp in yyyy-MM-dd HH:mm:ss form and rewrites it as dd/MM/yy HH:mm in the
     * device time zone. With the device at UTC+2, a time of 14:30:00 becomes 16:30. Blank input
     * gives a dash, and text that fails to parse is returned unchanged.
     */
    private static String formatTimestamp(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) return "-";
        try {
            // New formatters are made on each call rather than shared, because SimpleDateFormat
            // holds mutable state. parse reads from the start of the text and ignores anything
            // trailing, so a value with fractional seconds still parses.
            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            src.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = src.parse(dateStr);
            if (d == null) return dateStr;

            SimpleDateFormat dest = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
            dest.setTimeZone(TimeZone.getDefault());
            return dest.format(d);
        } catch (Exception e) {
            return dateStr;
        }
    }
}
