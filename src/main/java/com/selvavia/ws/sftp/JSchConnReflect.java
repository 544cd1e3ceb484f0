package com.selvavia.ws.sftp;

import com.selvavia.ws.HttpClosable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Class to establish a SFTP connection using Jsch library through Java Reflection.
 */
public class JSchConnReflect extends SFTPConn implements HttpClosable {
    /**
     * These are held as Object so the code compiles without the JSch types. Every call is made by
     * reflection on the runtime class of these objects.
     */
    private Object jschObject;
    private Object ftpSessionObject;
    private Object sftpChannelObject;

    /**
     * JschReflect SFTP constructor (using password parameter).
     *
     * @param host     Host destination address.
     * @param user     User to log into the SFTP server.
     * @param pass     User password.
     * @param port     Port number.
     * @param jschClas Reference of the JSch class.
     * @throws SFTPException SFTPException.
     */
    public JSchConnReflect(String host, String user, String pass, int port, Class jschClas) throws SFTPException {

        // The connection is opened inside the constructor. jschClas must have an accessible
        // no-argument constructor and declare the methods looked up by name below (getSession,
        // addIdentity, setKnownHosts).
        super(host, user, pass, port);
        // Use Java Reflection to establish the connection
        establishConnection(jschClas);
    }

    /**
     * JschReflect SFTP constructor (using byte array key parameter).
     *
     * @param host     Host destination address.
     * @param user     User to log into the SFTP server.
     * @param keyBytes Key byte array to match the public key.
     * @param port     Port number.
     * @param jschClas Reference of the JSch class.
     * @throws SFTPException SFTPException.
     */
    public JSchConnReflect(String host, String user, byte[] keyBytes, int port, Class jschClas) throws SFTPException {

        super(host, user, keyBytes, port);
        // Use Java Reflection to establish the connection
        establishConnection(jschClas);
    }

    /**
     * Gets the content of the srcFile file of the remote server and stores it in the destFile file of the local server.
     *
     * @param srcFile  String that represents the source file in the remote file system
     * @param destFile String that represents the path file where to write the returned data in the local file system
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */

    @Override
    public synchronized void get(String srcFile, String destFile) throws SFTPException {
        try {
            // getDeclaredMethod finds only methods declared on the channel's own runtime class,
            // not inherited ones. An InvocationTargetException carries the library's error as its
            // cause, which produces the "Cause:" message. Any exception without a cause, such as
            // NoSuchMethodException, gets the "Method not found" text even if the failure was
            // something else.
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("get", String.class, String.class);
            getMethod.invoke(getSftpChannelObject(), srcFile, destFile);
        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Get method. Method not found. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Stores the srcFile file in the remote server as the destFile file.
     *
     * @param srcFile  String that represents the source file in the local file system
     * @param destFile String that represents the path file where to copy the data in the remote file system
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    @Override
    public synchronized void put(String srcFile, String destFile) throws SFTPException {
        try {
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("put", String.class, String.class);
            getMethod.invoke(getSftpChannelObject(), srcFile, destFile);
        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Put method. Method not found. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Makes a subdirectory with a given path
     *
     * @param path String path name of the subdirectory that should be created
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    @Override
    public synchronized void mkDir(String path) throws SFTPException {
        try {
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("mkdir", String.class);
            getMethod.invoke(getSftpChannelObject(), path);
        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Mkdir method. Method not found. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Lists the file names under the given path.
     *
     * @param path String path of a file or directory
     * @return ArrayList<String> with the file name list
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    @Override
    public synchronized ArrayList<String> ls(String path) throws SFTPException {
        try {
            ArrayList<String> fileList = new ArrayList<>();
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("ls", String.class);
            // ls returns a raw Vector, and its entries are also inspected only by reflection.
            Vector filelist = (Vector) getMethod.invoke(getSftpChannelObject(), path);

            for (Object o : filelist) {
                Method getFilenameMethod = o.getClass().getDeclaredMethod("getFilename");
                String fileName = (String) getFilenameMethod.invoke(o);
                // Unlike JSchConn.ls, directory entries are skipped, so only non-directory names
                // are returned, in listing order.
                Object attrs = o.getClass().getDeclaredMethod("getAttrs").invoke(o);
                if ((Boolean) attrs.getClass().getDeclaredMethod("isDir").invoke(attrs)) continue;
                fileList.add(fileName);
            }
            return fileList;

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Ls method. Method not found. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes a file.
     *
     * @param file String file path and name
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    @Override
    public synchronized void rm(String file) throws SFTPException {
        try {
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("rm", String.class);
            getMethod.invoke(getSftpChannelObject(), file);
        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Rm method. Method not found. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the remote server work directory.
     *
     * @param dir String path containing the work directory location
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    @Override
    public synchronized void cd(String dir) throws SFTPException {
        try {
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("cd", String.class);
            getMethod.invoke(getSftpChannelObject(), dir);
        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Cd method. Method not found. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the local server work directory.
     *
     * @param dir String path containing the work directory location
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    @Override
    public synchronized void lcd(String dir) throws SFTPException {
        try {
            Method getMethod = getSftpChannelObject().getClass().getDeclaredMethod("lcd", String.class);
            getMethod.invoke(getSftpChannelObject(), dir);
        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to execute Lcd method. Method not found. " + e.getMessage(), e);
            }
        }
    }


    /**
     * Closes the connections.
     */
    @Override
    public synchronized void close() {

        // There are no null checks. If a field was never set, the resulting NullPointerException
        // is swallowed by that step's catch and the next step still runs.
        try {
            Method channelDisconnectMethod = sftpChannelObject.getClass().getDeclaredMethod("disconnect");
            channelDisconnectMethod.invoke(sftpChannelObject);
        } catch (Exception ignored) {
        }

        try {
            Method channelExistMethod = sftpChannelObject.getClass().getDeclaredMethod("exit");
            channelExistMethod.invoke(sftpChannelObject);
        } catch (Exception ignored) {
        }

        // The session is disconnected last because the channel runs over it.
        try {
            Method sessionDisconnectMethod = ftpSessionObject.getClass().getDeclaredMethod("disconnect");
            sessionDisconnectMethod.invoke(ftpSessionObject);
        } catch (Exception ignored) {
        }

    }

    //////////////////////////////   INTERNAL METHODS   //////////////////////////////

    /**
     * Creates the necessary objects to connect to the SFTP server.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void establishConnection(Class jschClas) throws SFTPException {

        // Order matters: each step uses the object stored by the one before it. Identity, known
        // hosts and config must all be set before ftpSessionConnect, or they do not apply to this
        // connection.
        createJschObject(jschClas);
        createFtpSessionObject();
        setFtpSessionIdentify();
        ftpSessionConfigure();
        ftpSessionConnect();
        // Only channel creation is wrapped. By this point the session is connected and must be
        // disconnected, whereas the earlier steps fail before a session connect has succeeded.
        try {
            createSftpChannelObject();
        } catch (SFTPException e) {
            close();
            throw e;
        }
    }


    //////////////////////////////   INTERNAL FTP SESSION METHODS   //////////////////////////////

    private void createJschObject(Class jschClas) throws SFTPException {
        try {
            // Class.newInstance needs an accessible no-argument constructor. Checked exceptions
            // thrown by that constructor propagate without being wrapped.
            setJschObject(jschClas.newInstance());

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException(e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException(e.getMessage(), e);
            }
        }
    }

    /**
     * Calls the JSch.getSession primitive and stores the resulting FTP Session object.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void createFtpSessionObject() throws SFTPException {
        try {
            Class cs = getJschObject().getClass();
            // Parameter types must match exactly. The port is int.class, not Integer.class, or the
            // lookup throws NoSuchMethodException.
            Method getSessionMethod = cs.getDeclaredMethod("getSession", String.class, String.class, int.class);
            Object ftpSessionObject = getSessionMethod.invoke(getJschObject(), getUser(), getHost(), getPort());
            setFtpSessionObject(ftpSessionObject);

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to get a session from the Jsch object. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to get a session from the Jsch object. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the user identity to log into the FTP server either by key or by password.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void setFtpSessionIdentify() throws SFTPException {

        // here we can select how to authenticate into the FTP server (cert or user/pass)
        if (getKeyBytes() != null) {
            if (getPass() != null) {
                // With a key present, pass is used as the key's passphrase (platform default
                // charset bytes), not as a login password. setIdentityPass is then never called.
                setIdentityKeyBytes(getUser(), getKeyBytes(), null, getPass().getBytes());
            } else {
                setIdentityKeyBytes(getUser(), getKeyBytes(), null, null);
            }
        } else if (getPass() != null) {
            // Password login is used only when no key bytes are given. With neither, no identity
            // or password is configured.
            setIdentityPass();
        }
    }

    /**
     * Sets the user identity by key to log into the FTP server.
     *
     * @param user            name of the user who will log into the FTP server.
     * @param keyBytes        user key.
     * @param publicKeyBytes  user public key.
     * @param passphraseBytes user passphrase.
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void setIdentityKeyBytes(String user, byte[] keyBytes, byte[] publicKeyBytes, byte[] passphraseBytes) throws SFTPException {

        try {
            // The overload is selected by its four exact parameter types. The user name is passed
            // as the identity name, and null arrays are passed through as nulls.
            Method addIdentityKeyBytes = getJschObject().getClass().getDeclaredMethod("addIdentity", String.class, byte[].class, byte[].class, byte[].class);
            addIdentityKeyBytes.invoke(getJschObject(), user, keyBytes, publicKeyBytes, passphraseBytes);

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to set the FTP identity key bytes. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to set the FTP identity key bytes. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the user identity by password to log into the FTP server.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void setIdentityPass() throws SFTPException {
        try {
            Method setPasswordMethod = getFtpSessionObject().getClass().getDeclaredMethod("setPassword", String.class);
            setPasswordMethod.invoke(getFtpSessionObject(), getPass());

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to set the FTP identity password. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to set the FTP identity password. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the FTP session configuration.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void ftpSessionConfigure() throws SFTPException {
        try {
            Method setKnownHostsMethod = getJschObject().getClass().getDeclaredMethod("setKnownHosts", String.class);
            // Host keys are read from the running user's known_hosts file. With strict checking
            // set below, connect fails for a host missing from that file or whose key differs.
            setKnownHostsMethod.invoke(getJschObject(), System.getProperty("user.home") + "/.ssh/known_hosts");
            Method setConfigMethod = getFtpSessionObject().getClass().getDeclaredMethod("setConfig", String.class, String.class);
            setConfigMethod.invoke(getFtpSessionObject(), "StrictHostKeyChecking", "yes");
            // The same setConfig Method is reused for each key.
            setConfigMethod.invoke(getFtpSessionObject(), "PreferredAuthentications", "publickey,keyboard-interactive,password");

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to set the FTP session configuration. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to set the FTP session configuration. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Establishes connection with the remote FTP server.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void ftpSessionConnect() throws SFTPException {
        try {

            Method connectMethod = getFtpSessionObject().getClass().getDeclaredMethod("connect", int.class);
            // sftpTimeout is passed to connect(int) as the timeout in milliseconds. The channel
            // connect in createSftpChannelObject takes no timeout.
            connectMethod.invoke(getFtpSessionObject(), sftpTimeout);

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to establish the FTP session connection. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to establish the FTP session connection. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Opens and connects a SFTP channel and stores it.
     *
     * @throws SFTPException if an exception is caught, a new SFTPException will be thrown with a proper error message
     */
    private void createSftpChannelObject() throws SFTPException {

        Object sftpChannelObject = null;

        // open channel
        try {
            Method openChannelMethod = ftpSessionObject.getClass().getDeclaredMethod("openChannel", String.class);
            sftpChannelObject = openChannelMethod.invoke(ftpSessionObject, "sftp");
            // The channel is stored before connecting so that close() can reach it if connect
            // fails.
            setSftpChannelObject(sftpChannelObject);

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to open the SFTP channel. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to open the SFTP channel. " + e.getMessage(), e);
            }
        }

        // connect channel
        try {
            // The no-argument connect() is declared two classes above the channel's runtime class,
            // and getDeclaredMethod does not search superclasses. This lookup therefore depends on
            // the library's class hierarchy.
            Method connectMethod = sftpChannelObject.getClass().getSuperclass().getSuperclass().getDeclaredMethod("connect");
            connectMethod.invoke(sftpChannelObject);

        } catch (Exception e) {
            if (e.getCause() != null) {
                throw new SFTPException("Unable to connect to the SFTP channel. " + e.getMessage() + ". Cause: " + e.getCause().getMessage(), e);
            } else {
                throw new SFTPException("Unable to connect to the SFTP channel. " + e.getMessage(), e);
            }
        }
    }

    //////////////////////////////   GET METHODS   //////////////////////////////

    private Object getJschObject() {
        return jschObject;
    }

    private Object getFtpSessionObject() {
        return ftpSessionObject;
    }

    private Object getSftpChannelObject() {
        return sftpChannelObject;
    }

    //////////////////////////////   SET METHODS   //////////////////////////////

    private void setJschObject(Object jschObject) {
        this.jschObject = jschObject;
    }

    private void setFtpSessionObject(Object ftpSessionObject) {
        this.ftpSessionObject = ftpSessionObject;
    }

    private void setSftpChannelObject(Object sftpChannelObject) {
        this.sftpChannelObject = sftpChannelObject;
    }

}
