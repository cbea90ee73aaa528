/*
 * Represents a note attached to a contract: id and title from IdTitle, plus comment text, the
 * contract id, a user id, a visibility flag and a LocalDateTime timestamp. The timestamp is the
 * only stored time: getDate derives a java.util.Date from it on each call, and JAXB writes it
 * through XmlAdapters.LocalDateTimeAdapter. Builder creates a new note, fills its fields directly
 * and releases it on build, so each builder yields one note.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Contract note
 */
public class ContractNote extends IdTitle {
 
    private String comment;
    private int contractId;
    private LocalDateTime dateTime;
    private int userId;
    /**
     * Defaults to false until set through setVisible or the builder.
     */
    private boolean visible = false;
 
    /**
     * comment that describe note
     */
    public String getComment() {
        return comment;
    }
 
    /**
     * contract id
     */
    @XmlAttribute
    public int getContractId() {
        return contractId;
    }
 
    /**
     * A null dateTime gives null rather than an exception; any other value is converted by
     * TimeUtils.convertLocalDateTimeToDate.
     */
    public Date getDate() {
        return dateTime != null ? TimeUtils.convertLocalDateTimeToDate(dateTime) : null;
    }

    /**
     * The adapter converts LocalDateTime to and from the text of the XML attribute.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(type=LocalDateTime.class, value=XmlAdapters.LocalDateTimeAdapter.class)
    public LocalDateTime getDateTime() {
        return dateTime;
    }
 
    @XmlAttribute
    public int getUserId() {
        return userId;
    }
 
    @XmlAttribute
    public boolean isVisible() {
        return visible;
    }
 
    public void setComment(String comment) {
        this.comment = comment;
    }
 
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }
 
    public void setDateTime(LocalDateTime time) {
        this.dateTime = time;
    }
 
    public void setUserId(int userId) {
        this.userId = userId;
    }
 
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder {
     
        private ContractNote note;
        
        /**
         * Private, so builder() is the only entry point; each builder owns a new ContractNote.
         */
        private Builder() {
            note = new ContractNote();
        }
        
        /**
         * set note id
         */
        public Builder setId (int id) {
            note.id = id;
            return this;
        }
        
        /**
         * set note title
         */
        public Builder setTitle (String title) {
            note.title = title;
            return this;
        }
        
        public Builder setComment (String comment) {
            note.comment = comment;
            return this;
        }
        
        public Builder setContractId (int contractId) {
            note.contractId = contractId;
            return this;
        }
        
        public Builder setDateTime (LocalDateTime time) {
            note.dateTime = time;
            return this;
        }
        
        public Builder setUserId (int userId) {
            note.userId = userId;
            return this;
        }
        
        //is the note visible
        public Builder setVisible (boolean visible) {
            note.visible = visible;
            return this;
        }
        
        /**
         * The finally block clears note after the return value has been taken. The caller gets the
         * filled note, while later setters on this builder throw NullPointerException and a second
         * build returns null.
         */
        public ContractNote build () {
            try {
                return note;
            } finally {
                note = null;
            }
        }
    }
}
