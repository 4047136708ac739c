/*
 * Text content, written as UTF-8 bytes; read turns those bytes back into the text.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;

/**
 * Text content.
 */
public class STLContentString extends STLContent<String> {

	public STLContentString(String content, String description) {
		super(content, description);
	}

	@Override
	public byte[] write(STL stl) {
		// A null text writes as zero bytes, which read turns back into the empty string, not null.
		return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String read(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public String getType() {
		return STLContentTypes.Text.name();
	}
}
