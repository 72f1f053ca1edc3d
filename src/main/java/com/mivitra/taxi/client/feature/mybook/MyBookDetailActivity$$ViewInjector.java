/*
 * Binds MyBookDetailActivity's view fields and click handlers to the views in its layout. inject
 * looks up each required view by id in source through the finder and casts it to the field's type.
 * For clickable views it also attaches a DebouncingOnClickListener that calls the matching
 * activity method; btnWrongPsg and tvEditNote get only a listener and no field. reset sets the
 * nine fields back to null. The description string passed with each lookup names the field or
 * method in the error raised when a required view is missing.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class MyBookDetailActivity$$ViewInjector<T extends MyBookDetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; each listener captures the final target, not the view,
    // so reassigning view does not change earlier listeners.
    View view;
    view = finder.findRequiredView(source, R.id.containerButton, "field 'mContentButton'");
    target.mContentButton = finder.castView(view, R.id.containerButton, "field 'mContentButton'");
    view = finder.findRequiredView(source, R.id.llScroll, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.llScroll, "field 'mScrollView'");
    view = finder.findRequiredView(source, R.id.containerDriver, "field 'mContentInfo'");
    target.mContentInfo = finder.castView(view, R.id.containerDriver, "field 'mContentInfo'");
    view = finder.findRequiredView(source, R.id.btnMessage, "field 'mBtnMessage' and method 'onMessageClick'");
    target.mBtnMessage = finder.castView(view, R.id.btnMessage, "field 'mBtnMessage'");
    // The debouncing listener ignores repeated clicks until it re-enables itself, so a quick
    // double tap on the message button calls onMessageClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onMessageClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCall, "field 'mBtnCall' and method 'onCallClick'");
    target.mBtnCall = finder.castView(view, R.id.btnCall, "field 'mBtnCall'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onCallClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancelBook, "field 'mBtnCancel' and method 'onCancelClick'");
    target.mBtnCancel = finder.castView(view, R.id.btnCancelBook, "field 'mBtnCancel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onCancelClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnLinkTrack, "field 'btnLinkTrack' and method 'onLinkTrackClick'");
    target.btnLinkTrack = finder.castView(view, R.id.btnLinkTrack, "field 'btnLinkTrack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onLinkTrackClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvDestination, "field 'tvDestination'");
    target.tvDestination = finder.castView(view, R.id.tvDestination, "field 'tvDestination'");
    view = finder.findRequiredView(source, R.id.tvEditToBook, "field 'tvEditToBook' and method 'onEditDestinationClick'");
    target.tvEditToBook = finder.castView(view, R.id.tvEditToBook, "field 'tvEditToBook'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onEditDestinationClick();
        }
      });
    // Only a listener is bound because the activity keeps no field for this view, but the lookup
    // is still required, so a layout without btnWrongPsg fails injection.
    view = finder.findRequiredView(source, R.id.btnWrongPsg, "method 'onWrongPsgClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onWrongPsgClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvEditNote, "method 'onEditNoteClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onEditNoteClick();
        }
      });
  }

  /**
   * Clears only the fields; the listeners stay on the views, so a later click still reaches the
   * target.
   */
  @Override public void reset(T target) {
    target.mContentButton = null;
    target.mScrollView = null;
    target.mContentInfo = null;
    target.mBtnMessage = null;
    target.mBtnCall = null;
    target.mBtnCancel = null;
    target.btnLinkTrack = null;
    target.tvDestination = null;
    target.tvEditToBook = null;
  }
}
