/*
 * Carries one account's identity, login data and a large set of per-feature settings as a
 * serializable JavaBean, with a getter and setter per field and no logic beyond storing values.
 * Identity and login fields start null. Most settings are Integer flags initialized to 0, and
 * string settings are initialized to "", so a freshly built profile reads as zeros and empty
 * strings rather than nulls. No setter validates its input or updates any other field, and each
 * object-typed setter accepts null. The vip flag is read and written through differently named
 * accessors.
 */
package com.selneria.bean;

import java.io.Serializable;

public class UserProfile implements Serializable {

    /**
     * Fixed at 1, and getSerialversionuid repeats the same literal. Changing it makes streams
     * written before the change fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identity fields have no initializer, so each is null until its setter runs. Unboxing an
     * unset Integer id to int throws NullPointerException.
     */
    private Integer memberId;
    private Integer mainMemberId;
    private String mainId;
    private String userId;
    private String tokenId;
    private String email;
    private String ep;

    /**
     * Profile text fields are also null on a new instance and are stored exactly as passed, with
     * no trimming or length check.
     */
    private String showName;
    private String realName;
    private String underWrite;
    private String userName;
    private Integer userStateType;

    /**
     * loginHistoryId and password are plain stored values; getPassword returns exactly the string
     * that setPassword received.
     */
    private Integer loginHistoryId;
    private String password;
    /**
     * Primitive, so it starts false and can never be null, unlike the Integer flags. It is read
     * through isM_vip but written through setVip, so lookups that pair accessors by name treat
     * these as two different properties.
     */
    private boolean vip;
    /**
     * molestStart, molestEnd and molestIf each start at 0. The class never compares start with
     * end, so any pair of values is stored as given.
     */
    private Integer molestStart = 0;

    public Integer getMolestStart() {
        return this.molestStart;
    }

    public void setMolestStart(Integer molestStart) {
        this.molestStart = molestStart;
    }

    private Integer molestEnd = 0;

    public Integer getMolestEnd() {
        return this.molestEnd;
    }

    public void setMolestEnd(Integer molestEnd) {
        this.molestEnd = molestEnd;
    }

    private Integer molestIf = 0;

    public Integer getMolestIf() {
        return this.molestIf;
    }

    public void setMolestIf(Integer molestIf) {
        this.molestIf = molestIf;
    }

    /**
     * Starts as the empty string rather than null, so string methods can be called on it before
     * any setter runs.
     */
    private String popedom = "";

    public String getPopedom() {
        return this.popedom;
    }

    public void setPopedom(String popedom) {
        this.popedom = popedom;
    }

    /**
     * Starts at 0 like the other Integer settings; a null passed to the setter replaces that
     * default.
     */
    private Integer mobileMsg = 0;

    public Integer getMobileMsg() {
        return this.mobileMsg;
    }

    public void setMobileMsg(Integer mobileMsg) {
        this.mobileMsg = mobileMsg;
    }

    /**
     * The m-prefixed settings come in pairs of an Integer ...If field starting at 0 and a String
     * ...Url field starting at "", for mvms, mfms, mwvs, mvqs, mvos, mfos, mvls and mfls. The two
     * halves of a pair are set independently, so a flag can be nonzero while its URL is empty, or
     * the reverse.
     */
    private Integer mvmsIf = 0;

    public Integer getMvmsIf() {
        return this.mvmsIf;
    }

    public void setMvmsIf(Integer mvmsIf) {
        this.mvmsIf = mvmsIf;
    }

    private String mvmsUrl = "";

    public String getMvmsUrl() {
        return this.mvmsUrl;
    }

    public void setMvmsUrl(String mvmsUrl) {
        this.mvmsUrl = mvmsUrl;
    }

    private Integer mfmsIf = 0;

    public Integer getMfmsIf() {
        return this.mfmsIf;
    }

    public void setMfmsIf(Integer mfmsIf) {
        this.mfmsIf = mfmsIf;
    }

    private String mfmsUrl = "";

    public String getMfmsUrl() {
        return this.mfmsUrl;
    }

    public void setMfmsUrl(String mfmsUrl) {
        this.mfmsUrl = mfmsUrl;
    }

    private Integer mwvsIf = 0;

    public Integer getMwvsIf() {
        return this.mwvsIf;
    }

    public void setMwvsIf(Integer mwvsIf) {
        this.mwvsIf = mwvsIf;
    }

    private String mwvsUrl = "";

    public String getMwvsUrl() {
        return this.mwvsUrl;
    }

    public void setMwvsUrl(String mwvsUrl) {
        this.mwvsUrl = mwvsUrl;
    }

    private Integer mvqsIf = 0;

    public Integer getMvqsIf() {
        return this.mvqsIf;
    }

    public void setMvqsIf(Integer mvqsIf) {
        this.mvqsIf = mvqsIf;
    }

    /**
     * The only Integer setting in the class that starts at 1 instead of 0, so a new profile is not
     * all zeros here.
     */
    private Integer mvqsLoopIf = 1;

    public Integer getMvqsLoopIf() {
        return this.mvqsLoopIf;
    }

    public void setMvqsLoopIf(Integer mvqsLoopIf) {
        this.mvqsLoopIf = mvqsLoopIf;
    }

    /**
     * Like the other Url fields, it starts empty and is not checked for format when set.
     */
    private String mvqsUrl = "";

    public String getMvqsUrl() {
        return this.mvqsUrl;
    }

    public void setMvqsUrl(String mvqsUrl) {
        this.mvqsUrl = mvqsUrl;
    }

    private Integer mvosIf = 0;

    public Integer getMvosIf() {
        return this.mvosIf;
    }

    public void setMvosIf(Integer mvosIf) {
        this.mvosIf = mvosIf;
    }

    private String mvosUrl = "";

    public String getMvosUrl() {
        return this.mvosUrl;
    }

    public void setMvosUrl(String mvosUrl) {
        this.mvosUrl = mvosUrl;
    }

    private Integer mfosIf = 0;

    public Integer getMfosIf() {
        return this.mfosIf;
    }

    public void setMfosIf(Integer mfosIf) {
        this.mfosIf = mfosIf;
    }

    private String mfosUrl = "";

    public String getMfosUrl() {
        return this.mfosUrl;
    }

    public void setMfosUrl(String mfosUrl) {
        this.mfosUrl = mfosUrl;
    }

    private Integer mvlsIf = 0;

    public Integer getMvlsIf() {
        return this.mvlsIf;
    }

    public void setMvlsIf(Integer mvlsIf) {
        this.mvlsIf = mvlsIf;
    }

    private String mvlsUrl = "";

    public String getMvlsUrl() {
        return this.mvlsUrl;
    }

    public void setMvlsUrl(String mvlsUrl) {
        this.mvlsUrl = mvlsUrl;
    }

    private Integer mflsIf = 0;

    public Integer getMflsIf() {
        return this.mflsIf;
    }

    public void setMflsIf(Integer mflsIf) {
        this.mflsIf = mflsIf;
    }

    private String mflsUrl = "";

    public String getMflsUrl() {
        return this.mflsUrl;
    }

    public void setMflsUrl(String mflsUrl) {
        this.mflsUrl = mflsUrl;
    }

    /**
     * vqsIf and vqvIf start at 0 and have no matching Url field, unlike the m-prefixed pairs
     * above.
     */
    private Integer vqsIf = 0;

    public Integer getVqsIf() {
        return this.vqsIf;
    }

    public void setVqsIf(Integer vqsIf) {
        this.vqsIf = vqsIf;
    }

    private Integer vqvIf = 0;

    public Integer getVqvIf() {
        return this.vqvIf;
    }

    public void setVqvIf(Integer vqvIf) {
        this.vqvIf = vqvIf;
    }

    /**
     * Starts at 0; it is a separate field from userStateType, and setting one leaves the other
     * unchanged.
     */
    private Integer hideLogin = 0;

    public Integer getHideLogin() {
        return this.hideLogin;
    }

    public void setHideLogin(Integer hideLogin) {
        this.hideLogin = hideLogin;
    }

    /**
     * Five monitorVisitor settings follow, each starting at 0 and stored independently; none is
     * derived from another.
     */
    private Integer monitorVisitorWifi = 0;

    public Integer getMonitorVisitorWifi() {
        return this.monitorVisitorWifi;
    }

    public void setMonitorVisitorWifi(Integer monitorVisitorWifi) {
        this.monitorVisitorWifi = monitorVisitorWifi;
    }

    private Integer monitorVisitorG = 0;

    public Integer getMonitorVisitorG() {
        return this.monitorVisitorG;
    }

    public void setMonitorVisitorG(Integer monitorVisitorG) {
        this.monitorVisitorG = monitorVisitorG;
    }

    private Integer monitorVisitorNotice = 0;

    public Integer getMonitorVisitorNotice() {
        return this.monitorVisitorNotice;
    }

    public void setMonitorVisitorNotice(Integer monitorVisitorNotice) {
        this.monitorVisitorNotice = monitorVisitorNotice;
    }

    private Integer monitorVisitorSound = 0;

    public Integer getMonitorVisitorSound() {
        return this.monitorVisitorSound;
    }

    public void setMonitorVisitorSound(Integer monitorVisitorSound) {
        this.monitorVisitorSound = monitorVisitorSound;
    }

    private Integer monitorVisitorVibrate = 0;

    public Integer getMonitorVisitorVibrate() {
        return this.monitorVisitorVibrate;
    }

    public void setMonitorVisitorVibrate(Integer monitorVisitorVibrate) {
        this.monitorVisitorVibrate = monitorVisitorVibrate;
    }

    /**
     * Twelve unprefixed ...If flags follow, from vmsIf to flvIf. Each starts at 0 and, unlike the
     * m-prefixed group, has no matching Url field.
     */
    private Integer vmsIf = 0;

    public Integer getVmsIf() {
        return this.vmsIf;
    }

    public void setVmsIf(Integer vmsIf) {
        this.vmsIf = vmsIf;
    }

    private Integer fmsIf = 0;

    public Integer getFmsIf() {
        return this.fmsIf;
    }

    public void setFmsIf(Integer fmsIf) {
        this.fmsIf = fmsIf;
    }

    private Integer vosIf = 0;

    public Integer getVosIf() {
        return this.vosIf;
    }

    public void setVosIf(Integer vosIf) {
        this.vosIf = vosIf;
    }

    private Integer fosIf = 0;

    public Integer getFosIf() {
        return this.fosIf;
    }

    public void setFosIf(Integer fosIf) {
        this.fosIf = fosIf;
    }

    private Integer vlsIf = 0;

    public Integer getVlsIf() {
        return this.vlsIf;
    }

    public void setVlsIf(Integer vlsIf) {
        this.vlsIf = vlsIf;
    }

    private Integer flsIf = 0;

    public Integer getFlsIf() {
        return this.flsIf;
    }

    public void setFlsIf(Integer flsIf) {
        this.flsIf = flsIf;
    }

    private Integer vmvIf = 0;

    public Integer getVmvIf() {
        return this.vmvIf;
    }

    public void setVmvIf(Integer vmvIf) {
        this.vmvIf = vmvIf;
    }

    private Integer fmvIf = 0;

    public Integer getFmvIf() {
        return this.fmvIf;
    }

    public void setFmvIf(Integer fmvIf) {
        this.fmvIf = fmvIf;
    }

    private Integer vovIf = 0;

    public Integer getVovIf() {
        return this.vovIf;
    }

    public void setVovIf(Integer vovIf) {
        this.vovIf = vovIf;
    }

    private Integer fovIf = 0;

    public Integer getFovIf() {
        return this.fovIf;
    }

    public void setFovIf(Integer fovIf) {
        this.fovIf = fovIf;
    }

    private Integer vlvIf = 0;

    public Integer getVlvIf() {
        return this.vlvIf;
    }

    public void setVlvIf(Integer vlvIf) {
        this.vlvIf = vlvIf;
    }

    private Integer flvIf = 0;

    public Integer getFlvIf() {
        return this.flvIf;
    }

    public void setFlvIf(Integer flvIf) {
        this.flvIf = flvIf;
    }

    /**
     * The last of the zero-initialized Integer settings.
     */
    private Integer noticeIf = 0;

    public Integer getNoticeIf() {
        return this.noticeIf;
    }

    public void setNoticeIf(Integer noticeIf) {
        this.noticeIf = noticeIf;
    }

    /**
     * gender and remPass have no initializer, so unlike the settings above they are null on a new
     * profile. Unboxing either of them to int throws NullPointerException until it is set.
     */
    private Integer gender;

    public Integer getGender() {
        return this.gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    private Integer remPass;

    public Integer getRemPass() {
        return this.remPass;
    }

    public void setRemPass(Integer remPass) {
        this.remPass = remPass;
    }

    /**
     * Returns false on a new profile, because the primitive field defaults to false.
     */
    public boolean isM_vip() {
        return this.vip;
    }

    public void setVip(boolean _vip) {
        this.vip = _vip;
    }

    /**
     * The Integer getters return the boxed object itself. Compare values with equals or intValue,
     * because == on two Integer objects matches by value only within the cached range of -128 to
     * 127.
     */
    public Integer getMemberId() {
        return this.memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    public Integer getMainMemberId() {
        return this.mainMemberId;
    }

    public void setMainMemberId(Integer mainMemberId) {
        this.mainMemberId = mainMemberId;
    }

    public String getMainId() {
        return this.mainId;
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }

    /**
     * userId is a separate String from memberId, mainMemberId and mainId; setting one never
     * updates the others.
     */
    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Stored and returned as given, with no link to loginHistoryId or password.
     */
    public String getTokenId() {
        return this.tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEp() {
        return this.ep;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public String getShowName() {
        return this.showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getRealName() {
        return this.realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUnderWrite() {
        return this.underWrite;
    }

    public void setUnderWrite(String underWrite) {
        this.underWrite = underWrite;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getUserStateType() {
        return this.userStateType;
    }

    public void setUserStateType(Integer userStateType) {
        this.userStateType = userStateType;
    }

    public Integer getLoginHistoryId() {
        return this.loginHistoryId;
    }

    public void setLoginHistoryId(Integer loginHistoryId) {
        this.loginHistoryId = loginHistoryId;
    }

    /**
     * Returns the same reference set last, or null if setPassword was never called.
     */
    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A static helper that returns the literal 1L rather than reading serialVersionUID, so the two
     * agree only while both literals are edited together.
     */
    public static long getSerialversionuid() {
        return 1L;
    }

}
