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
 * Posts a new topic (subject and message) in forum ARG_FORUM_ID of module ARG_MODULE_ID. Success
 * sets result 1 and finishes, so the topic list reloads; an empty field or a refusal shows a
 * message and stays.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public EditText subjectView;
    public EditText bodyView;
    public TextView errorView;
    public Button postButton;
    public ProgressBar progressBar;
    public PostTask postTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");

        setContentView(R.layout.forum_new_topic_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.forum_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.forum_new_topic_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        subjectView = (EditText) findViewById(R.id.forum_subject);
        bodyView = (EditText) findViewById(R.id.forum_body);
        errorView = (TextView) findViewById(R.id.forum_error);
        postButton = (Button) findViewById(R.id.forum_post_button);
        progressBar = (ProgressBar) findViewById(R.id.forum_progress);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    public void post() {
        String subject = subjectView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            showError(getString(R.string.forum_new_topic_empty));
            return;
        }
        if (postTask != null && postTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
            return;
        }
        postTask = new PostTask(subject, body);
        postTask.execute();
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

    public class PostTask extends BackgroundTask<Void, Void, ForumService.ForumPageResult> {
        public String subject;
        public String body;

        public PostTask(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }

        @Override
        public void onPreExecute() {
            errorView.setVisibility(View.GONE);
            postButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ForumService.ForumPageResult doInBackground(Void... params) {
            try {
                return appContext.forumService.newTopic(moduleId, forumId, subject, body);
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
            postButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (result != null && result.succeeded) {
                setResult(1);
                ForumNewTopicActivity.this.finish();
            } else if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
                showError(result.errorMessage);
            } else {
                showError(getString(R.string.standard_error_message));
            }
        }
    }
}
