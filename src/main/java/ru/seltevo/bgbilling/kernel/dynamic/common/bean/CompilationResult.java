package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат компиляции: списки ошибок и предупреждений.
 */
public class CompilationResult
{
	private List<CompilationMessage> errors = new ArrayList<>();
	private List<CompilationMessage> warnings = new ArrayList<>();

	public List<CompilationMessage> getErrors()
	{
		return errors;
	}

	public void setErrors( List<CompilationMessage> errors )
	{
		this.errors = errors != null ? errors : new ArrayList<>();
	}

	public List<CompilationMessage> getWarnings()
	{
		return warnings;
	}

	public void setWarnings( List<CompilationMessage> warnings )
	{
		this.warnings = warnings != null ? warnings : new ArrayList<>();
	}
}
