/*
 * Holds one counter sequence as a JAXB bean. The id and title come from IdTitle, and the counter,
 * reset date, usage type and reset mode are written as XML attributes of the root element. Each
 * setter returns the same instance so calls can be chained, as BGSequenceDao does when it builds a
 * bean from a row. A new instance starts with counter 0, the reset date set to the moment of
 * construction, type CONTRACT and mode OFF.
 */
package ru.seltevo.bgbilling.kernel.sequence.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.xml.XmlAdapters;

@XmlRootElement
public class BGSequence extends IdTitle {

    /**
     * Текущее значение сиквенса
     */
    private long counter = 0;

    /**
     * Дата и время последнего сброса счетчика
     */
    private LocalDateTime resetDate = LocalDateTime.now();

    /**
     * Область использования сиквенса
     */
    private BGSequenceType sequenceType = BGSequenceType.CONTRACT;

    /**
     * Режим периодического обнуления счетчика (OFF, YEAR, MONTH, WEEK, DAY)
     */
    private BGSequenceMode sequenceMode = BGSequenceMode.OFF;

    /**
     * JAXB creates instances through this no-argument constructor when it reads XML.
     */
    public BGSequence() {
    }

    public BGSequence(int id, String title) {
        super(id, title);
    }

    @XmlAttribute
    public long getCounter() {
        return counter;
    }

    /**
     * JAXB has no built-in mapping for LocalDateTime, so the adapter converts it to and from the
     * attribute text.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(value = XmlAdapters.LocalDateTimeAdapter.class, type = LocalDateTime.class)
    public LocalDateTime getResetDate() {
        return resetDate;
    }

    @XmlAttribute
    public BGSequenceType getSequenceType() {
        return sequenceType;
    }

    @XmlAttribute
    public BGSequenceMode getSequenceMode() {
        return sequenceMode;
    }

    public BGSequence setCounter(long counter) {
        this.counter = counter;
        return this;
    }

    public BGSequence setResetDate(LocalDateTime resetDate) {
        this.resetDate = resetDate;
        return this;
    }

    public BGSequence setSequenceType(BGSequenceType sequenceType) {
        this.sequenceType = sequenceType;
        return this;
    }

    public BGSequence setSequenceMode(BGSequenceMode sequenceMode) {
        this.sequenceMode = sequenceMode;
        return this;
    }
}
