/*
 * Event type bean whose identity is its module and event ids: equals and hashCode both use toKey,
 * so the id and title inherited from IdTitle play no part in comparison, and toString shows only
 * the title.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

public class EventType extends IdTitle {

	private String moduleId;
	private String eventId;

	public String getModuleId() {
		return moduleId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof EventType) {
			return toKey().equals(((EventType) that).toKey());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return toKey().hashCode();
	}

	/**
	 * Joins the ids with an underscore, e.g. module "3" and event "12" give "3_12"; if either is
	 * null the key is empty, so all such incomplete types are equal.
	 */
	public String toKey() {
		if (moduleId != null) {
			if (eventId != null) {
				return moduleId + '_' + eventId;
			}
		}
		return "";
	}

	@Override
	public String toString() {
		return title;
	}
}
