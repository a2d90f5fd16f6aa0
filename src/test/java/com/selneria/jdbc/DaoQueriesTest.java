package com.selneria.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.selneria.bean.ItemSet;
import com.selneria.bean.SiteInfo;
import com.selneria.bean.StationRecord;
import com.selneria.bean.TreeNode;
import com.selneria.bean.UserProfile;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DAOs' queries on the tables DatabaseHelper creates. */
@RunWith(RobolectricTestRunner.class)
public class DaoQueriesTest {

    /**
     * Only a key of exactly this form lands among colleagues (type 1). Suffixed keys land among
     * visitors, and the COM_ key lands in neither list.
     */
    private static final String COLLEAGUE = "0123456789abcdef0123456789abcdef";

    private final Context context = RuntimeEnvironment.getApplication();

    private StationRecord contact(String key, long time) {
        StationRecord r = new StationRecord();
        r.setKey(key);
        r.setTitle("n-" + key);
        r.setSubtitle("");
        r.setUserStateType(1);
        r.setSex(1);
        r.setUnderWrite("");
        r.setClient(1);
        r.setTimestamp(time);
        r.setMemberId(7);
        return r;
    }

    @Test
    public void friendsSplitIntoVisitorsAndColleagues() {
        FriendDao dao = new FriendDao(context);
        dao.replaceFriend(contact(COLLEAGUE, 1L));
        dao.replaceFriend(contact(COLLEAGUE + "-old", 2L));
        dao.replaceFriend(contact(COLLEAGUE + "-new", 3L));
        dao.replaceFriend(contact("COM_" + COLLEAGUE, 4L));
        // Replacing by the same key keeps one row, now with time 5.
        dao.replaceFriend(contact(COLLEAGUE + "-new", 5L));

        List<StationRecord> visitors = dao.findFriends(7, 0);
        // Newest first: -new (time 5) comes before -old (time 2).
        assertEquals(Arrays.asList(contact(COLLEAGUE + "-new", 0), contact(COLLEAGUE + "-old", 0)), visitors);
        assertEquals(Arrays.asList(contact(COLLEAGUE, 0)), dao.findFriends(7, 1));
        assertEquals("n-" + COLLEAGUE, dao.findFriend(COLLEAGUE, 7).getTitle());
        // A friend stored under member 7 is not found for member 8.
        assertNull(dao.findFriend(COLLEAGUE, 8));
    }

    @Test
    public void profileKeepsEachSwitchInItsOwnColumn() {
        // Neighbouring switches get different values, so two swapped columns would show.
        UserProfile user = new UserProfile();
        user.setMemberId(7);
        user.setVmvIf(1);   // vmvIf
        user.setFmvIf(0);    // fmvIf
        user.setVovIf(1); // vovIf
        user.setFovIf(0);  // fovIf
        user.setMonitorVisitorG(1);   // monitorVisitorG
        UserDetailDao dao = new UserDetailDao(context);
        dao.insert(user);

        UserProfile stored = dao.getFullUser();
        assertEquals(Integer.valueOf(1), stored.getVmvIf());
        assertEquals(Integer.valueOf(0), stored.getFmvIf());
        assertEquals(Integer.valueOf(1), stored.getVovIf());
        assertEquals(Integer.valueOf(0), stored.getFovIf());
        assertEquals(Integer.valueOf(1), stored.getMonitorVisitorG());
        // updateIntField takes the column name as it is stored.
        dao.updateIntField("fmvIf", 1);
        assertEquals(Integer.valueOf(1), dao.getFullUser().getFmvIf());
    }

    @Test
    public void sitesBelongToTheirOwner() {
        SiteInfo mine = new SiteInfo();
        mine.setSiteId(11);
        mine.setMemberId(7);
        mine.setName("shop");
        SiteInfo other = new SiteInfo();
        other.setSiteId(12);
        other.setMemberId(8);
        other.setName("blog");
        SiteDao dao = new SiteDao(context);
        dao.insertSites(Arrays.asList(mine, other));

        assertEquals(1, dao.findSitesByUser(7).size());
        assertEquals("shop", dao.findSite(11, 7).getName());
        // Site 12 belongs to member 8, so member 7 gets null.
        assertNull(dao.findSite(12, 7));
        // Deleting is limited to the member's own sites.
        dao.deleteByMemberId(7);
        assertEquals(0, dao.findSitesByUser(7).size());
    }

    @Test
    public void onlyChildPhrasesAreOffered() {
        TreeNode group = new TreeNode();
        group.setMemberId(7);
        group.setPhraseId(1);
        group.setParentId(0);
        group.setMessage("greetings");
        TreeNode phrase = new TreeNode();
        phrase.setMemberId(7);
        phrase.setPhraseId(2);
        phrase.setParentId(1);
        phrase.setMessage("Hello, how can I help?");
        PhraseDao dao = new PhraseDao(context);
        dao.insertPhrases(Arrays.asList(group, phrase));

        // The group (parentId 0) is left out; only its child phrase is returned.
        List<TreeNode> found = dao.findSubPhrases(7);
        assertEquals(1, found.size());
        assertEquals("Hello, how can I help?", found.get(0).getMessage());
    }

    @Test
    public void groupsAreStoredFoundAndCleared() {
        ItemSet group = new ItemSet();
        group.setId(3);
        group.setTitle("colleagues");
        group.setTotalNum(5);
        group.setOnLineNum(2);
        group.setExpIf(1);
        GroupDao dao = new GroupDao(context);
        dao.insertGroup(group);

        assertEquals("colleagues", dao.findGroup(3).getTitle());
        assertEquals(Integer.valueOf(2), dao.listGroups().get(0).getOnLineNum());
        dao.clearGroups();
        assertEquals(0, dao.listGroups().size());
    }
}
