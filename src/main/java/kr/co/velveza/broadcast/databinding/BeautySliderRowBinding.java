/*
 * Binds the beauty_slider_row layout: a LinearLayout root holding a label, a SeekBar and a value
 * text. inflate creates the row and passes it to bind. bind looks up the three children in order
 * and either returns a binding with all of them or throws naming the first one missing.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.velveza.broadcast.R;

public final class BeautySliderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView beautyLabel;

  @NonNull
  public final SeekBar beautySeek;

  @NonNull
  public final TextView beautyValue;

  private BeautySliderRowBinding(@NonNull LinearLayout rootView, @NonNull TextView beautyLabel,
      @NonNull SeekBar beautySeek, @NonNull TextView beautyValue) {
    this.rootView = rootView;
    this.beautyLabel = beautyLabel;
    this.beautySeek = beautySeek;
    this.beautyValue = beautyValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BeautySliderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent and attachToParent set to true, the row is added to that parent, but the binding
   * returned still wraps the row itself and not the parent. The row's root view is available
   * through getRoot.
   */
  @NonNull
  public static BeautySliderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view as the row root. A non-null parent still
    // supplies the layout params the row keeps once addView attaches it.
    View root = inflater.inflate(R.layout.beauty_slider_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BeautySliderRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.beautyLabel;
      TextView beautyLabel = ViewBindings.findChildViewById(rootView, id);
      if (beautyLabel == null) {
        break missingId;
      }

      id = R.id.beautySeek;
      // A view with the beautySeek id that is not a SeekBar throws ClassCastException here,
      // because the found view is cast to the declared type.
      SeekBar beautySeek = ViewBindings.findChildViewById(rootView, id);
      if (beautySeek == null) {
        break missingId;
      }

      id = R.id.beautyValue;
      TextView beautyValue = ViewBindings.findChildViewById(rootView, id);
      if (beautyValue == null) {
        break missingId;
      }

      // The root cast comes only after all three children are found, so a missing child is
      // reported before a root that is not a LinearLayout.
      return new BeautySliderRowBinding((LinearLayout) rootView, beautyLabel, beautySeek,
          beautyValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
