/*
 * Binds the activity_login layout by holding a final, non-null reference to the root and to each
 * of eleven named views. inflate builds the view tree, adds it to a parent only on request, and
 * passes it to bind. bind looks the views up in declaration order, stops at the first missing one
 * and throws, so a returned instance always has every field set. The private constructor only
 * stores values, so bind is the one place where the views are checked.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import kr.co.velveza.broadcast.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputLayout inputIdLayout;

  @NonNull
  public final TextInputEditText inputMemberId;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputLayout inputPasswordLayout;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final FrameLayout loginLoadingOverlay;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextView loginSubtitle;

  @NonNull
  public final TextView loginTitle;

  @NonNull
  public final TextView txtAppVersion;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputLayout inputIdLayout, @NonNull TextInputEditText inputMemberId,
      @NonNull TextInputEditText inputPassword, @NonNull TextInputLayout inputPasswordLayout,
      @NonNull TextView loginError, @NonNull FrameLayout loginLoadingOverlay,
      @NonNull ScrollView loginScroll, @NonNull TextView loginSubtitle,
      @NonNull TextView loginTitle, @NonNull TextView txtAppVersion) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.inputIdLayout = inputIdLayout;
    this.inputMemberId = inputMemberId;
    this.inputPassword = inputPassword;
    this.inputPasswordLayout = inputPasswordLayout;
    this.loginError = loginError;
    this.loginLoadingOverlay = loginLoadingOverlay;
    this.loginScroll = loginScroll;
    this.loginSubtitle = loginSubtitle;
    this.loginTitle = loginTitle;
    this.txtAppVersion = txtAppVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, even when attaching, and addView below attaches the root
    // instead. As a result, bind always receives the inflated root and not the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // When several views are absent, the lookup order decides which one is reported, because only
    // the first miss reaches the throw.
    missingId: {
      id = R.id.btnLogin;
      // findChildViewById returns its result cast to the declared type. A view with this id but of
      // another class fails here with ClassCastException instead of yielding null.
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.inputIdLayout;
      TextInputLayout inputIdLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputIdLayout == null) {
        break missingId;
      }

      id = R.id.inputMemberId;
      TextInputEditText inputMemberId = ViewBindings.findChildViewById(rootView, id);
      if (inputMemberId == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputPasswordLayout;
      TextInputLayout inputPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordLayout == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginLoadingOverlay;
      FrameLayout loginLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loginLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.loginSubtitle;
      TextView loginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitle == null) {
        break missingId;
      }

      id = R.id.loginTitle;
      TextView loginTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginTitle == null) {
        break missingId;
      }

      id = R.id.txtAppVersion;
      TextView txtAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtAppVersion == null) {
        break missingId;
      }

      // This line runs only after all eleven lookups succeed. The root cast comes last, so a
      // missing child is reported before a wrong root type.
      return new ActivityLoginBinding((FrameLayout) rootView, btnLogin, inputIdLayout,
          inputMemberId, inputPassword, inputPasswordLayout, loginError, loginLoadingOverlay,
          loginScroll, loginSubtitle, loginTitle, txtAppVersion);
    }
    // getResourceName gives the package:type/entry form. With loginError absent, the message reads
    // "Missing required view with ID: <package>:id/loginError".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
