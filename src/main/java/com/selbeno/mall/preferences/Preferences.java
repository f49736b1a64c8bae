/*
 * Keeps one app-wide store over the "Selbeno.Account" shared preferences file, plus a separate
 * "citylist.txt" file for the city list. Writes go through a single editor made once, and each
 * write method commits right after its put; reads open the file again through getPreferences().
 * The signed-in user is kept as Gson JSON under "account" and cached in a field, which getAccount
 * fills lazily, addAccount replaces and deleteAccount clears. Up to three recent user names are
 * kept under firstName, secondName and thirdName, newest first.
 */
package com.selbeno.mall.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbeno.mall.entity.UserModel;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 数据本地存储手段，支持boolean、long、string、Account的存取
 */
public class Preferences {

    /**
     * Single shared instance, created on the first getPreferences(Context) call; later calls
     * ignore their context.
     */
    private static Preferences preferences;
    private SharedPreferences.Editor mEditor;
    private UserModel account;
    private Context mContext;

    public static synchronized Preferences getPreferences(Context context) {
        // The application context is kept rather than the caller's, so this process-long instance
        // does not hold on to an activity.
        Context appContext = context.getApplicationContext();
        if (preferences == null) {
            preferences = new Preferences(appContext);
        }
        return preferences;
    }

    private Preferences(Context context) {
        // One editor is reused for every write to the account file.
        mEditor = context.getSharedPreferences("Selbeno.Account", Context.MODE_PRIVATE).edit();
        mContext = context;
    }

    // 加载用户账号信息
    public synchronized void loadAccount() {
        String accountPref = getPreferences().getString("account", null);
        // Missing or empty JSON returns early and leaves the cache as it was, so getAccount gives
        // null when nothing was saved.
        if ((accountPref == null) || (accountPref.length() == 0)) {
            return;
        }
        account = new UserModel();
        account = new Gson().fromJson(accountPref, UserModel.class);
    }

    /**
     * The file is read only while the cache is null; after that the cached object is returned
     * until addAccount or deleteAccount replaces it.
     */
    public synchronized UserModel getAccount() {
        if (account == null) {
            loadAccount();
        }
        return this.account;

    }

    // 删除用户账号
    public synchronized void deleteAccount() {
        // The cache is cleared as well as the key, so a later getAccount reloads, finds no key and
        // stays null.
        account = null;
        mEditor.remove("account");
        mEditor.commit();
    }

    // 获取基础共享参数配置文件
    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("Selbeno.Account", Context.MODE_PRIVATE);
    }

    // 获取城市列表配置文件
    public SharedPreferences getCityListPreferences() {
        return mContext.getSharedPreferences("citylist.txt", Context.MODE_PRIVATE);
    }

    public synchronized void addAccount(UserModel userModel) {
        mEditor.putString("account", new Gson().toJson(userModel));
        mEditor.commit();
        this.account = userModel;
    }

    public void saveString(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }

    // 城市列表
    public void saveCityList(String value) {
        SharedPreferences.Editor editor = getCityListPreferences().edit();
        editor.putString("citylist", value);
        editor.commit();
    }

    /**
     * @Desc 获取城市列表
     */
    public String getCitylist() {
        return getCityListPreferences().getString("citylist", "");
    }

    public String getStringValue(String field) {
        return getPreferences().getString(field, "");
    }

    public void saveBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    // 获取pull时间标识
    public long getPullLabel(String key) {
        return getPreferences().getLong(key, 0);
    }

    // 设置下拉刷新时间
    public void setPullLabel(String key, long time) {
        mEditor.putLong(key, time);
        mEditor.commit();
    }

    /**
     * @Desc 保存最近的三个用户名
     */
    public void saveThreeNameLately(String username) {
        // The old list is read before firstName is overwritten, because the shifts below copy the
        // old entries. With stored [A, B, C]: saving C (index 2) gives [C, A, B]; saving B (index
        // 1) moves only A down, giving [B, A, C]; saving A rewrites firstName alone. A new name D
        // gives [D, A, B] from three names, dropping C, or [D, A] from [A]; with no names only
        // firstName is written.
        ArrayList<String> usernameList = getThreeNameLately();

        // 添加到最新位置
        saveString("firstName", username);

        // 该用户名已包含在三个人中
        if (usernameList.contains(username)) {
            // 获取在最新三个人的第几个
            int index = usernameList.indexOf(username);

            // 顺序前移
            if (index != 0) {
                saveString("secondName", usernameList.get(0));
            }
            if (index == 2) {
                saveString("thirdName", usernameList.get(1));
            }
        } else {

            // 新三个人以外的情况
            if (usernameList.size() == 3) {
                saveString("secondName", usernameList.get(0));
                saveString("thirdName", usernameList.get(1));
            }

            if (usernameList.size() == 1) {
                saveString("secondName", usernameList.get(0));
            }

            if (usernameList.size() == 2) {
                saveString("secondName", usernameList.get(0));
                saveString("thirdName", usernameList.get(1));
            }
        }
    }

    /**
     * @Desc 从首选项中获取最近的三个用户名
     */
    public ArrayList<String> getThreeNameLately() {

        // 从首选项中获取名字
        String first = getStringValue("firstName");
        String second = getStringValue("secondName");
        String third = getStringValue("thirdName");

        ArrayList<String> usernameList = new ArrayList<String>();
        // Absent keys come back as "" from getStringValue, so empty slots are skipped and the list
        // holds zero to three names in stored order.
        if (!first.equals("")) {
            usernameList.add(first);
        }

        if (!second.equals("")) {
            usernameList.add(second);
        }

        if (!third.equals("")) {
            usernameList.add(third);
        }

        return usernameList;
    }
}
