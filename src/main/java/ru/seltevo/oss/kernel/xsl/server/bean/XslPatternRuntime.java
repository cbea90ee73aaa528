/*
 * Mutable in-memory copy of one XSL pattern's name, body and update time, with chaining setters.
 * XslPatternRuntimeMap fills it from database rows through of.
 */
package ru.seltevo.oss.kernel.xsl.server.bean;

import ru.seltevo.oss.kernel.xsl.common.bean.XslPattern;

public class XslPatternRuntime
{
    private long updateTime;
    private String name;
    private String data;

    public long getUpdateTime() {
        return updateTime;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public XslPatternRuntime setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public XslPatternRuntime setName(String name) {
        this.name = name;
        return this;
    }

    public XslPatternRuntime setData(String data) {
        this.data = data;
        return this;
    }

    /**
     * Copies the three fields from the given pattern; a null argument throws NullPointerException
     * on the first getter call.
     */
    public static XslPatternRuntime of(final XslPattern xslPattern) {
        return new XslPatternRuntime()
                .setUpdateTime(xslPattern.getUpdateTime())
                .setName(xslPattern.getName())
                .setData(xslPattern.getData());
    }
}
