/*
 * Binds the activity_update layout by holding typed references to twenty views: four buttons, four
 * step cards with matching step labels, a progress bar, six update texts and a scroll container.
 * The static inflate overloads build the tree and pass it to bind. bind resolves each reference
 * once, in declaration order, and throws on the first one missing. The constructor stores what
 * bind found, so a returned object never has a null field. The fields keep strong references to
 * the views, so holding this object keeps the whole view tree reachable.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.co.velveza.broadcast.R;

public final class ActivityUpdateBinding implements ViewBinding {
  /**
   * This is the top view of the inflated layout, returned by getRoot. bind fills it with a cast,
   * not a lookup.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnUpdatePrimary;

  @NonNull
  public final MaterialButton btnUpdateRedownload;

  @NonNull
  public final MaterialButton btnUpdateSecondary;

  @NonNull
  public final MaterialButton btnUpdateSkip;

  /**
   * The cardStepN and txtStepN fields pair by their number. Each pair is a separate lookup, so a
   * layout that drops one step fails bind even if the others are present.
   */
  @NonNull
  public final LinearLayout cardStep1;

  @NonNull
  public final LinearLayout cardStep2;

  @NonNull
  public final LinearLayout cardStep3;

  @NonNull
  public final LinearLayout cardStep4;

  /**
   * This field is typed as ProgressBar, so the view behind the progressUpdate id must be a
   * ProgressBar or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ProgressBar progressUpdate;

  @NonNull
  public final TextView txtStep1;

  @NonNull
  public final TextView txtStep2;

  @NonNull
  public final TextView txtStep3;

  @NonNull
  public final TextView txtStep4;

  @NonNull
  public final TextView txtUpdateHint;

  @NonNull
  public final TextView txtUpdateProgress;

  @NonNull
  public final TextView txtUpdateStatus;

  @NonNull
  public final TextView txtUpdateSubtitle;

  @NonNull
  public final TextView txtUpdateTitle;

  @NonNull
  public final TextView txtUpdateVersion;

  @NonNull
  public final ScrollView updateScroll;

  private ActivityUpdateBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnUpdatePrimary, @NonNull MaterialButton btnUpdateRedownload,
      @NonNull MaterialButton btnUpdateSecondary, @NonNull MaterialButton btnUpdateSkip,
      @NonNull LinearLayout cardStep1, @NonNull LinearLayout cardStep2,
      @NonNull LinearLayout cardStep3, @NonNull LinearLayout cardStep4,
      @NonNull ProgressBar progressUpdate, @NonNull TextView txtStep1, @NonNull TextView txtStep2,
      @NonNull TextView txtStep3, @NonNull TextView txtStep4, @NonNull TextView txtUpdateHint,
      @NonNull TextView txtUpdateProgress, @NonNull TextView txtUpdateStatus,
      @NonNull TextView txtUpdateSubtitle, @NonNull TextView txtUpdateTitle,
      @NonNull TextView txtUpdateVersion, @NonNull ScrollView updateScroll) {
    this.rootView = rootView;
    this.btnUpdatePrimary = btnUpdatePrimary;
    this.btnUpdateRedownload = btnUpdateRedownload;
    this.btnUpdateSecondary = btnUpdateSecondary;
    this.btnUpdateSkip = btnUpdateSkip;
    this.cardStep1 = cardStep1;
    this.cardStep2 = cardStep2;
    this.cardStep3 = cardStep3;
    this.cardStep4 = cardStep4;
    this.progressUpdate = progressUpdate;
    this.txtStep1 = txtStep1;
    this.txtStep2 = txtStep2;
    this.txtStep3 = txtStep3;
    this.txtStep4 = txtStep4;
    this.txtUpdateHint = txtUpdateHint;
    this.txtUpdateProgress = txtUpdateProgress;
    this.txtUpdateStatus = txtUpdateStatus;
    this.txtUpdateSubtitle = txtUpdateSubtitle;
    this.txtUpdateTitle = txtUpdateTitle;
    this.txtUpdateVersion = txtUpdateVersion;
    this.updateScroll = updateScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload is the same as passing a null parent and false, so the root is returned
    // unattached and has no layout params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the inflater return the new root instead of the
    // parent. That keeps the argument to bind correct in both branches. When attachToParent is
    // true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any lookup jump straight to the throw with id already set to the id
    // that was missing. The compiler's definite-assignment rule holds because every break follows
    // an assignment to id.
    missingId: {
      id = R.id.btnUpdatePrimary;
      // findChildViewById searches the descendants of rootView. If two descendants share an id,
      // the first one found is bound and the other cannot be reached through this object.
      MaterialButton btnUpdatePrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdatePrimary == null) {
        break missingId;
      }

      id = R.id.btnUpdateRedownload;
      MaterialButton btnUpdateRedownload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateRedownload == null) {
        break missingId;
      }

      id = R.id.btnUpdateSecondary;
      MaterialButton btnUpdateSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateSecondary == null) {
        break missingId;
      }

      id = R.id.btnUpdateSkip;
      MaterialButton btnUpdateSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateSkip == null) {
        break missingId;
      }

      id = R.id.cardStep1;
      LinearLayout cardStep1 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep1 == null) {
        break missingId;
      }

      id = R.id.cardStep2;
      LinearLayout cardStep2 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep2 == null) {
        break missingId;
      }

      id = R.id.cardStep3;
      LinearLayout cardStep3 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep3 == null) {
        break missingId;
      }

      id = R.id.cardStep4;
      LinearLayout cardStep4 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep4 == null) {
        break missingId;
      }

      id = R.id.progressUpdate;
      ProgressBar progressUpdate = ViewBindings.findChildViewById(rootView, id);
      if (progressUpdate == null) {
        break missingId;
      }

      id = R.id.txtStep1;
      TextView txtStep1 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep1 == null) {
        break missingId;
      }

      id = R.id.txtStep2;
      TextView txtStep2 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep2 == null) {
        break missingId;
      }

      id = R.id.txtStep3;
      TextView txtStep3 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep3 == null) {
        break missingId;
      }

      id = R.id.txtStep4;
      TextView txtStep4 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep4 == null) {
        break missingId;
      }

      id = R.id.txtUpdateHint;
      TextView txtUpdateHint = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateHint == null) {
        break missingId;
      }

      id = R.id.txtUpdateProgress;
      TextView txtUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateProgress == null) {
        break missingId;
      }

      id = R.id.txtUpdateStatus;
      TextView txtUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateStatus == null) {
        break missingId;
      }

      id = R.id.txtUpdateSubtitle;
      TextView txtUpdateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateSubtitle == null) {
        break missingId;
      }

      id = R.id.txtUpdateTitle;
      TextView txtUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateTitle == null) {
        break missingId;
      }

      id = R.id.txtUpdateVersion;
      TextView txtUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateVersion == null) {
        break missingId;
      }

      id = R.id.updateScroll;
      ScrollView updateScroll = ViewBindings.findChildViewById(rootView, id);
      if (updateScroll == null) {
        break missingId;
      }

      // This line runs only after all twenty lookups succeed. The root cast happens here, after
      // the child checks, so a missing child is reported before a root that is not a FrameLayout.
      return new ActivityUpdateBinding((FrameLayout) rootView, btnUpdatePrimary,
          btnUpdateRedownload, btnUpdateSecondary, btnUpdateSkip, cardStep1, cardStep2, cardStep3,
          cardStep4, progressUpdate, txtStep1, txtStep2, txtStep3, txtStep4, txtUpdateHint,
          txtUpdateProgress, txtUpdateStatus, txtUpdateSubtitle, txtUpdateTitle, txtUpdateVersion,
          updateScroll);
    }
    // The message carries the full resource name of the missing id. If txtUpdateHint is absent,
    // for example, it ends with ":id/txtUpdateHint" and not with the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
