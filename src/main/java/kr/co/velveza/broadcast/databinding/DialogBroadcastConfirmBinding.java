/*
 * Holds typed references to the five views of the dialog_broadcast_confirm layout under a
 * FrameLayout root. inflate creates the tree and passes it to bind. bind looks each view up by ID
 * below the root and builds the binding only if all five are present; otherwise it throws
 * NullPointerException naming the first absent ID.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.velveza.broadcast.R;

public final class DialogBroadcastConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton dialogBtnCancel;

  @NonNull
  public final AppCompatButton dialogBtnConfirm;

  @NonNull
  public final LinearLayout dialogCard;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final TextView dialogTitle;

  /**
   * Private, so only bind creates instances. Argument order must match the call in bind: the
   * cancel and confirm parameters are both AppCompatButton and sit side by side, so swapping them
   * would still compile.
   */
  private DialogBroadcastConfirmBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton dialogBtnCancel, @NonNull AppCompatButton dialogBtnConfirm,
      @NonNull LinearLayout dialogCard, @NonNull TextView dialogMessage,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.dialogBtnCancel = dialogBtnCancel;
    this.dialogBtnConfirm = dialogBtnConfirm;
    this.dialogCard = dialogCard;
    this.dialogMessage = dialogMessage;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBroadcastConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBroadcastConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here, so the layout root is always returned and
    // attaching is left to addView; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_broadcast_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBroadcastConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field-name order; a break skips to the error path, with id still holding the
    // ID that failed.
    missingId: {
      id = R.id.dialogBtnCancel;
      AppCompatButton dialogBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnCancel == null) {
        break missingId;
      }

      id = R.id.dialogBtnConfirm;
      AppCompatButton dialogBtnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnConfirm == null) {
        break missingId;
      }

      id = R.id.dialogCard;
      LinearLayout dialogCard = ViewBindings.findChildViewById(rootView, id);
      if (dialogCard == null) {
        break missingId;
      }

      id = R.id.dialogMessage;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException; it is checked only
      // after all five views are found.
      return new DialogBroadcastConfirmBinding((FrameLayout) rootView, dialogBtnCancel,
          dialogBtnConfirm, dialogCard, dialogMessage, dialogTitle);
    }
    // The message names the first missing view in lookup order, as a full resource name such as
    // "kr.co.velveza.broadcast:id/dialogTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
