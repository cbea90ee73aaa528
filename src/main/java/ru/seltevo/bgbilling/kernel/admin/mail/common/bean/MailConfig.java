/*
 * A JAXB-mapped settings bean for one mail, identified by component id, module id and key. It
 * holds a mode for the subject, the pattern and the handler, plus default and custom values for
 * each. The getters carry the XML annotations: the two pattern texts map to child elements and
 * every other property maps to an attribute. Setters return the same instance so they can be
 * chained.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

public class MailConfig
{
    /**
     * Chooses between a default subject and the text in subjectCustom; starts as DEFAULT.
     */
    public enum SubjectMode
    {
        DEFAULT,
        CUSTOM;
    }

    /**
     * Starts as OFF, so a freshly built config selects neither pattern text until the mode is set.
     */
    public enum PatternMode
    {
        OFF,
        DEFAULT,
        CUSTOM;
    }

    /**
     * MailMsg reads this mode: OFF runs no extra handler, DEFAULT uses handlerDefault and CUSTOM
     * uses handlerCustom, each only when that name is not blank.
     */
    public enum HandlerMode
    {
        OFF,
        DEFAULT,
        CUSTOM;
    }

    /**
     * Together with moduleId and key, this is the lookup triple that MailMsg passes to
     * MailConfigCache.
     */
    private String componentId;
    private int moduleId;
    private String key;

    private SubjectMode subjectMode = SubjectMode.DEFAULT;
    private String subjectCustom;
    private PatternMode patternMode = PatternMode.OFF;
    /**
     * MailMsg overwrites this before handlers run, copying patternCustom from the config stored
     * under component "default" and key "default".
     */
    private String patternDefault;
    private String patternCustom;
    private HandlerMode handlerMode = HandlerMode.OFF;
    /**
     * Like patternDefault, MailMsg replaces this with the handlerCustom of the "default" config
     * when one exists.
     */
    private String handlerDefault;
    private String handlerCustom;
    /**
     * A free-form string kept for handlers; none of the shown code parses it.
     */
    private String handlerParams;

    @XmlAttribute
    public String getComponentId()
    {
        return componentId;
    }

    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }

    @XmlAttribute
    public String getKey()
    {
        return key;
    }

    @XmlAttribute
    public SubjectMode getSubjectMode()
    {
        return subjectMode;
    }

    @XmlAttribute
    public String getSubjectCustom()
    {
        return subjectCustom;
    }

    @XmlAttribute
    public PatternMode getPatternMode()
    {
        return patternMode;
    }

    /**
     * Mapped as an element rather than an attribute, so XML attribute-value normalization does not
     * turn line breaks in the pattern text into spaces.
     */
    @XmlElement
    public String getPatternDefault()
    {
        return patternDefault;
    }

    @XmlElement
    public String getPatternCustom()
    {
        return patternCustom;
    }

    @XmlAttribute
    public HandlerMode getHandlerMode()
    {
        return handlerMode;
    }

    @XmlAttribute
    public String getHandlerDefault()
    {
        return handlerDefault;
    }

    @XmlAttribute
    public String getHandlerCustom()
    {
        return handlerCustom;
    }

    @XmlAttribute
    public String getHandlerParams()
    {
        return handlerParams;
    }

    public MailConfig setComponentId(String componentId)
    {
        this.componentId = componentId;
        return this;
    }

    public MailConfig setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public MailConfig setKey(String key)
    {
        this.key = key;
        return this;
    }

    public MailConfig setSubjectMode(SubjectMode subjectMode)
    {
        this.subjectMode = subjectMode;
        return this;
    }

    public MailConfig setSubjectCustom(String subjectCustom)
    {
        this.subjectCustom = subjectCustom;
        return this;
    }

    public MailConfig setPatternMode(PatternMode patternMode)
    {
        this.patternMode = patternMode;
        return this;
    }

    public MailConfig setPatternDefault(String patternDefault)
    {
        this.patternDefault = patternDefault;
        return this;
    }

    public MailConfig setPatternCustom(String patternCustom)
    {
        this.patternCustom = patternCustom;
        return this;
    }

    public MailConfig setHandlerMode(HandlerMode handlerMode)
    {
        this.handlerMode = handlerMode;
        return this;
    }

    public MailConfig setHandlerDefault(String handlerDefault)
    {
        this.handlerDefault = handlerDefault;
        return this;
    }

    public MailConfig setHandlerCustom(String handlerCustom)
    {
        this.handlerCustom = handlerCustom;
        return this;
    }

    public MailConfig setHandlerParams(String handlerParams)
    {
        this.handlerParams = handlerParams;
        return this;
    }
}
