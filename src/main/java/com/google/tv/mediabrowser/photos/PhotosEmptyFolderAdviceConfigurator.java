/*
 * Fills in the empty-folder view in three steps. It first wires each advice link in the container
 * to a FolderPage action. It then picks a header message and a set of advice view ids from the
 * folder's service, path and resource type, the stored Picasa and Flickr accounts, and whether
 * filters are active. Finally it shows each direct child of the container whose id is in that set
 * and hides the rest.
 */
package com.google.tv.mediabrowser.photos;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.InternalApi;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.leonardo.EmptyFolderAdviceConfigurator;
import com.google.tv.mediabrowser.leonardo.FolderPage;
import com.google.tv.mediabrowser.service.flickr.FlickrPreferences;
import com.google.tv.mediabrowser.service.picasa.PicasaPreferences;

import java.util.Set;

/**
 * Configures the feedback messages displayed in the empty folder.
 * The messages state a reason for an empty folder and suggest an action to fix the problem.
 */
public class PhotosEmptyFolderAdviceConfigurator
    implements EmptyFolderAdviceConfigurator {

  public PhotosEmptyFolderAdviceConfigurator() {
  }

  @Override
  public void show(Uri folderUri, boolean hasFilters, Context context,
      TextView folderIsEmptyHeader, ViewGroup adviceContainer,
      final FolderPage folderPage) {

    // Nothing is configured without a folder.
    if (folderUri == null) {
      // Returning early leaves the header text, the listeners and the child visibility exactly as
      // they were.
      return;
    }

    // Listeners are set on every call, even on links whose advice ends up hidden, so each link
    // always acts on the page passed in most recently.
    adviceContainer.findViewById(R.id.add_account_link).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            folderPage.showSettings();
          }
        });
    adviceContainer.findViewById(R.id.use_filter_bar_link).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            folderPage.focusOnAllSources();
          }
        });
    adviceContainer.findViewById(R.id.switch_to_local_link).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            folderPage.switchToTab(3);
          }
        });
    adviceContainer.findViewById(R.id.switch_to_network_link).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            folderPage.switchToTab(1);
          }
        });

    adviceContainer.findViewById(R.id.advice_navigate_link).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            folderPage.getActivity().onBackPressed();
          }
        });


    Set<Integer> visibleAdvices = Sets.newHashSet();
    // Default header; the branches below replace it only for the local media storage root and for
    // some aggregate folders.
    folderIsEmptyHeader.setText(R.string.folder_is_empty);
    if (PhotosConstants.LOCALFS_SERVICE.equals(UriHelper.getServiceName(folderUri))) {
      String folderPath = UriHelper.getLocalResourcePath(folderUri);
      // Only the media storage root itself gets the USB advice; any other local folder just
      // suggests navigating away.
      if (InternalApi.getMediaStoragePath().equals(folderPath)) {
        folderIsEmptyHeader.setText(R.string.advice_no_usb);
        visibleAdvices.add(R.id.advice_insert_usb);
        visibleAdvices.add(R.id.advice_switch_to_network);
      } else {
        visibleAdvices.add(R.id.advice_navigate);
      }
    } else {
      Set<String> picasaAccounts = new PicasaPreferences(context).getAccounts();
      Set<String> flickrAccounts = new FlickrPreferences(context).getAccounts();
      // True only when neither service has a stored account, for example 0 Picasa and 0 Flickr; a
      // single account in either service makes it false.
      boolean hasNoAccounts = picasaAccounts.size() == 0 && flickrAccounts.size() == 0;
      // An aggregate folder whose resource type is neither contacts nor data, with accounts
      // present, gets no advice and keeps the default header.
      if (UriHelper.isAggregate(folderUri)) {
        if (hasNoAccounts) {
          folderIsEmptyHeader.setText(R.string.advice_no_accounts);
          visibleAdvices.add(R.id.advice_add_account);
          visibleAdvices.add(R.id.advice_switch_to_local);
        } else if ("contacts".equals(UriHelper.getResourceType(folderUri))) {
          folderIsEmptyHeader.setText(R.string.advice_no_friends);
          visibleAdvices.add(R.id.advice_add_account);
          visibleAdvices.add(R.id.advice_follow);
          folderIsEmptyHeader.setText(R.string.advice_no_friends);
        } else if ("data".equals(UriHelper.getResourceType(folderUri))) {
          folderIsEmptyHeader.setText(R.string.advice_no_albums);
          visibleAdvices.add(R.id.advice_add_account);
          visibleAdvices.add(R.id.advice_switch_to_local);
        }
      } else {
        // Any other non-local folder always suggests navigating back, and also suggests the filter
        // bar when filters are active.
        visibleAdvices.add(R.id.advice_navigate);
        if (hasFilters) {
          visibleAdvices.add(R.id.advice_use_filter_bar);
        }
      }
    }
    // The advice header is shown only together with at least one advice, so a folder with no
    // advice shows just the header message.
    if (!visibleAdvices.isEmpty()) {
      visibleAdvices.add(R.id.advice_header);
    }
    // Only direct children are checked; advice views nested deeper keep their current visibility.
    for (int i = 0; i < adviceContainer.getChildCount(); ++i) {
      View advice = adviceContainer.getChildAt(i);
      advice.setVisibility(visibleAdvices.contains(advice.getId()) ? View.VISIBLE : View.GONE);
    }
  }
}
