package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumModule;

/**
 * Forum credentials stored per module in SharedPreferences.
 */
public class AccountHelper {
    public SharedPreferences preferences;

    public AccountHelper(Context context) {
        preferences = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumModule module) {
        return preferences.getString("user_" + module.moduleId, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.moduleId, null);
    }

    public void save(ForumModule module, String user, String password) {
        preferences.edit()
                .putString("user_" + module.moduleId, user)
                .putString("password_" + module.moduleId, password)
                .apply();
    }
}
