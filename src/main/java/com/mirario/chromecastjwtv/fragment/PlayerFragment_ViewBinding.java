/*
 * Fills and clears PlayerFragment's @BindView fields. The constructor looks up each view by id in
 * the inflated layout and casts it to the field's type, and unbind sets every field back to null.
 * mPlayPauseButton is bound to ibcPlay, following its annotation rather than its name.
 */
package com.mirario.chromecastjwtv.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirario.chromecastjwtv.R;

public class PlayerFragment_ViewBinding implements Unbinder {
  private PlayerFragment target;

  public PlayerFragment_ViewBinding(PlayerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view has another type,
    // so a layout without any of these eight views fails at bind time.
    target.ibcRewind = Utils.findRequiredViewAsType(source, R.id.ibcRewind, "field 'ibcRewind'", ImageButton.class);
    target.ibcForward = Utils.findRequiredViewAsType(source, R.id.ibcForward, "field 'ibcForward'", ImageButton.class);
    target.ivcImage = Utils.findRequiredViewAsType(source, R.id.ivcImage, "field 'ivcImage'", ImageView.class);
    target.tvcTitle = Utils.findRequiredViewAsType(source, R.id.tvcTitle, "field 'tvcTitle'", TextView.class);
    target.mPlayPauseButton = Utils.findRequiredViewAsType(source, R.id.ibcPlay, "field 'mPlayPauseButton'", ImageButton.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'mSeekBar'", SeekBar.class);
    target.mStreamPositionTextView = Utils.findRequiredViewAsType(source, R.id.stream_position, "field 'mStreamPositionTextView'", TextView.class);
    target.mStreamDurationTextView = Utils.findRequiredViewAsType(source, R.id.stream_duration, "field 'mStreamDurationTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PlayerFragment target = this.target;
    // Unbinding twice throws; target is cleared first so a second call sees null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ibcRewind = null;
    target.ibcForward = null;
    target.ivcImage = null;
    target.tvcTitle = null;
    target.mPlayPauseButton = null;
    target.mSeekBar = null;
    target.mStreamPositionTextView = null;
    target.mStreamDurationTextView = null;
  }
}
