package com.MeltaRa.intro.viewwrappers.old;

/**
 * The former intro page that offered the scan backup; its class name marks History opened from
 * it (HistoryActivity's CALLER_ACTIVITY), after which back goes on to the first page.
 */
public class BackupScanIntroViewWrapper
{
}
