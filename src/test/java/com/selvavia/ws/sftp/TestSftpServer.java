package com.selvavia.ws.sftp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: an SFTP server (Apache MINA SSHD) on 127.0.0.1 serving the
 * directory root to user USER, by password PASSWORD or by the private key
 * privateKey (PKCS#8 PEM). Its host key is written to home/.ssh/known_hosts,
 * and user.home points at home until close.
 * 
 */
public class TestSftpServer implements AutoCloseable {
	public static final String USER = "dp";
	public static final String PASSWORD = "secret";

	public final Path root;
	public final Path knownHosts;
	public final String privateKey;
	public final int port;
	private final SshServer sshd = SshServer.setUpDefaultServer();
	private final String userHome;

	public TestSftpServer(Path dir) throws Exception {
		root = Files.createDirectories(dir.resolve("remote"));
		knownHosts = Files.createDirectories(dir.resolve("home/.ssh")).resolve("known_hosts");
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair clientKey = rsa.generateKeyPair();
		privateKey = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(clientKey.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(256);
		KeyPair hostKey = ec.generateKeyPair();

		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && KeyUtils.compareKeys(key, clientKey.getPublic()));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		port = sshd.getPort();

		Files.writeString(knownHosts, "[127.0.0.1]:" + port + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
		userHome = System.setProperty("user.home", knownHosts.getParent().getParent().toString());
	}

	@Override
	public void close() throws IOException {
		sshd.stop(true);
		System.setProperty("user.home", userHome);
	}
}
