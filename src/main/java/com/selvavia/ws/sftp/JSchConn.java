package com.selvavia.ws.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Class to establish a SFTP connection using Jsch library.
 */
public class JSchConn extends SFTPConn {

    /**
     * These are set in the order jsch, session, channel while connecting. Any of them may still be
     * null if establishing the connection failed part way, which is why close() checks each one.
     */
    private JSch jsch;
    private Session jschSession;
    private ChannelSftp sftpChannel;

    /**
     * Jsch SFTP constructor (using password parameter).
     *
     * @param host Host destination address.
     * @param user User to log into the SFTP server.
     * @param pass User password.
     * @param port Port number.
     * @throws SFTPException SFTPException.
     */
    public JSchConn(String host, String user, String pass, int port) throws SFTPException, ClassNotFoundException {

        // The connection is opened inside the constructor, so a constructed instance is already
        // connected. Any failure surfaces here as SFTPException.
        super(host, user, pass, port);
        // Establish connection
        establishConnection();
    }

    /**
     * Jsch SFTP constructor (using byte array key parameter).
     *
     * @param host     Host destination address.
     * @param user     User to log into the SFTP server.
     * @param keyBytes Key byte array to match the public key.
     * @param port     Port number.
     * @throws SFTPException SFTPException.
     */
    public JSchConn(String host, String user, byte[] keyBytes, int port) throws SFTPException, ClassNotFoundException {

        super(host, user, keyBytes, port);
        // Establish connection
        establishConnection();
    }

    /**
     * Gets the content of the srcFile file of the remote server and stores it in the destFile file of the local server.
     *
     * @param srcFile  String that represents the file containing the source data.
     * @param destFile String that represents the file where to write the returned data.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized void get(String srcFile, String destFile) throws SFTPException {
        try {
            // Every operation goes through the single channel opened in establishConnection, and
            // the methods are synchronized because they share it. Library errors become the cause
            // of the SFTPException.
            getSftpChannel().get(srcFile, destFile);
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Stores the srcFile file in the remote server as the destFile file.
     *
     * @param srcFile  String that represents the file containing the source data.
     * @param destFile String that represents the file where to write the source data.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized void put(String srcFile, String destFile) throws SFTPException {
        try {
            getSftpChannel().put(srcFile, destFile);
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Makes a subdirectory with the given path name.
     *
     * @param path Path name.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized void mkDir(String path) throws SFTPException {
        try {
            getSftpChannel().mkdir(path);
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Lists the file names under the given path.
     *
     * @param path Path name.
     * @return ArrayList<String> with the file names.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized ArrayList<String> ls(String path) throws SFTPException {
        try {
            ArrayList<String> fileList = new ArrayList<>();
            // The raw Vector holds ChannelSftp.LsEntry items. Only the names are kept, in listing
            // order. Directory entries are not filtered here, unlike JSchConnReflect.ls.
            Vector filelist = getSftpChannel().ls(path);
            for (int i = 0; i < filelist.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) filelist.get(i);
                fileList.add(entry.getFilename());
            }
            return fileList;
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Deletes a file.
     *
     * @param file Path name.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized void rm(String file) throws SFTPException {
        try {
            getSftpChannel().rm(file);
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Sets the remote server work directory.
     *
     * @param dir Remote work directory.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized void cd(String dir) throws SFTPException {
        try {
            getSftpChannel().cd(dir);
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Sets the local server work directory.
     *
     * @param dir Local work directory.
     * @throws SFTPException SFTPException.
     */
    @Override
    public synchronized void lcd(String dir) throws SFTPException {
        try {
            getSftpChannel().lcd(dir);
        } catch (Exception e) {
            throw new SFTPException(e);
        }
    }

    /**
     * Closes the connections.
     */
    @Override
    public synchronized void close() {

        // Each step has its own try so that one failing step cannot skip the session disconnect.
        // The null checks matter because establishConnection calls this before all fields may be
        // set.
        try {
            if (getSftpChannel() != null) {
                getSftpChannel().disconnect();
            }
        } catch (Exception ignored) {
        }
        try {
            if (getSftpChannel() != null) {
                getSftpChannel().exit();
            }
        } catch (Exception ignored) {
        }

        // The session is disconnected last because the channel runs over it.
        try {
            if (getJschSession() != null) {
                getJschSession().disconnect();
            }
        } catch (Exception ignored) {
        }

    }

    //////////////////////////////   INTERNAL METHODS   //////////////////////////////

    /**
     * Creates the necessary objects to connect to the SFTP server.
     *
     * @throws SFTPException SFTPException.
     */
    private void establishConnection() throws SFTPException {

        try {
            JSch jsch = new JSch();
            // Each object is stored as soon as it exists, so that close() in the catch can release
            // whatever was already created.
            setJsch(jsch);
            Session jschSession = jsch.getSession(getUser(), getHost(), getPort());
            setJschSession(jschSession);
            // here we can select how to authenticate into the FTP server (cert or user/pass)
            if (getKeyBytes() != null) {
                // With a key present, pass is used as the key's passphrase (as bytes in the
                // platform default charset), not as a login password. No password is set on the
                // session in that case.
                if (getPass() != null) {
                    jsch.addIdentity(getUser(), getKeyBytes(), null, getPass().getBytes());
                } else {
                    jsch.addIdentity(getUser(), getKeyBytes(), null, null);
                }
            } else if (getPass() != null) {
                // Password login is used only when no key bytes are given. With neither, no
                // identity or password is configured.
                jschSession.setPassword(getPass());
            }
            // Host keys are read from the running user's known_hosts file. With strict checking,
            // connect fails for a host missing from that file or whose key differs.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            jschSession.setConfig("StrictHostKeyChecking", "yes");
            jschSession.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
            // sftpTimeout is the connect timeout in milliseconds, used for both the session and
            // the channel.
            jschSession.connect(sftpTimeout);
            ChannelSftp channelSftp = (ChannelSftp) jschSession.openChannel("sftp");
            setSftpChannel(channelSftp);
            channelSftp.connect(sftpTimeout);
        } catch (Exception e) {
            // This releases a session that may already be connected before the exception is
            // rethrown.
            close();
            throw new SFTPException("Unable to create the SFTP Connection. " + e.getMessage(), e);
        }
    }

    //////////////////////////////   GET METHODS   //////////////////////////////

    protected JSch getJsch() {
        return jsch;
    }

    private Session getJschSession() {
        return jschSession;
    }

    private ChannelSftp getSftpChannel() {
        return sftpChannel;
    }

    //////////////////////////////   SET METHODS   //////////////////////////////

    private void setJsch(JSch jsch) {
        this.jsch = jsch;
    }

    private void setJschSession(Session jschSession) {
        this.jschSession = jschSession;
    }

    private void setSftpChannel(ChannelSftp sftpChannel) {
        this.sftpChannel = sftpChannel;
    }

}
