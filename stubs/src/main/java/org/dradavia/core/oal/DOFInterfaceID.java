/*
 * Stand-in for the framework's object access layer (org.dradavia.core.oal): an interface ID is
 * only its bytes here.
 */
package org.dradavia.core.oal;

import java.nio.ByteBuffer;

public class DOFInterfaceID {

	private final byte[] bytes;

	private DOFInterfaceID(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public static DOFInterfaceID create(byte[] bytes) {
		return new DOFInterfaceID(bytes);
	}

	public static DOFInterfaceID create(byte registry, long identifier) {
		return new DOFInterfaceID(ByteBuffer.allocate(5).put(registry).putInt((int) identifier).array());
	}
}
