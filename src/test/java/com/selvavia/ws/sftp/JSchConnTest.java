package com.selvavia.ws.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP connections: JSchConn as a GEL script uses it, and the refusals both
 * connection classes meet (wrong password, unknown host key)
 * 
 */
class JSchConnTest {
	@TempDir
	static Path dir;
	static TestSftpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestSftpServer(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void gelScriptPutsListsGetsAndRemovesFiles() throws Exception {
		Path local = Files.createDirectories(dir.resolve("local"));
		Files.writeString(local.resolve("a.txt"), "alpha");

		JSchConn conn = new JSchConn("127.0.0.1", TestSftpServer.USER, server.privateKey.getBytes(), server.port);
		try {
			conn.mkDir("in");
			conn.cd("in");
			conn.lcd(local.toString());
			conn.put("a.txt", "b.txt");
			assertTrue(conn.ls(".").contains("b.txt"));
			conn.get("b.txt", "c.txt");
			conn.rm("b.txt");
		} finally {
			conn.close();
		}

		assertEquals("alpha", Files.readString(local.resolve("c.txt")));
		assertFalse(Files.exists(server.root.resolve("in/b.txt")));
	}

	@Test
	void connectionsRefuseWrongPasswordAndUnknownHostKey() throws Exception {
		SFTPException e = assertThrows(SFTPException.class, () -> new JSchConn("127.0.0.1", TestSftpServer.USER, "wrong", server.port));
		assertTrue(e.getMessage().contains("Auth fail"), e.getMessage());

		String knownHosts = Files.readString(server.knownHosts);
		Files.writeString(server.knownHosts, "");
		try {
			e = assertThrows(SFTPException.class, () -> new JSchConnReflect("127.0.0.1", TestSftpServer.USER, TestSftpServer.PASSWORD, server.port, JSch.class));
			assertTrue(e.getMessage().contains("reject HostKey"), e.getMessage());
		} finally {
			Files.writeString(server.knownHosts, knownHosts);
		}
	}
}
