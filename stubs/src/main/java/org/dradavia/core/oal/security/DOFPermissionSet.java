/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal.security): a set of
 * permissions in the order they were added.
 */
package org.dradavia.core.oal.security;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DOFPermissionSet {

	private final Set<DOFPermission> permissions;

	private DOFPermissionSet(Set<DOFPermission> permissions) {
		this.permissions = Collections.unmodifiableSet(permissions);
	}

	public Set<DOFPermission> getPermissions() {
		return permissions;
	}

	public static class Builder {
		private final Set<DOFPermission> permissions = new LinkedHashSet<DOFPermission>();

		public Builder addPermission(DOFPermission permission) {
			permissions.add(permission);
			return this;
		}

		public DOFPermissionSet build() {
			return new DOFPermissionSet(new LinkedHashSet<DOFPermission>(permissions));
		}
	}
}
