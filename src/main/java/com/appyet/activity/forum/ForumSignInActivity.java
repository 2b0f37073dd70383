package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.zambia.news.latest.R;

import app.core.service.ForumService;
import app.core.task.BackgroundTask;
import app.core.util.Logger;
import app.feed.data.ThemeUtils;

/**
 * Signs in to a forum module (ARG_MODULE_ID) with a user name and password. Success stores them
 * with AccountHelper and finishes; an empty field or a refusal shows a message and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameView;
    public EditText passwordView;
    public TextView errorView;
    public Button signInButton;
    public ProgressBar progressBar;
    public SignInTask signInTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);

        setContentView(R.layout.forum_sign_in_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.forum_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.forum_sign_in_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userNameView = (EditText) findViewById(R.id.forum_user_name);
        passwordView = (EditText) findViewById(R.id.forum_password);
        errorView = (TextView) findViewById(R.id.forum_error);
        signInButton = (Button) findViewById(R.id.forum_sign_in_button);
        progressBar = (ProgressBar) findViewById(R.id.forum_progress);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void signIn() {
        String userName = userNameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.forum_sign_in_empty));
            return;
        }
        if (signInTask != null && signInTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
            return;
        }
        signInTask = new SignInTask(userName, password);
        signInTask.execute();
    }

    public void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SignInTask extends BackgroundTask<Void, Void, ForumService.ForumPageResult> {
        public String userName;
        public String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            errorView.setVisibility(View.GONE);
            signInButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ForumService.ForumPageResult doInBackground(Void... params) {
            try {
                return appContext.forumService.signIn(moduleId, userName, password);
            } catch (Exception ex) {
                Logger.logError(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ForumPageResult result) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            signInButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (result != null && result.succeeded) {
                appContext.accountHelper.save(appContext.forumService.getModule(moduleId), userName, password);
                Toast.makeText(ForumSignInActivity.this, getString(R.string.forum_signed_in, userName), Toast.LENGTH_SHORT).show();
                ForumSignInActivity.this.finish();
            } else if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
                showError(result.errorMessage);
            } else {
                showError(getString(R.string.standard_error_message));
            }
        }
    }
}
