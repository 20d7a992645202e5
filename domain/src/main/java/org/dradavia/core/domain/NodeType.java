package org.dradavia.core.domain;

/**
 * The kinds of node a domain holds.
 */
public enum NodeType {
	AUTHENTICATION, REMOTE_DOMAIN, SECURE_GROUP
}
