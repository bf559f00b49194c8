/*
 * Listens for the problem broadcast sent by ServiceHelper.broadcastProblem and by default shows
 * its problem text as a short toast. Subclasses can override onProblem to handle the message
 * differently.
 */
package com.google.tv.mediabrowser.service.helper;

import android.content.Intent;
import android.widget.Toast;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ProblemBroadcastReceiver extends AbstractBroadcastReceiver {
  private static final Set<String> ACTIONS = ImmutableSet.of(
      "com.google.tv.mediabrowser.broadcast.PROBLEM");

  @Override
  protected Set<String> getActions() {
    return ACTIONS;
  }

  @Override
  public void onReceiveInternal(Intent intent) {
    String message = intent.getStringExtra("problem");
    onProblem(message);
  }

  protected void onProblem(String message) {
    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
  }
}
