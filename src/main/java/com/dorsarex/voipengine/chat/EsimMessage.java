package com.dorsarex.voipengine.chat;

import com.dorsarex.voipengine.util.SipUri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * An instant message as the chat layer sees it; {@link MessageInfo} is the engine's raw form.
 * Everything except the peer starts non-null, so a new message can be stored as soon as its peer is
 * set.
 */
public class EsimMessage {

    public enum Direction {
        INCOMING,
        OUTGOING
    }

    /** Stored by name. */
    public enum State {
        DRAFT,
        SENDING,
        ENQUEUED,
        DELIVERED,
        NOT_SENT,
        FAILED
    }

    /**
     * Delivery report of a sent message. The engine reports both parts as numbers that are the
     * ordinals of these enums, and the chat store keeps the ordinals; NONE (0) means that nothing
     * was reported.
     */
    public static class Disposition {
        public enum Type {
            NONE,
            DELIVERY,
            PROCESSING
        }

        public enum Status {
            NONE,
            DELIVERED,
            FAILED,
            ERROR,
            STORED
        }
    }

    private String messageId = UUID.randomUUID().toString();
    private String threadId = "";
    private SipUri peerUri;
    private String messageText = "";
    private Date created = new Date();
    private Direction direction = Direction.OUTGOING;
    private boolean isNew;
    private State state = State.DRAFT;
    private Disposition.Type dispositionType = Disposition.Type.NONE;
    private Disposition.Status dispositionStatus = Disposition.Status.NONE;
    private final List<EsimAttachment> attachments = new ArrayList<EsimAttachment>();
    private double locationLatitude;
    private double locationLongitude;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public SipUri getPeerUri() {
        return peerUri;
    }

    public void setPeerUri(SipUri peerUri) {
        this.peerUri = peerUri;
    }

    /**
     * The peer's display name, or "" when the peer URI carries none.
     */
    public String getDisplayName() {
        final String name = (peerUri != null) ? peerUri.getDisplayName() : null;
        return (name != null) ? name : "";
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Disposition.Type getDispositionType() {
        return dispositionType;
    }

    public void setDispositionType(Disposition.Type dispositionType) {
        this.dispositionType = dispositionType;
    }

    public Disposition.Status getDispositionStatus() {
        return dispositionStatus;
    }

    public void setDispositionStatus(Disposition.Status dispositionStatus) {
        this.dispositionStatus = dispositionStatus;
    }

    public List<EsimAttachment> getAttachments() {
        return attachments;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }
}
