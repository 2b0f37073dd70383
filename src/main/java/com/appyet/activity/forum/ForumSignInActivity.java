/*
 * Collects forum credentials and checks them against the module through ForumService.signIn. The
 * request runs in a SignInTask, so the base class's FormTask handles the button, progress and
 * errors. Only after the server accepts them are the credentials handed to
 * appContext.accountHelper, together with the module. A toast then names the user and the screen
 * closes. A second tap while a request is running is ignored.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zambia.news.latest.R;

import java.io.IOException;

import app.core.service.ForumService;
import app.core.task.BackgroundTask;

/**
 * Signs in to a forum module (ARG_MODULE_ID) with a user name and password. Success stores them
 * with AccountHelper and finishes; an empty field or a refusal shows a message and stays.
 */
public class ForumSignInActivity extends ForumScreenActivity {
    public EditText userNameView;
    public EditText passwordView;
    public Button signInButton;
    public SignInTask signInTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScreen(R.layout.forum_sign_in_activity, getString(R.string.forum_sign_in_title));
        userNameView = findViewById(R.id.forum_user_name);
        passwordView = findViewById(R.id.forum_password);
        signInButton = findViewById(R.id.forum_sign_in_button);
        signInButton.setOnClickListener(v -> signIn());
    }

    public void signIn() {
        String userName = userNameView.getText().toString().trim();
        // Unlike the user name, the password is not trimmed. Leading or trailing spaces are sent
        // and stored exactly as typed, but an empty password is still refused.
        String password = passwordView.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.forum_sign_in_empty));
        } else if (signInTask == null || signInTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            signInTask = new SignInTask(userName, password);
            signInTask.execute();
        }
    }

    public class SignInTask extends FormTask {
        public String userName;
        public String password;

        public SignInTask(String userName, String password) {
            super(signInButton);
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ForumService.ForumPageResult request() throws IOException {
            return appContext.forumService.signIn(moduleId, userName, password);
        }

        @Override
        public void onSucceeded() {
            // The credentials are saved only here, after success, so a refused sign-in never
            // overwrites the stored account.
            appContext.accountHelper.save(appContext.forumService.getModule(moduleId), userName, password);
            Toast.makeText(ForumSignInActivity.this, getString(R.string.forum_signed_in, userName), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
