package com.tridium.cloudLink.backup;

import java.util.concurrent.CompletableFuture;

import javax.baja.job.BJob;

/**
 * The state of one cloud backup: the job running it, the future that completes when the upload
 * ends (exceptionally when it fails) and the note the user gave the backup.
 */
public class BackupJobState
{
  public BackupJobState(BJob job, CompletableFuture<Void> future, String notes)
  {
    this.job = job;
    this.future = future;
    this.notes = notes;
  }

  public BJob getJob()
  {
    return job;
  }

  public CompletableFuture<Void> getFuture()
  {
    return future;
  }

  public String getNotes()
  {
    return notes;
  }

  private final BJob job;
  private final CompletableFuture<Void> future;
  private final String notes;
}
