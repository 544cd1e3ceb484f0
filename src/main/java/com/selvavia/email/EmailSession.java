package com.selvavia.email;

import com.niku.union.config.ConfigurationManager;
import com.niku.union.notification.MailAuthenticator;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 
 * Creates an email session to send email
 *
 */
public class EmailSession
{
    /**
     * Set only by buildMailServerHost; holds the placeholder host when none is configured.
     */
    private String  mailServerHost;
    /**
     * Null when no port is configured or the getPort lookup fails.
     */
    private String  mailServerPort;
    private Session mailSession;
    /**
     * buildSenderEmail either replaces this value or throws, so it never survives a constructor
     * that returns.
     */
    private String  senderEmailAddress  = "noreply@sender.example";
    
    /**
     * Create an EMail Session
     * 
     * @throws EmailException
     */
    public EmailSession() throws EmailException
    {
        buildEmailSession(null);
    }

    /**
     * Create an EMail Session with a From Email Address passed in
     * 
     * @param fromEmailAddress
     * @throws EmailException
     */
    public EmailSession(String fromEmailAddress) throws EmailException
    {
        buildEmailSession(fromEmailAddress);
    }

    /*
     * Build the internal email session
     * 
     * @param fromEmailAddress
     * @throws EmailException
     */
    private void buildEmailSession(String fromEmailAddress) throws EmailException
    {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();

        // A new Session is built for every EmailSession from the current configuration. It is
        // stored before the sender is resolved, so a missing sender still fails the constructor.
        Session session = Session.getInstance(buildMailProperties(configurationManager), new MailAuthenticator());
        setMailSession(session);
        buildSenderEmail(configurationManager, fromEmailAddress);
    }

    /*
     * Build the email properties
     * 
     * @param configurationManager
     * @return
     * @throws EmailException
     */
    private Properties buildMailProperties(ConfigurationManager configurationManager) throws EmailException
    {
        String mailServer = buildMailServerHost(configurationManager);
        String mailServerPort = buildMailServerPort(configurationManager);

        Properties mailProps = new Properties();
        mailProps.put("mail.transport.protocol", "smtp");
        // Never null here. buildMailServerHost substitutes a placeholder, and Properties.put
        // throws NullPointerException on a null value.
        mailProps.put("mail.smtp.host", mailServer);
        
        // Only set the port when one is configured
        if (mailServerPort != null && mailServerPort.length()>0)
        {
            // Without mail.smtp.port JavaMail falls back to the standard SMTP port.
            mailProps.put("mail.smtp.port", mailServerPort);
        }

        // Enable SMTP authentication when the mail server requires it
        if (configurationManager.getMailServer().getUseAuthentication() == true)
        {
            mailProps.put("mail.smtp.auth", "true");         
        }
        
        return mailProps;
    }
    
    /*
     * Get the email host from the configuration Manager
     */
    private String buildMailServerHost(ConfigurationManager configurationManager) throws EmailException
    {
        String mailServerHost = configurationManager.getMailServer().getHost();

        // Safety check just in case there is no Mail Server Host set in Clarity
        if (mailServerHost == null || mailServerHost.length() == 0 )
        {
            // So that we don't error out on a null value
            mailServerHost = "DUMMYMAIL@mailhost.example";
        }

        setMailServerHost(mailServerHost);
        return mailServerHost;
    }

    /*
     * Get the mail server port from the ConfigurationManager
     * 
     * The getPort method is not available in every version, so it is looked up via Reflection
     * 
     */
    private String buildMailServerPort(ConfigurationManager configurationManager) throws EmailException
    {
        try
        {
            // A missing MailServer class fails the constructor, unlike a missing getPort method,
            // which only leaves the port unset.
            Class<?> mailServerClass = Class.forName("com.niku.union.config.properties.MailServer");
            
            Method clarityGetPortMethod = mailServerClass.getMethod("getPort");
            Object portValue = clarityGetPortMethod.invoke(configurationManager.getMailServer());
            // Any return type is accepted and turned into its string form, for example an Integer
            // 587 becomes "587".
            String port = portValue != null ? portValue.toString() : null;
            
            setMailServerPort(port);
            return port;
        } 
        catch (ClassNotFoundException cnfe)
        {
            throw new EmailException("Unable to find the com.niku.union.config.properties.MailServer class");
        }
        /*
         * These errors indicate that the getPort Method is not available, so no port is configured
         * for the mail server. Return null so the default port is used.
         */
        catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException nsme)
        {
            return null;
        }
    }
    
    
   /*
    * Set up the sender email address.
    * If no sender address is given then use the default one. If there is no default then error
    */
    private void buildSenderEmail(ConfigurationManager configurationManager, String senderAddress)  throws EmailException
    {
        // first try the senderAddress. If it is null or empty, use the one from the config manager
        if (senderAddress != null && senderAddress.length() > 0)
        {
            // An explicit sender always wins over the configured default.
            setSenderEmailAddress(senderAddress);
        } 
        else
        {
            // We did not have a sender address, so get the default from the Configuration Manager
            senderAddress = configurationManager.getMailServer().getDefaultSenderAddress();
            if (senderAddress == null || senderAddress.length() == 0)
            {
                // A session is never left without a sender address.
                throw new EmailException("Unable to get the default sender email address from the Configuration Manager" );
            }
            
            setSenderEmailAddress(senderAddress);  
        }
    }

    /**
     * Send an email to a semicolon or comma delimited list of recipients
     * 
     * @param toEmailAddresses
     * @param emailSubject
     * @param emailBody
     * @param attachmentToInclude
     * @return
     * @throws EmailException
     */
    public MimeMessage sendEmail(String toEmailAddresses, String emailSubject, String emailBody, File attachmentToInclude) throws EmailException
    {
        // toEmailAddresses must not be null.
        return sendEmail(buildRecipientList(toEmailAddresses), emailSubject, emailBody, attachmentToInclude);
    }
    
    /**
     * Send an email to a set of recipient email addresses
     * 
     * @param recipientEmailAddresses
     * @param emailSubject
     * @param emailBody
     * @param attachmentToInclude
     * @return
     * @throws EmailException
     */
    public MimeMessage sendEmail(HashSet<String> recipientEmailAddresses, String emailSubject, String emailBody, File attachmentToInclude) throws EmailException
    {
        // A null entry is removed from the caller's own set, and the remaining entries are
        // trimmed.
        return sendEmail(buildRecipientList(recipientEmailAddresses), emailSubject, emailBody, attachmentToInclude);
    }
    
    /**
     * Send an email to a list of recipients read from the results of a DBPreparedStatement
     * 
     * @param pSQL
     * @param emailFieldOfSQL
     * @param emailSubject
     * @param emailBody
     * @param attachmentToInclude
     * @return
     * @throws EmailException
     * @throws SQLException
     */
    public MimeMessage sendEmail(DBPreparedStatement pSQL, String emailFieldOfSQL, String emailSubject, String emailBody, File attachmentToInclude) throws EmailException, SQLException
    {
        DBResultSet rs = null;
        try
        {
            // Only the result set is closed here; pSQL stays with the caller.
            rs = pSQL.executeQuery();
            return sendEmail(rs, emailFieldOfSQL, emailSubject, emailBody, attachmentToInclude);
        }
        catch (Exception e)
        {
            // Every failure, including EmailException and SQLException from the send, is rewrapped
            // with this prefix.
            throw new EmailException("An error occurred while trying to build email recipients from a prepared statement. "+e.getMessage(),e);
        }
        finally
        {
            if (rs!=null)
            {
                rs.close();
            }
        }
    }
    
    /**
     * Send an email to a list of recipients read from a DBResultSet
     * 
     * @param rs
     * @param emailFieldOfSQL
     * @param emailSubject
     * @param emailBody
     * @param attachmentToInclude
     * @return
     * @throws EmailException
     * @throws SQLException
     */
    public MimeMessage sendEmail(DBResultSet rs, String emailFieldOfSQL, String emailSubject, String emailBody, File attachmentToInclude) throws EmailException, SQLException
    {
        // The column is checked before any row is read, so a wrong name sends nothing.
        if (!rs.hasColumn(emailFieldOfSQL))
        {
            throw new EmailException("Unable to build email recipients list. Result Set does not have a column named "+emailFieldOfSQL);
        }
        
        // dedupe the emailAddresses
        HashSet<String> recipientEmailAddresses = new HashSet<String>();
        // Null values are skipped, but blank values reach InternetAddress. Duplicates that differ
        // only in surrounding spaces collapse into one.
        while (rs.next())
        {
            String emailAddress = rs.getString(emailFieldOfSQL);
            if (emailAddress != null)
            {
                recipientEmailAddresses.add(emailAddress.trim());
            }
        }
        
        // A query with no rows gives an empty array, so the message is returned unsent.
        return sendEmail(buildRecipientList(recipientEmailAddresses), emailSubject, emailBody, attachmentToInclude);
    }

    /**
     * Send an email to a list of recipients given as JavaMail InternetAddresses
     * @param recipientEmailAddresses
     * @param emailSubject
     * @param emailBody
     * @param attachmentToInclude
     * @return
     * @throws EmailException
     */
    public MimeMessage sendEmail(InternetAddress[] recipientEmailAddresses, String emailSubject, String emailBody, File attachmentToInclude) throws EmailException
    {
        // Returned unsent when there are no recipients
        MimeMessage message = new MimeMessage(getMailSession());
           
        // No recipients then skip
        if (recipientEmailAddresses == null || recipientEmailAddresses.length==0 )
        {
            // The message is returned unsent, with no From, subject or body, and no exception is
            // raised.
            return message;
        }
        
        try
        {
            // The sender is parsed here on every send, so a bad value from setSenderEmailAddress
            // only surfaces as "Unable to prepare email".
            message.setFrom(new InternetAddress(getSenderEmailAddress()));
            
            // Only set a subject if one was given
            if (emailSubject != null)
            {
                message.setSubject(emailSubject);
            }
            
            // Handle the overall priority of email
            message.addHeader("X-Priority", "3");
            
            // Set the To recipients
            message.setRecipients(Message.RecipientType.TO, recipientEmailAddresses);
          
            // Handle the body of the message
            MimeBodyPart messageBody = new MimeBodyPart();
            if (emailBody != null )
            {
              // The body is always sent as HTML, and plain text is not escaped.
              messageBody.setContent(emailBody, "text/html");
            }
            else
            {
              // A null body still produces an empty part, so the multipart always has its first
              // part.
              messageBody.setContent("", "text/html");
            }
            
            // Prepare the message body along with any attachment 
            MimeMultipart cc_body = new MimeMultipart();
            // The body part always comes first and the attachment, if any, second.
            cc_body.addBodyPart(messageBody);
            
            // Attach the attachment to email message
            if (attachmentToInclude != null && attachmentToInclude.exists() )
            {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(attachmentToInclude);
                
                cc_body.addBodyPart(attachment);
            }
            
            // Add the entire thing together
            message.setContent(cc_body);
        }
        catch (Exception e)
        {
            // Transport stays outside this try, so send failures are reported as "Unable to
            // transport email" instead.
            throw new EmailException("Unable to prepare email. "+e.getMessage(), e);
        }

        // Transport the message
        transportEmail(message);
        
        return message;
    }
    
    /**
     * Builds an InternetAddress array from a semicolon or comma delimited list
     * 
     * @param recipientEmail
     * @return
     * @throws EmailException 
     */
    public InternetAddress[] buildRecipientList(String recipientEmail) throws EmailException
    {
        HashSet<String> recipientList = new HashSet<String>();
        recipientEmail = recipientEmail.replace(",", ";");
        
        // First check if recipientEmail is a delimited list of email addresses
        if (recipientEmail.indexOf(";") > 0)
        {
            for (String address : recipientEmail.split(";"))
            {
                // Inner empty pieces such as the one in "a;;b" are kept as empty strings.
                recipientList.add(address.trim());
            }
        } 
        else
        {
            recipientList.add(recipientEmail.trim());
        }
        
        return buildRecipientList(recipientList);
    }

    /**
     * Builds RecipientAddresses from a HashSet of email Address strings
     * 
     * @param mailRecipients
     * @return InternetAddresses[]
     * @throws EmailException
     */
    private InternetAddress[] buildRecipientList(HashSet<String> mailRecipients) throws EmailException      
    {
        // This mutates the caller's set, so the array size counts only non-null entries.
        mailRecipients.remove(null);
        // Every slot is filled or the method throws, so no null ever reaches setRecipients.
        InternetAddress[] internetAddresses = new InternetAddress[mailRecipients.size()];
        int i = 0;
        for (String mailRecipient : mailRecipients)
        {
            try
            {
                internetAddresses[i] = new InternetAddress(mailRecipient.trim());
                i++;
            } 
            catch (AddressException e)
            {
                // The first invalid address aborts the whole send. The AddressException cause is
                // not attached.
                throw new EmailException("Unable to create an internet address from " + mailRecipient.trim());
            }
        }
        
        return internetAddresses;
    }
    
    /**
     * Connect to the mail server via the JavaMail Transport
     * 
     * @param message
     * @throws EmailException
     */
    private void transportEmail(MimeMessage message) throws EmailException
    {
        try
        {
            // connect() with no arguments uses the session's host, port and authenticator.
            Transport transport = getMailSession().getTransport();
            transport.connect();
            
            try
            {
                if (!transport.isConnected())
                {
                    throw new EmailException("Cannot connect to the mail server");
                }
                
                // The static Transport.send opens its own connection. The connection above only
                // proves the server can be reached and logged into before sending.
                Transport.send(message);
            }
            finally
            {
                // Closes the check connection whether or not the send succeeded.
                transport.close();
            }
        } 
        catch (MessagingException e)
        {
            throw new EmailException("Unable to transport email. "+e.getMessage(), e);
        }
    }

    // ==============================================================================================================================================================
    // Accessors
    // ==============================================================================================================================================================

    /**
     * @return the mailServerHost
     */
    public String getMailServerHost()
    {
        return mailServerHost;
    }

    /**
     * @return the mailServerPort
     */
    public String getMailServerPort()
    {
        return mailServerPort;
    }
    
    private Session getMailSession()
    {
        return mailSession;
    }
    
    /**
     * @return the senderEmailAddress
     */
    public String getSenderEmailAddress()
    {
        return senderEmailAddress;
    }

    
    /**
     * @param mailServerHost the mailServerHost to set
     */
    private void setMailServerHost(String mailServerHost)
    {
        this.mailServerHost = mailServerHost;
    }

    /**
     * @param mailServerPost the mailServerPort to set
     */
    private void setMailServerPort(String mailServerPost)
    {
        this.mailServerPort = mailServerPost;
    }

    private void setMailSession(Session mailSession)
    {
        this.mailSession = mailSession;
    }
    
    /**
     * @param senderEmailAddress the senderEmailAddress to set
     */
    public void setSenderEmailAddress(String senderEmailAddress)
    {
        // Overrides the sender for later sends. No check is made here; the value is parsed when a
        // message is built.
        this.senderEmailAddress = senderEmailAddress;
    }
}
