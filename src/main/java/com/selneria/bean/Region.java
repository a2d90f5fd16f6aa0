package com.selneria.bean;

/**
 * The events broadcast as an Envelope on action com.selneria.message: one constant an event,
 * used by its sender and its receivers alike.
 */
public enum Region {
    // chat (ChatActivity)
    FRIEND_MESSAGE, TYPING_HINT, PREDICT_MESSAGE, SYSTEM_MESSAGE, SELF_STATE_CHANGED,
    VISITOR_OFFLINE_ALERT, VISITOR_TRANSFER, ONLINE, ONLINE_STATE,
    // contacts (FriendListActivity)
    CHECK_ONLINE_VISITORS, CLEAR_VISITORS, FRIEND_LIST, OFF_LINE_VISITOR, NEW_FRIEND, VISITOR_STATE,
    PEER_SESSION, VISITOR_LEAVE, USER_STATE, SET_USER_STATE, ME_STATE,
    // web visitors (VisitorMonitorActivity)
    ONLINE_VISITOR_LIST, VISITOR_LIMIT, WEB_VISITOR_ONLINE, WEB_VISITOR_OFFLINE,
    // main tabs (MainTabActivity)
    LOGIN_ELSEWHERE, UNREAD_COUNT, WEB_VISITOR_NUM, CLOSE_CONNECT, LOAD_WEB_SITE_LIST,
    // recent sessions (SessionActivity)
    SESSION_UPDATE, SEND_MESSAGE, FRIEND_UPDATE, OPEN_CHAT, CLEAR_CHAT, FRIEND_STATE_CHANGED, VISITOR_REMOVED
}
