/*
 * Writes management nodes of three kinds as indented JSON through a Gson JsonWriter and tells
 * registered listeners after each node is written. One node may be written on its own, but writing
 * more needs begin() first, which opens a JSON array that end() or close() closes. The three write
 * overloads share the isBegun and count state. close() always closes the underlying writer.
 */
package org.dradavia.core.domain.io;

import com.google.gson.stream.JsonWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;

public class DomainWriter implements Closeable {

	private final List<NodeWrittenListener>	listeners	= new ArrayList<NodeWrittenListener>();
	private final JsonWriter				jw;
	/**
	 * True between begin() and end(), so close() knows an array is still open.
	 */
	private boolean							isBegun		= false;
	/**
	 * Never reset by end(), so a write after end() throws unless begin() is called again.
	 */
	private int								count		= 0;

	public DomainWriter(final Writer writer) throws IOException {
		this.jw = new JsonWriter(writer);
		this.jw.setIndent("    ");
	}

	public void addListener(final NodeWrittenListener listener) {
		this.listeners.add(listener);
	}

	public void begin() throws IOException {
		this.isBegun = true;
		this.jw.beginArray();
	}

	public void end() throws IOException {
		this.isBegun = false;
		this.jw.endArray();
	}

	@Override
	public void close() throws IOException {
		// Closes an array left open so the written JSON stays complete. The writer is closed even
		// when that fails.
		try {
			if (this.isBegun) {
				this.end();
			}
		}
		finally {
			this.jw.close();
		}
	}

	public void write(final ManagementAuthenticationNode node) throws Exception {
		// Without begin(), the first write passes (count 0) but the second throws (count 1), since
		// the nodes would sit side by side with no enclosing array.
		if ((this.count >= 1) && !this.isBegun) {
			throw new Exception("Multiple nodes can not be written without beginning.");
		}
		DomainJson.write(node, this.jw);
		// Listeners run only after serialization succeeds; if DomainJson.write throws, none are
		// called and count stays the same.
		for (final NodeWrittenListener listener : this.listeners) {
			listener.nodeWritten(node);
		}
		this.count++;
	}

	public void write(final ManagementSecureGroupNode node) throws Exception {
		if ((this.count >= 1) && !this.isBegun) {
			throw new Exception("Multiple nodes can not be written without beginning.");
		}
		DomainJson.write(node, this.jw);
		for (final NodeWrittenListener listener : this.listeners) {
			listener.nodeWritten(node);
		}
		this.count++;
	}

	public void write(final ManagementRemoteDomainNode node) throws Exception {
		if ((this.count >= 1) && !this.isBegun) {
			throw new Exception("Multiple nodes can not be written without beginning.");
		}
		DomainJson.write(node, this.jw);
		for (final NodeWrittenListener listener : this.listeners) {
			listener.nodeWritten(node);
		}
		this.count++;
	}

	/**
	 * The overload called matches the write overload used, so each node kind reaches its own
	 * method.
	 */
	public interface NodeWrittenListener {

		void nodeWritten(final ManagementAuthenticationNode node);

		void nodeWritten(final ManagementSecureGroupNode node);

		void nodeWritten(final ManagementRemoteDomainNode node);
	}
}
