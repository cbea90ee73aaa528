/*
 * JAXB-serialisable generator definition: an id and title plus a pattern, a sequence id and a
 * generator type, all exposed as XML attributes. The setters return the object itself so that
 * BGGeneratorDao can build an instance in one chained expression. Both constructors set the type
 * to CONTRACT, so a new instance never starts with a null type.
 */
package ru.seltevo.bgbilling.kernel.generator.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.common.model.IdTitle;

@XmlRootElement
public class BGGenerator extends IdTitle {
    /**
     * Id of the sequence the generator draws from, stored in the sequence_id column.
     */
    private int sequenceId;
    private String pattern;
    private BGGeneratorType generatorType;

    public BGGenerator() {
        this.generatorType = BGGeneratorType.CONTRACT;
    }

    public BGGenerator(int id, String title) {
        super(id, title);
        this.generatorType = BGGeneratorType.CONTRACT;
    }

    @XmlAttribute
    public int getSequenceId() {
        return sequenceId;
    }

    public BGGenerator setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
        return this;
    }

    @XmlAttribute
    public String getPattern() {
        return pattern;
    }

    public BGGenerator setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    @XmlAttribute
    public BGGeneratorType getGeneratorType() {
        return generatorType;
    }

    /**
     * Accepts null, but BGGeneratorDao calls name() on this value when saving.
     */
    public BGGenerator setGeneratorType(BGGeneratorType generatorType) {
        this.generatorType = generatorType;
        return this;
    }

}
