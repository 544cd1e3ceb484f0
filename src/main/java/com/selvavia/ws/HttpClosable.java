package com.selvavia.ws;

import com.selvavia.xml.XmlFileException;

import java.io.IOException;

public interface HttpClosable {

	/**
	 * Closes the closeable.  For example, if this closable has a backing Http client it would be closed.
	 * @throws XmlFileException
	 * @throws WSException
	 * @throws IOException
	 */
	void close() throws XmlFileException, WSException, IOException;
	
}
