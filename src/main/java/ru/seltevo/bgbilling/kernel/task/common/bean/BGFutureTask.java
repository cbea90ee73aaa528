/*
 * Describes a deferred task tied to one entity of a module, holding its creator, type, status,
 * create and start times and a free-form data string. Each getter carries a JAXB annotation, so
 * the scalar fields become XML attributes, both timestamps go through a LocalDateTime adapter, and
 * data becomes a child element. An instance can be filled in two ways: with fluent setters that
 * return this, or with the Builder from builder(), which writes fields directly, including the
 * inherited id. The status starts as ACTIVE unless a caller sets it.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.XmlAdapters;

public class BGFutureTask extends Id {
	private int moduleId;
	private BGEntityType entityType;
	private int entityId;
	private int createUserId;
	private BGFutureTaskType type;
	/**
	 * A new task, or one built without setStatus, is ACTIVE, so getStatus returns null only if
	 * null was set explicitly.
	 */
	private BGFutureTaskStatus status = BGFutureTaskStatus.ACTIVE;
	private LocalDateTime createTime;
	private LocalDateTime startTime;
	private String data;

	public BGFutureTask() {
	}

	/**
	 * Sets only the inherited id. The int fields stay 0, the references stay null and the status
	 * stays ACTIVE.
	 */
	public BGFutureTask(int id) {
		this.id = id;
	}

	@XmlAttribute
	public BGFutureTaskStatus getStatus() {
		return this.status;
	}

	@XmlAttribute
	public int getEntityId() {
		return this.entityId;
	}

	@XmlAttribute
	public BGEntityType getEntityType() {
		return this.entityType;
	}

	/**
	 * JAXB has no built-in mapping for java.time types, so both timestamp getters name
	 * XmlAdapters.LocalDateTimeAdapter to do the conversion.
	 */
	@XmlAttribute
	@XmlJavaTypeAdapter(value = XmlAdapters.LocalDateTimeAdapter.class, type = LocalDateTime.class)
	public LocalDateTime getCreateTime() {
		return this.createTime;
	}

	@XmlAttribute
	public int getCreateUserId() {
		return this.createUserId;
	}

	/**
	 * data is the only property written as a child element. All the others are written as
	 * attributes.
	 */
	@XmlElement
	public String getData() {
		return this.data;
	}

	@XmlAttribute
	public int getModuleId() {
		return this.moduleId;
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(value = XmlAdapters.LocalDateTimeAdapter.class, type = LocalDateTime.class)
	public LocalDateTime getStartTime() {
		return this.startTime;
	}

	@XmlAttribute
	public BGFutureTaskType getType() {
		return this.type;
	}

	/**
	 * Each setter returns this, so calls can be chained, for example new
	 * BGFutureTask(5).setModuleId(1).setStatus(CANCEL).
	 */
	public BGFutureTask setStatus(BGFutureTaskStatus status) {
		this.status = status;
		return this;
	}

	public BGFutureTask setEntityId(int entityId) {
		this.entityId = entityId;
		return this;
	}

	public BGFutureTask setEntityType(BGEntityType entityType) {
		this.entityType = entityType;
		return this;
	}

	public BGFutureTask setCreateTime(LocalDateTime createTime) {
		this.createTime = createTime;
		return this;
	}

	public BGFutureTask setCreateUserId(int createUserId) {
		this.createUserId = createUserId;
		return this;
	}

	public BGFutureTask setData(String data) {
		this.data = data;
		return this;
	}

	public BGFutureTask setModuleId(int moduleId) {
		this.moduleId = moduleId;
		return this;
	}

	public BGFutureTask setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
		return this;
	}

	public BGFutureTask setType(BGFutureTaskType type) {
		this.type = type;
		return this;
	}

	public static BGFutureTask.Builder builder() {
		return new BGFutureTask.Builder();
	}

	public static class Builder {

		/**
		 * The builder owns one task instance and fills it in place. No copy is made on build.
		 */
		private BGFutureTask task = new BGFutureTask();

		private Builder() {
		}

		/**
		 * Writes the inherited id field directly.
		 */
		public BGFutureTask.Builder setId(int id) {
			this.task.id = id;
			return this;
		}

		public BGFutureTask.Builder setEntityType(BGEntityType entityType) {
			this.task.entityType = entityType;
			return this;
		}

		public BGFutureTask.Builder setEntityId(int entityId) {
			this.task.entityId = entityId;
			return this;
		}

		public BGFutureTask.Builder setCreateTime(LocalDateTime createTime) {
			this.task.createTime = createTime;
			return this;
		}

		public BGFutureTask.Builder setCreateUserId(int createUserId) {
			this.task.createUserId = createUserId;
			return this;
		}

		public BGFutureTask.Builder setData(String data) {
			this.task.data = data;
			return this;
		}

		public BGFutureTask.Builder setModuleId(int moduleId) {
			this.task.moduleId = moduleId;
			return this;
		}

		public BGFutureTask.Builder setStartTime(LocalDateTime startTime) {
			this.task.startTime = startTime;
			return this;
		}

		public BGFutureTask.Builder setType(BGFutureTaskType type) {
			this.task.type = type;
			return this;
		}

		public BGFutureTask.Builder setStatus(BGFutureTaskStatus status) {
			this.task.status = status;
			return this;
		}

		/**
		 * The task is returned and then, in finally, the builder's reference is cleared, so each
		 * builder is single-use. After build, any setter throws NullPointerException on this.task,
		 * and a second build returns null.
		 */
		public BGFutureTask build() {
			try {
				return this.task;
			} finally {
				this.task = null;
			}
		}
	}

}
