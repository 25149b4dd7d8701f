/*
 * Holds one conversation's identifiers, attender details, unread count, status, and queue and
 * timer timestamps as mutable fields, filled in through plain setters after a five-argument
 * constructor. Only convID and time have no setter, so those two stay as constructed. canShowQueue
 * is the one derived value, and it reads the queue position and queue start time together.
 */
package com.zoho.livechat.android.models;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * One conversation of the visitor, as stored in the conversations table.
 * Status values: 1 waiting, 2 open, 3 missed, 4 closed, 5 triggered, 6 proactive, 7 ended by the visitor.
 */
public class SalesIQChat {

    /**
     * Typed as Object, so any kind of key value can be stored here; getPkid hands it back uncast.
     */
    private Object pkid;
    private String convID;
    private String chid;
    private String visitorid;
    private String rchatid;
    private String visitid;
    private String deptid;
    private String departmentName;
    private String question;
    private String draft;
    private String attenderName;
    private String attenderid;
    private String attenderEmail;
    private String attenderImgkey;
    /**
     * Meant to hold one of the codes listed on the class, but setStatus accepts any int without
     * checking it.
     */
    private int status;
    /**
     * Stays 0 until setUnreadCount is called.
     */
    private int unreadCount;
    private boolean botAttender;
    private long time;
    private long lastmsgtime;
    /**
     * queueStartTime, queueEndTime and queuePosition all start at 0, which canShowQueue reads as
     * not queued.
     */
    private long queueStartTime;
    private long queueEndTime;
    private long queuePosition;
    private long timerStartTime;
    private long timerEndTime;
    private long waitingTimerStartTime;
    /**
     * The setter keeps the given Message reference, and the getter returns that same instance.
     */
    private Message lastMessage;

    /**
     * Sets only these five arguments; every other field keeps Java's default until a setter runs:
     * null for references, 0 for numbers and false for botAttender.
     */
    public SalesIQChat(String convID, String chid, String visitorid, long time, int status) {
        this.convID = convID;
        this.chid = chid;
        this.visitorid = visitorid;
        this.time = time;
        this.status = status;
    }

    /** The queue layout shows while the chat holds a place in the queue. */
    public boolean canShowQueue() {
        // Both values must be positive. Position 3 with start time 0 gives false, and position 0
        // with any start time gives false; position 3 with start time 5000 gives true. A negative
        // position also reads as not queued.
        return queuePosition > 0 && queueStartTime > 0;
    }

    public Object getPkid() { return pkid; }
    public void setPkid(Object pkid) { this.pkid = pkid; }

    /**
     * There is no setter, so the conversation id stays what the constructor was given.
     */
    public String getConvID() { return convID; }

    public String getChid() { return chid; }
    public void setChid(String chid) { this.chid = chid; }

    public String getVisitorid() { return visitorid; }
    public void setVisitorid(String visitorid) { this.visitorid = visitorid; }

    public String getRchatid() { return rchatid; }
    public void setRchatid(String rchatid) { this.rchatid = rchatid; }

    public String getVisitid() { return visitid; }
    public void setVisitid(String visitid) { this.visitid = visitid; }

    public String getDeptid() { return deptid; }
    public void setDeptid(String deptid) { this.deptid = deptid; }

    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }

    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }

    public String getDraft() { return draft; }
    public void setDraft(String draft) { this.draft = draft; }

    public String getAttenderName() { return attenderName; }
    public void setAttenderName(String attenderName) { this.attenderName = attenderName; }

    public String getAttenderid() { return attenderid; }
    public void setAttenderid(String attenderid) { this.attenderid = attenderid; }

    public String getAttenderEmail() { return attenderEmail; }
    public void setAttenderEmail(String attenderEmail) { this.attenderEmail = attenderEmail; }

    public String getAttenderImgkey() { return attenderImgkey; }
    public void setAttenderImgkey(String attenderImgkey) { this.attenderImgkey = attenderImgkey; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }

    public boolean isBotAttender() { return botAttender; }
    public void setBotAttender(boolean botAttender) { this.botAttender = botAttender; }

    /**
     * There is no setter here either, so time is fixed by the constructor, unlike lastmsgtime.
     */
    public long getTime() { return time; }

    public long getLastmsgtime() { return lastmsgtime; }
    public void setLastmsgtime(long lastmsgtime) { this.lastmsgtime = lastmsgtime; }

    public long getQueueStartTime() { return queueStartTime; }
    public void setQueueStartTime(long queueStartTime) { this.queueStartTime = queueStartTime; }

    public long getQueueEndTime() { return queueEndTime; }
    public void setQueueEndTime(long queueEndTime) { this.queueEndTime = queueEndTime; }

    public long getQueuePosition() { return queuePosition; }
    public void setQueuePosition(long queuePosition) { this.queuePosition = queuePosition; }

    public long getTimerStartTime() { return timerStartTime; }
    public void setTimerStartTime(long timerStartTime) { this.timerStartTime = timerStartTime; }

    public long getTimerEndTime() { return timerEndTime; }
    public void setTimerEndTime(long timerEndTime) { this.timerEndTime = timerEndTime; }

    public long getWaitingTimerStartTime() { return waitingTimerStartTime; }
    public void setWaitingTimerStartTime(long waitingTimerStartTime) { this.waitingTimerStartTime = waitingTimerStartTime; }

    public Message getLastMessage() { return lastMessage; }
    public void setLastMessage(Message lastMessage) { this.lastMessage = lastMessage; }
}
