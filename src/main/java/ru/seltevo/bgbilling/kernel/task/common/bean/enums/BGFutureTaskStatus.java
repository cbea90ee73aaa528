/*
 * Status codes for deferred tasks with Russian display titles. ALL uses code 0.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean.enums;

import java.util.stream.Stream;

public enum BGFutureTaskStatus {

	ALL(0, "все"), ACTIVE(1, "активная"), EXECUTED(2, "выполненая"), CANCEL(3, "отменённая");
	
	private int code = 1;
	private String title;
	private BGFutureTaskStatus(int code, String title) {
		this.code = code;
		this.title = title;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * The lookup falls back to ALL when no constant has the given code. For example, code 5
	 * returns ALL.
	 */
	public static BGFutureTaskStatus getBGFutureTaskStatusByCode(int code) {
		return Stream.of(values())
			.filter(status -> status.getCode() == code)
			.findFirst()
			.orElse(ALL);
	}
}
