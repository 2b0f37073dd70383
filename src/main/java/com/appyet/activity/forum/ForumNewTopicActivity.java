/*
 * Lets the user write a topic for one forum and post it through the app-wide ForumService.
 * onCreate reads the forum id from the intent; the module id is already set by
 * ForumScreenActivity. It then builds the screen and wires the post button to post(). post()
 * checks the trimmed fields and starts a PostTask. The base class's FormTask locks the button,
 * shows progress and reports errors, and it calls onSucceeded only when the server accepts the
 * topic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.zambia.news.latest.R;

import java.io.IOException;

import app.core.service.ForumService;
import app.core.task.BackgroundTask;

/**
 * Posts a new topic (subject and message) in forum ARG_FORUM_ID of module ARG_MODULE_ID. Success
 * sets result 1 and finishes, so the topic list reloads; an empty field or a refusal shows a
 * message and stays.
 */
public class ForumNewTopicActivity extends ForumScreenActivity {
    public String forumId;
    public EditText subjectView;
    public EditText bodyView;
    public Button postButton;
    public PostTask postTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent has no ARG_FORUM_ID; it is passed to newTopic unchanged.
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        showScreen(R.layout.forum_new_topic_activity, getString(R.string.forum_new_topic_title));
        subjectView = findViewById(R.id.forum_subject);
        bodyView = findViewById(R.id.forum_body);
        postButton = findViewById(R.id.forum_post_button);
        postButton.setOnClickListener(v -> post());
    }

    public void post() {
        // Both fields are trimmed, so input made only of spaces counts as empty, and the trimmed
        // text is what gets posted.
        String subject = subjectView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            showError(getString(R.string.forum_new_topic_empty));
        } else if (postTask == null || postTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            postTask = new PostTask(subject, body);
            postTask.execute();
        }
    }

    public class PostTask extends FormTask {
        public String subject;
        public String body;

        public PostTask(String subject, String body) {
            super(postButton);
            this.subject = subject;
            this.body = body;
        }

        @Override
        public ForumService.ForumPageResult request() throws IOException {
            return appContext.forumService.newTopic(moduleId, forumId, subject, body);
        }

        @Override
        public void onSucceeded() {
            // setResult has to be called before finish() for the calling activity to receive the
            // result.
            setResult(1);
            finish();
        }
    }
}
