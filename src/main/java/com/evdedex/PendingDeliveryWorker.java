package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PendingDeliveryWorker extends Worker {

    public PendingDeliveryWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // Restart the sync service if it isn't running
            if (!SyncService.isServiceRunning()) {
                Intent intent = new Intent(getApplicationContext(), SyncService.class);
                // From API 26, a service started from the background must use
                // startForegroundService and then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(intent);
                } else {
                    getApplicationContext().startService(intent);
                }
            }

            // Sweep expired pending messages
            SyncRelayManager.sweepExpiredPendingMessages(getApplicationContext(), LocalRepo.getInstance(getApplicationContext()));

            // Run scheduled presence gate checks
            PresenceGateManager.runScheduledChecks(getApplicationContext());

            // Retry stalled wake-pulls
            PresenceGateManager.maybeSendStuckWakePulls(getApplicationContext());

            // Trigger polling immediately via SyncService
            SyncService.forceTriggerPolling();

            return ListenableWorker.Result.success();
        } catch (Throwable e) {
            return ListenableWorker.Result.failure();
        }
    }
}
