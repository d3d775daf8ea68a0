package com.pribelio.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.db.DatabaseHelper;

/**
 * Base of the app's screens: starting other screens, the common top bar (title and back button),
 * a blocking progress dialog and removal of fragments.
 */
public class BaseActivity extends AppCompatActivity {

    private TextView topBarTitleView;
    private ProgressDialog progressDialog;

    public void launch(Intent intent) {
        startActivity(intent);
    }

    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Looks up the views of the common top bar after setContentView. The back button, when the
     * layout has one, closes the screen.
     */
    protected void initCommonViews() {
        topBarTitleView = findViewById(R.id.tvTitleBarTitle);
        View backButton = findViewById(R.id.top_bar_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(v -> closeScreen());
        }
    }

    public void setTopBarTitle(int titleRes) {
        setTopBarTitle(getString(titleRes));
    }

    /**
     * Shows the title in the top bar. Ignored when the layout has no title view.
     */
    public void setTopBarTitle(CharSequence title) {
        if (topBarTitleView == null) {
            topBarTitleView = findViewById(R.id.tvTitleBarTitle);
        }
        if (topBarTitleView != null) {
            topBarTitleView.setText(title);
        }
    }

    /**
     * Leaves the screen without a result of its own (the caller sees RESULT_CANCELED unless a
     * result was set before).
     */
    public void closeScreen() {
        finish();
    }

    public DatabaseHelper getDatabaseHelper() {
        return DatabaseHelper.getInstance(this);
    }

    public void showProgress(int messageRes) {
        showProgress(getString(messageRes));
    }

    /**
     * Shows a modal spinner with the message; a second call only replaces the message. Nothing is
     * shown once the activity is finishing.
     */
    public void showProgress(CharSequence message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Removes the fragment at once, allowing state loss, so it also works from animation callbacks
     * that may run after onSaveInstanceState. Fragments that are not added are ignored.
     */
    public void removeFragment(Fragment fragment) {
        if (fragment == null || !fragment.isAdded() || isDestroyed()) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    public void scrollToTop(ScrollView scrollView) {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
}
