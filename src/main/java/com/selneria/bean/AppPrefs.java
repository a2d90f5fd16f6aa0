/*
 * Wraps the app's default SharedPreferences file as typed getter and setter pairs, each bound to
 * fixed string keys, so settings, connection endpoints, counters, timestamps and flags survive
 * process restarts. Nothing is cached in the object: every getter re-reads the file and every
 * setter opens an editor, writes its key (three keys for the current friend) and commits before
 * returning. Because the backing file is the app-wide default one, separate AppPrefs instances and
 * any other code reading the same keys all see the same values. A getter returns its own per-key
 * default when the key has never been written.
 */
package com.selneria.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * Each key string appears only in one getter and its matching setter. Renaming it in one place but
 * not the other makes the getter see only its default. Reading a key that was stored under a
 * different type throws ClassCastException, so each key must keep the type its accessor pair uses.
 */
public class AppPrefs {

    /**
     * Used only to find the default preferences file. The object keeps a strong reference to
     * whatever Context it is given.
     */
    private Context context;

    /**
     * A null context is not rejected here; the failure only appears when the first getter or
     * setter asks for the preferences.
     */
    public AppPrefs(Context context)  {
        this.context = context;
    }
    public String getSiteId() {
        // The initial value is always overwritten by the lookup. The value actually returned for a
        // missing key is the second argument to getString, and the same holds for every getter
        // below.
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("siteId", "");
        return ret;
    }

    /**
     * commit writes to disk before returning, blocking the calling thread, so a getter called
     * right afterwards sees the new value even through another AppPrefs instance. Passing null
     * removes the key, so the next getSiteId returns the empty-string default again.
     */
    public void setSiteId(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("siteId", value);
        editor.commit();
    }

    public String getPreActivity() {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("preActivity", "");
        return ret;
    }

    public void setPreActivity(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("preActivity", value);
        editor.commit();
    }

    /**
     * Builds a new StationRecord on every call from three separately stored keys. A record is
     * returned even if no friend was ever saved: its key and title are empty strings and its state
     * type falls back to 5.
     */
    public StationRecord getCurFriend(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String curFriendId = sp.getString("curFriendId", "");
        String curFriendUserName = sp.getString("curFriendUserName", "");
        // This default differs from the 0 used by the other int keys, so an unsaved friend does
        // not read as state type 0.
        Integer curFriendUserStateType  = sp.getInt("curFriendUserStateType", 5);
        StationRecord friend = new StationRecord();
        friend.setKey(curFriendId);
        friend.setTitle(curFriendUserName);
        friend.setUserStateType(curFriendUserStateType);

        return friend;
    }

    /**
     * All three keys go into one editor and a single commit, so a reader never sees the id of one
     * friend with the name of another. A null friend throws NullPointerException at getKey before
     * anything is written.
     */
    public void setCurFriend(StationRecord friend){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("curFriendId", friend.getKey());
        editor.putString("curFriendUserName", friend.getTitle());
        editor.putInt("curFriendUserStateType", friend.getUserStateType());
        editor.commit();
    }

    public Boolean getInitPhrase() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("initPhrase", false);
        return ret;
    }

    public void setInitPhrase(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("initPhrase", value);
        editor.commit();
    }

    public Integer getNewMsgNum() {
        Integer ret = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getInt("newMsgNum", 0);
        return ret;
    }

    /**
     * The boxed argument is unboxed for putInt, so a null value throws NullPointerException
     * instead of clearing the key. This differs from the String setters, and the Long and Boolean
     * setters behave the same way.
     */
    public void setNewMsgNum(Integer value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putInt("newMsgNum", value);
        editor.commit();
    }

    /**
     * Holds a raw long with 0 meaning never set. Nothing in this class relates it to
     * deviationTime; each is stored and read independently.
     */
    public Long getServerTime() {
        Long ret = 0L;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getLong("serverTime", 0L);
        return ret;
    }

    public void setServerTime(Long value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong("serverTime", value);
        editor.commit();
    }

    public Long getDeviationTime() {
        Long ret = 0L;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getLong("deviationTime", 0L);
        return ret;
    }

    public void setDeviationTime(Long value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong("deviationTime", value);
        editor.commit();
    }

    /**
     * Returns the empty string until setSocketUrl is called. It is stored separately from
     * SOCKET_HOST and SOCKET_PORT, and no method derives one from the others.
     */
    public String getSocketUrl() {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("socketUrl", "");
        return ret;
    }

    public void setSocketUrl(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("socketUrl", value);
        editor.commit();
    }

    public String getBindUserId() {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("bindUserId", "");
        return ret;
    }

    public void setBindUserId(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("bindUserId", value);
        editor.commit();
    }

    public String getAssetHost() {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("assetHost", "");
        return ret;
    }

    public void setAssetHost(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("assetHost", value);
        editor.commit();
    }

    public Boolean getSessionToChatIf() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("sessionToChatIf", false);
        return ret;
    }

    public void setSessionToChatIf(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("sessionToChatIf", value);
        editor.commit();
    }

    public Boolean getChating() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("chating", false);
        return ret;
    }

    public void setChating(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("chating", value);
        editor.commit();
    }

    public Boolean getChatingActive() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("chatingActive", false);
        return ret;
    }

    public void setChatingActive(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("chatingActive", value);
        editor.commit();
    }

    /**
     * Unlike every other flag here, the default is true, so a fresh install, or a cleared key,
     * reads as active until setActiveState(false) is stored.
     */
    public Boolean getActiveState() {
        Boolean ret = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("activeState", true);
        return ret;
    }

    public void setActiveState(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("activeState", value);
        editor.commit();
    }

    public Long getLastCheckTime() {
        Long ret = 0L;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getLong("lastCheckTime", 0L);
        return ret;
    }

    /**
     * Accepts any long; the class does no range or ordering check against the previously stored
     * time.
     */
    public void setLastCheckTime(Long value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong("lastCheckTime", value);
        editor.commit();
    }

    /**
     * No increment helper exists. Updating a counter means a get followed by a set, with no
     * locking between the two, so concurrent updaters can both store the same next value.
     */
    public Integer getHbTimes() {
        Integer ret = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getInt("hbTimes", 0);
        return ret;
    }

    public void setHbTimes(Integer value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putInt("hbTimes", value);
        editor.commit();
    }

    public Boolean getDebugIf() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("debugIf", false);
        return ret;
    }

    public void setDebugIf(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("debugIf", value);
        editor.commit();
    }

    public Boolean getInitFriendIf() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("initFriendIf", false);
        return ret;
    }

    public void setInitFriendIf(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("initFriendIf", value);
        editor.commit();
    }

    public Boolean getPridictState() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("pridictState", false);
        return ret;
    }

    public void setPridictState(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("pridictState", value);
        editor.commit();
    }

    /**
     * Uses an upper-case key and a non-empty built-in default host instead of the empty string.
     * Callers therefore get a usable value before setSocketHost has ever run.
     */
    public String getSocketHost() {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("SOCKET_HOST", "10.0.1.12");
        return ret;
    }

    public void setSocketHost(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("SOCKET_HOST", value);
        editor.commit();
    }

    /**
     * The local is initialised to the same default that getInt uses, and the lookup then replaces
     * it. A stored value always wins over the built-in port.
     */
    public Integer getSocketPort() {
        Integer ret = 8888;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getInt("SOCKET_PORT", 8888);
        return ret;
    }

    public void setSocketPort(Integer value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putInt("SOCKET_PORT", value);
        editor.commit();
    }

    /**
     * The default here is a full URL with scheme and port. By contrast, getSocketHost holds a bare
     * host and keeps its port separately under SOCKET_PORT, so the two must be changed
     * independently to point at another server.
     */
    public String getWebServer() {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getString("WEB_SERVER", "http://10.0.1.12:8080");
        return ret;
    }

    public void setWebServer(String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("WEB_SERVER", value);
        editor.commit();
    }

    /**
     * Counts separately from hbTimes. The two counters are read and written through different
     * keys, and resetting one leaves the other untouched.
     */
    public Integer getHbErrorTimes() {
        Integer ret = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getInt("hbErrorTimes", 0);
        return ret;
    }

    public void setHbErrorTimes(Integer value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putInt("hbErrorTimes", value);
        editor.commit();
    }

    public Long getHbTime() {
        Long ret = 0L;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getLong("hbTime", 0L);
        return ret;
    }

    public void setHbTime(Long value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong("hbTime", value);
        editor.commit();
    }

    /**
     * Stored independently of hbTime. Any interval between them has to be computed by the caller
     * from the two reads.
     */
    public Long getHbAckTime() {
        Long ret = 0L;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getLong("hbAckTime", 0L);
        return ret;
    }

    public void setHbAckTime(Long value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong("hbAckTime", value);
        editor.commit();
    }

    /**
     * Defaults to false, so after the data is cleared the app reads as logged out until
     * setLoginIf(true) is committed.
     */
    public Boolean getLoginIf() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("loginIf", false);
        return ret;
    }

    public void setLoginIf(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("loginIf", value);
        editor.commit();
    }

    public Boolean getInitWaitGroup() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("initWaitGroup", false);
        return ret;
    }

    public void setInitWaitGroup(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("initWaitGroup", value);
        editor.commit();
    }

    public Boolean getSdCardIf() {
        Boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("sdCardIf", false);
        return ret;
    }

    /**
     * Like the other Boolean setters, a null value cannot be stored and throws on unboxing instead
     * of resetting the flag to its false default.
     */
    public void setSdCardIf(Boolean value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("sdCardIf", value);
        editor.commit();
    }


}
