package ru.seltevo.oss.kernel.directories.domain.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Домен для расчетов: сам домен, родитель, соседи и идентификаторы всех потомков.
 * Набор потомков заполняет {@link DomainRuntimeMap} при загрузке дерева.
 */
public class DomainRuntime
{
	final Domain domain;
	final DomainRuntime parent;
	final Set<Integer> siblingIds;
	final Set<Integer> mutableDescendantIds = new HashSet<>();
	private final Set<Integer> descendantIds = Collections.unmodifiableSet( mutableDescendantIds );

	public DomainRuntime( Domain domain, DomainRuntime parent, Set<Integer> siblingIds )
	{
		this.domain = domain;
		this.parent = parent;
		this.siblingIds = siblingIds;
	}

	public Domain getDomain()
	{
		return domain;
	}

	public DomainRuntime getParent()
	{
		return parent;
	}

	public Set<Integer> getSiblingIds()
	{
		return siblingIds;
	}

	/**
	 * Идентификаторы всех потомков домена (без самого домена).
	 */
	public Set<Integer> getDescendantIds()
	{
		return descendantIds;
	}
}
