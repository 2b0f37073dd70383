/*
 * Base for the forum activities. It applies the theme before the activity is created, resolves the
 * application object and module id, and gives subclasses showScreen, showError and the FormTask
 * template. A subclass calls super.onCreate and then showScreen with its layout. That must happen
 * before showError or any FormTask, because both use the errorView and progressBar that showScreen
 * finds. A FormTask runs request() off the main thread and turns any exception into a null result.
 * It reports back on the main thread through onSucceeded or showError.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.zambia.news.latest.R;

import java.io.IOException;

import app.core.service.ForumService;
import app.core.task.BackgroundTask;
import app.core.util.Logger;
import app.feed.data.ThemeUtils;

/**
 * The frame of the forum screens of module ARG_MODULE_ID: the app theme and a toolbar whose Up
 * finishes. The sign-in and new-topic forms also have an error line and a progress bar, and run
 * their request in a FormTask.
 */
public abstract class ForumScreenActivity extends AppCompatActivity {
    /**
     * Set in onCreate; the cast throws unless the application object is an ApplicationContext.
     */
    public ApplicationContext appContext;
    /**
     * 0 when the intent carries no ARG_MODULE_ID.
     */
    public long moduleId;
    public TextView errorView;
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that every view inflated afterwards uses it.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /** Shows the layout under its toolbar (R.id.forum_toolbar) with the title; finds a form's error line and progress bar. */
    public void showScreen(int layoutRes, String title) {
        setContentView(layoutRes);
        setSupportActionBar(findViewById(R.id.forum_toolbar));
        // Every layout passed here must contain R.id.forum_toolbar, because the action bar it
        // becomes is used without a null check.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both are null when the layout lacks these ids. Only screens whose layout has them may
        // call showError or run a FormTask.
        errorView = findViewById(R.id.forum_error);
        progressBar = findViewById(R.id.forum_progress);
    }

    public void showError(String message) {
        // The message shows both inline and as a long toast. The inline line stays until the next
        // FormTask hides it in onPreExecute.
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow arrives as android.R.id.home. It finishes this activity rather
        // than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A form's request: its button is disabled and the progress shown while it runs. Success calls
     * onSucceeded; a refusal shows the server's message, any other failure a standard one.
     */
    public abstract class FormTask extends BackgroundTask<Void, Void, ForumService.ForumPageResult> {
        /**
         * The submit button, locked while the request runs; each subclass passes its own.
         */
        public final Button button;

        public FormTask(Button button) {
            this.button = button;
        }

        public abstract ForumService.ForumPageResult request() throws IOException;

        public abstract void onSucceeded();

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the request. It clears the last error and disables
            // the button, so no further tap can start a second request.
            errorView.setVisibility(View.GONE);
            button.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ForumService.ForumPageResult doInBackground(Void... params) {
            try {
                return request();
            } catch (Exception ex) {
                Logger.logError(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ForumPageResult result) {
            // The activity may have closed while the request ran. Its views are then left alone
            // and the result is dropped.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // The button is re-enabled before onSucceeded runs, so a subclass that does not finish
            // leaves a usable form.
            button.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // A null result (an exception) and a result with succeeded false both take the error
            // branch. The server's errorMessage is shown only when non-empty, otherwise
            // R.string.standard_error_message.
            if (result != null && result.succeeded) {
                onSucceeded();
            } else {
                showError(result != null && !TextUtils.isEmpty(result.errorMessage) ? result.errorMessage : getString(R.string.standard_error_message));
            }
        }
    }
}
